/*
 * Tests a delegating file system through a test subclass that maps a `wrapped:` path onto the
 * local path with the same path text and takes that path's first directory as its resource. Hadoop
 * builds each instance from `fs.wrapped.impl` with `newInstance`. The first test writes and reads
 * a file through it, then checks the operation, resource id and resource type that the read and
 * write delegates' configurations carry. The second checks that a path under another first
 * directory is refused and that a second `initialize` throws. One local session is started before
 * all tests and stopped after them.
 */
package com.nortevik.sql.acl.fs

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import org.apache.spark.sql.SparkSession

/** `wrapped:/<dir>/...` is the local path `/<dir>/...`; the resource is the first directory. */
class WrappingFileSystem extends DelegatingFileSystem {
  /**
   * These abstract vars of the base class start null here; the tests reach them only through an
   * instance that Hadoop has already initialized.
   */
  override protected var uri: URI = _
  override protected var resource: DelegatingFileSystemResource = _
  override protected var readDelegate: Lazy[FileSystem] = _
  override protected var writeDelegate: Lazy[FileSystem] = _
  override protected var hadoopConf: Configuration = _

  private def local(path: String): (Path, DelegatingFileSystemResource) = {
    val top = path.split("/").filter(_.nonEmpty).headOption.getOrElse("")
    (new Path("file://" + path), DelegatingFileSystemResourcePath("/" + top))
  }

  /**
   * Only the URI's path is used, so any authority in the `wrapped:` URI is dropped.
   */
  override protected def resolveUri(uri: URI): (URI, DelegatingFileSystemResource) = {
    val (p, r) = local(uri.getPath)
    (p.toUri, r)
  }

  /**
   * The scheme is ignored as well, so a `wrapped:` path and a plain path with the same text
   * resolve to the same local path and resource.
   */
  override protected def resolveResourcePath(path: Path): (Path, DelegatingFileSystemResource) =
    local(path.toUri.getPath)
}

/**
 * A delegating file system serves one resource: reads go to the delegate configured for reads,
 * writes to the one configured for writes, both carrying the resource; a path of another resource
 * is refused before any delegate is used.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DelegatingFileSystemSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("DelegatingFileSystemSuite")
      .config("spark.ui.enabled", "false").getOrCreate()
  }

  @AfterAll
  def stop(): Unit = spark.stop()

  /** The file system of `wrapped:<dir>`, built by Hadoop from `fs.wrapped.impl`. */
  private def wrapped(dir: String): WrappingFileSystem = {
    val conf = new Configuration()
    conf.set("fs.wrapped.impl", classOf[WrappingFileSystem].getName)
    // `newInstance` skips Hadoop's cache, so each test gets its own instance, and closing it
    // leaves the other tests' instances open.
    FileSystem.newInstance(new URI(s"wrapped:$dir"), conf).asInstanceOf[WrappingFileSystem]
  }

  @Test
  def readsAndWritesGoThroughTheirOwnDelegates(): Unit = {
    val dir = Files.createTempDirectory("dfs").toAbsolutePath.toString
    val fs = wrapped(dir)
    val file = new Path(s"wrapped:$dir/f")
    val out = fs.create(file, true)
    out.write("data".getBytes(StandardCharsets.UTF_8))
    out.close()
    val in = fs.open(file)
    val bytes = try in.readAllBytes() finally in.close()
    assertEquals("data", new String(bytes, StandardCharsets.UTF_8))

    // Derived as `local` derives it, so this equals the resource id the write delegate was given.
    val top = "/" + dir.split("/").filter(_.nonEmpty).head
    val readConf = fs.getReadDelegate.getConf
    val writeConf = fs.getWriteDelegate.getConf
    assertEquals("read", readConf.get(fs.DFS_OPERATION))
    assertEquals("write", writeConf.get(fs.DFS_OPERATION))
    assertEquals(top, writeConf.get(fs.DFS_RESOURCE_ID))
    assertEquals(DelegatingFileSystemResourcePath.PATH_TYPE, writeConf.get(fs.DFS_RESOURCE_TYPE))
    assertNotSame(fs.getReadDelegate, fs.getWriteDelegate)
    fs.close()
  }

  @Test
  def pathsOfAnotherResourceAreRefused(): Unit = {
    val dir = Files.createTempDirectory("dfs").toAbsolutePath.toString
    val fs = wrapped(dir)
    // The temp directory's first directory, for example "/tmp", differs from "/elsewhere", so the
    // open is refused.
    assertThrows(classOf[AssertionError], () => fs.open(new Path("wrapped:/elsewhere/f")))
    // The instance is already initialized by `newInstance`, so a second initialize is expected to
    // fail.
    assertThrows(classOf[IllegalStateException],
      () => fs.initialize(new URI(s"wrapped:$dir"), new Configuration()))
    fs.close()
  }
}

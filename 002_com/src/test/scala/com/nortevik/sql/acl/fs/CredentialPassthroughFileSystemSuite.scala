package com.nortevik.sql.acl.fs

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, LocalFileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkEnv
import org.apache.spark.sql.SparkSession

/**
 * A `cpfs-` path mapped to the passthrough file system through `fs.<scheme>.impl` is served by the
 * file system of the bare scheme when that one is trusted, and listed paths keep the prefix; an
 * untrusted file system is refused.
 */
class CredentialPassthroughFileSystemSuite {

  @Test
  def trustedDelegateServesPrefixedPaths(): Unit = {
    // A session another suite left running was built without the trusted file systems.
    SparkSession.getDefaultSession.foreach(_.stop())
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("CredentialPassthroughFileSystemSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .config("spark.databricks.pyspark.trustedFilesystems",
        "org.apache.hadoop.fs.LocalFileSystem")
      .getOrCreate()
    try {
      val dir = Files.createTempDirectory("cpfs")
      Files.write(dir.resolve("f"), "data".getBytes(StandardCharsets.UTF_8))
      val conf = new Configuration()
      conf.set("fs.file.impl", classOf[LocalFileSystem].getName)
      conf.set("fs.cpfs-file.impl", classOf[CredentialPassthroughFileSystem].getName)
      val root = new Path(CredentialPassthroughFileSystem.wrapPath(dir.toUri.toString))
      assertTrue(CredentialPassthroughFileSystem.isInstance(root.toUri, conf))

      val fs = FileSystem.newInstance(root.toUri, conf)
      try {
        val in = fs.open(new Path(root, "f"))
        val bytes = try in.readAllBytes() finally in.close()
        assertEquals("data", new String(bytes, StandardCharsets.UTF_8))
        assertEquals(Seq("cpfs-file"), fs.listStatus(root).map(_.getPath.toUri.getScheme).toSeq)
      } finally {
        fs.close()
      }

      SparkEnv.get.conf.set("spark.databricks.pyspark.trustedFilesystems", "none.Trusted")
      assertThrows(classOf[SecurityException],
        () => FileSystem.newInstance(new URI(root.toString), conf))
    } finally {
      spark.stop()
    }
  }
}

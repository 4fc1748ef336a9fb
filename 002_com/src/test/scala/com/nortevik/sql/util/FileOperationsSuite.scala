/*
 * Exercises FileOperations against the local Hadoop file system. deleteMultiple must return the
 * number of removed paths, both with parallel delete on and with it switched off in the session's
 * SQL conf. tryDeleteNonRecursive must count a missing file as deleted and retry a throttling
 * error until the delete succeeds. The conf change is undone in a finally block so later tests see
 * the default.
 */
package com.nortevik.sql.util

import java.io.FileNotFoundException
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, RawLocalFileSystem}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.internal.SQLConf

import com.nortevik.sql.DatabricksSQLConf

/**
 * Bulk deletes on the local file system, in parallel and one by one.
 */
class FileOperationsSuite {

  /**
   * Creates n empty files f1 to fn in a fresh temporary directory and returns them as Hadoop paths
   * built from their file URIs.
   */
  private def tempFiles(n: Int): Seq[Path] = {
    val dir = Files.createTempDirectory("file-operations")
    (1 to n).map(i => new Path(Files.createFile(dir.resolve(s"f$i")).toUri))
  }

  @Test
  def deletesAllPaths(): Unit = {
    val fs = FileSystem.getLocal(new Configuration)
    val paths = tempFiles(5)
    assertEquals(5L, FileOperations.deleteMultiple(fs, paths.iterator, timeoutInMs = 10000))
    assertTrue(paths.forall(!fs.exists(_)))
    // An empty iterator deletes nothing and counts zero.
    assertEquals(0L, FileOperations.deleteMultiple(fs, Iterator.empty))

    val conf = SQLConf.get
    conf.setConf(DatabricksSQLConf.FILES_PARALLEL_DELETE_ENABLED, false)
    try {
      val more = tempFiles(3)
      assertEquals(3L, FileOperations.deleteMultiple(fs, more.iterator))
      assertTrue(more.forall(!fs.exists(_)))
    } finally {
      conf.unsetConf(DatabricksSQLConf.FILES_PARALLEL_DELETE_ENABLED)
    }
  }

  @Test
  def missingFileCountsAsDeletedAndThrottlingIsRetried(): Unit = {
    var calls = 0
    val fs = new RawLocalFileSystem {
      override def delete(p: Path, recursive: Boolean): Boolean = {
        calls += 1
        p.getName match {
          case "missing" => throw new FileNotFoundException(p.toString)
          // The first two calls fail with a throttling message, so the third succeeds and the test
          // expects exactly three calls.
          case _ if calls < 3 => throw new IllegalStateException("Slow Down")
          case _ => true
        }
      }
    }
    assertTrue(FileOperations.tryDeleteNonRecursive(fs, new Path("/tmp/missing")))
    calls = 0
    assertTrue(FileOperations.tryDeleteNonRecursive(fs, new Path("/tmp/throttled")))
    assertEquals(3, calls)
  }
}

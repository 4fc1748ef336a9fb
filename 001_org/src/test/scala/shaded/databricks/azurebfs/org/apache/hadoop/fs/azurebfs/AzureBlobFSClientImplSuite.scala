/*
 * Starts sessions from the start and uses abfs and abfss paths whose data lands in a local
 * temporary directory, as the local _SUCCESS check shows. The first test writes and reads Parquet
 * under abfss, and checks the file system class and the success marker. The second checks that
 * abfs gets the plain file system, lists and sizes a local file through it, and refuses a path of
 * another account. Each test stops any active context first and its own session in finally.
 */
package shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs

import java.nio.file.Files

import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession

/**
 * The ADLS Gen2 file systems that the start registers for the `abfs` and `abfss` schemes.
 */
class AzureBlobFSClientImplSuite {

  @Test
  def aSessionWritesAndReadsATableUnderTheSecureScheme(): Unit = {
    // Stops any active context so the session and its Hadoop settings are built fresh.
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      val dir = Files.createTempDirectory("abfss").toFile
      // Container and account form the authority; the local absolute path follows as the path
      // part.
      val path = s"abfss://container@account.dfs.core.windows.net${dir.getAbsolutePath}/t"
      spark.range(5).write.parquet(path)
      assertEquals(Seq(0L, 1L, 2L, 3L, 4L),
        spark.read.parquet(path).collect().map(_.getLong(0)).sorted.toSeq)
      val fs = new Path(path).getFileSystem(spark.sessionState.newHadoopConf())
      // abfss resolves to the secure subclass.
      assertTrue(fs.isInstanceOf[SecureAzureBlobFileSystem])
      // The write's success marker is on local disk under the temporary directory.
      assertTrue(new java.io.File(dir, "t/_SUCCESS").exists())
    } finally {
      spark.stop()
    }
  }

  @Test
  def eachSchemeHasItsOwnFileSystemAndKeepsItsAuthority(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      val conf = spark.sessionState.newHadoopConf()
      val dir = Files.createTempDirectory("abfs").toFile
      // A three-byte file to list and size through the file system.
      Files.write(new java.io.File(dir, "f").toPath, Array[Byte](1, 2, 3))
      val plain = new Path(s"abfs://c@a.dfs.core.windows.net${dir.getAbsolutePath}")
      val fs = plain.getFileSystem(conf)
      assertTrue(fs.isInstanceOf[AzureBlobFileSystem])
      // abfs gets the plain class, not the secure subclass.
      assertFalse(fs.isInstanceOf[SecureAzureBlobFileSystem])
      val listed = fs.listStatus(plain).map(_.getPath)
      // The listed path keeps the scheme and authority of the path asked for.
      assertEquals(Seq(new Path(plain, "f")), listed.toSeq)
      assertEquals(3L, fs.getFileStatus(listed.head).getLen)
      // A path of another account is not this file system's.
      assertThrows(classOf[IllegalArgumentException],
        () => fs.getFileStatus(new Path(s"abfs://c@other.dfs.core.windows.net${dir}/f")))
    } finally {
      spark.stop()
    }
  }
}

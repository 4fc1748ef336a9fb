package com.nortevik.sql.acl.fs

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, LocalFileSystem}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle
import shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem

import org.apache.spark.{SparkEnv, SparkThrowable}
import org.apache.spark.sql.SparkSession

/**
 * A session of the runtime serves the cloud stores' schemes prefixed with `cpfs-` and `fcfs-`
 * through the credential passthrough and fixed credentials file systems (a query reads an ADLS
 * directory through them); fixed credentials are given only to a cloud store.
 */
@TestInstance(Lifecycle.PER_CLASS)
class FixedCredentialsFileSystemSuite {

  /** Stops the runtime's session, which suites that build their own would otherwise be given. */
  @AfterAll
  def stopSession(): Unit = SparkSession.getDefaultSession.foreach(_.stop())

  @Test
  def prefixedCloudSchemesReachTheirFileSystems(): Unit = {
    val conf = DatabricksTestSession.getOrCreate().sparkContext.hadoopConfiguration
    assertTrue(CredentialPassthroughFileSystem.isInstance(new URI("cpfs-abfss://c@a/p"), conf))
    assertEquals(classOf[FixedCredentialsFileSystem],
      FileSystem.getFileSystemClass("fcfs-s3a", conf))
  }

  @Test
  def anAdlsDirectoryIsReadThroughThePassthroughScheme(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("adls")
    Files.write(dir.resolve("a.txt"), "l1\nl2\n".getBytes(StandardCharsets.UTF_8))
    val trusted = "spark.databricks.pyspark.trustedFilesystems"
    SparkEnv.get.conf.set(trusted, classOf[SecureAzureBlobFileSystem].getName)
    try {
      val rows = spark.sql(
        s"SELECT value FROM text.`cpfs-abfss://c@acct.dfs.core.windows.net$dir` ORDER BY value")
      assertEquals(Seq("l1", "l2"), rows.collect().map(_.getString(0)).toSeq)
    } finally {
      SparkEnv.get.conf.remove(trusted)
    }
  }

  @Test
  def aStoreOtherThanTheCloudsIsRefused(): Unit = {
    DatabricksTestSession.getOrCreate()
    val conf = new Configuration()
    conf.set("fs.file.impl", classOf[LocalFileSystem].getName)
    conf.set("fs.fcfs-file.impl", classOf[FixedCredentialsFileSystem].getName)
    val trusted = "spark.databricks.pyspark.trustedFilesystems"
    SparkEnv.get.conf.set(trusted, classOf[LocalFileSystem].getName)
    try {
      val e = assertThrows(classOf[UnsupportedOperationException],
        () => FileSystem.newInstance(new URI("fcfs-file:///tmp"), conf))
      assertEquals("_LEGACY_ERROR_TEMP_DBR_0199", e.asInstanceOf[SparkThrowable].getErrorClass)
    } finally {
      SparkEnv.get.conf.remove(trusted)
    }
  }
}

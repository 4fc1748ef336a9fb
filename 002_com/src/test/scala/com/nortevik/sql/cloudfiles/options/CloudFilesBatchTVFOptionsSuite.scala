/*
 * Builds CloudFilesBatchTVFOptions from raw maps on a local temp directory. The tests check the
 * derived path type, bucket and schema evolution mode, check that fetchScaling and cleanSource
 * keys are accepted in any letter case when clean source is enabled, and check that an unknown
 * cloudFiles key makes the constructor throw an error that names it.
 */
package com.nortevik.sql.cloudfiles.options

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.cloudfiles.errors.CloudFilesThrowable

/** read_files options: a raw option map becomes typed settings, and unknown keys are refused. */
class CloudFilesBatchTVFOptionsSuite {

  /**
   * A def, so each use calls getOrCreate with one local thread and no UI.
   */
  private def spark: SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[1]")
    .setAppName("CloudFilesBatchTVFOptionsSuite")
    .set("spark.ui.enabled", "false"))

  @Test
  def localJsonOptionsAreTyped(): Unit = {
    val dir = Files.createTempDirectory("cf").toUri.toString
    val options = new CloudFilesBatchTVFOptions(
      spark.sqlContext, Map("path" -> dir, "cloudFiles.format" -> "json"), None)
    // A file URI gives LocalPath with the bucket name local-files, and with no schema given the
    // mode is AddNewColumns.
    assertEquals(LocalPath, options.pathType)
    assertEquals("local-files", options.bucketOrContainer)
    assertEquals(AddNewColumns, options.schemaEvolutionMode)
  }

  @Test
  def fetchScalingAndCleanSourceInAnyCaseAreTaken(): Unit = {
    val dir = Files.createTempDirectory("cf").toUri.toString
    // The clean-source flag is on only for this test and is unset in the finally block.
    spark.conf.set(DatabricksSQLConf.CLOUD_FILES_CLEAN_SOURCE_ENABLED.key, "true")
    try {
      // The lower-case key cloudfiles.cleansource is still matched, and the value delete becomes
      // DeleteMode.
      val options = new CloudFilesBatchTVFOptions(spark.sqlContext, Map("path" -> dir,
        "cloudFiles.format" -> "json", "cloudFiles.fetchScaling" -> "fixed",
        "cloudfiles.cleansource" -> "delete"), None)
      assertEquals("fixed", options.fetchScaling)
      assertEquals(DeleteMode, options.cleanSource)
    } finally {
      spark.conf.unset(DatabricksSQLConf.CLOUD_FILES_CLEAN_SOURCE_ENABLED.key)
    }
  }

  @Test
  def unknownKeyIsRefused(): Unit = {
    val dir = Files.createTempDirectory("cf").toUri.toString
    // The constructor itself throws, so the check happens when the options are built.
    val e = assertThrows(classOf[IllegalArgumentException], () => new CloudFilesBatchTVFOptions(
      spark.sqlContext,
      Map("path" -> dir, "cloudFiles.format" -> "json", "cloudFiles.bogus" -> "1"),
      None))
    assertEquals("CF_UNKNOWN_OPTION_KEYS_ERROR",
      e.asInstanceOf[CloudFilesThrowable].getErrorClass)
    assertTrue(e.getMessage.contains("cloudFiles.bogus"))
  }
}

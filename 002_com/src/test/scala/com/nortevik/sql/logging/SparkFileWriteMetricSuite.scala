/*
 * Checks the file-write usage events of SparkFileWriteMetric. Two tests commit metadata and one
 * added file to a new Delta table, then capture the usage records of writing its checkpoint. With
 * file-write logging and an IO-settings allow list on, one event is recorded with format, writer
 * and size tags and a blob holding the path and the allow-listed settings that have values; with
 * logging off, no event is recorded. A third test calls recordFileWriteEvent directly on an
 * instance forced on, to check how the format tag is derived from the file path.
 */
package com.nortevik.sql.logging

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, TestUsageLogging, UsageRecord}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}

/**
 * File-write events of the program's sessions: the checkpoint writer of a table's log records one
 * event a written checkpoint file when file-write logging is on, with the allow-listed IO settings.
 */
class SparkFileWriteMetricSuite {

  /**
   * A local session with two threads and no UI. Each test sets, and unsets, the settings it needs
   * on the session's conf.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("SparkFileWriteMetricSuite")
    .set("spark.ui.enabled", "false"))

  private def fileWrites(records: Seq[UsageRecord]): Seq[UsageRecord] =
    records.filter(_.metric == MetricDefinitions.EVENT_SPARK_FILE_WRITE)

  /**
   * The commit happens before capture starts, in a fresh temporary directory. So the captured
   * records come only from the checkpoint of the updated snapshot.
   */
  private def checkpointOfNewTable(spark: SparkSession): Seq[UsageRecord] = {
    val path = new File(Files.createTempDirectory("file-write").toFile, "t").getPath
    val log = DeltaLog.forTable(spark, path)
    log.startTransaction().commit(
      Seq(Metadata(), AddFile("a", Map.empty, size = 10L, modificationTime = 1L, dataChange = true)),
      DeltaOperations.Write(SaveMode.Append))
    TestUsageLogging.captureUsage(spark.sparkContext) {
      log.checkpoint(log.update())
    }
  }

  @Test
  def aCheckpointFileIsLoggedWhenFileWriteLoggingIsOn(): Unit = {
    val spark = session()
    spark.conf.set(DatabricksSQLConf.SQL_USAGE_LOGGING_FILE_WRITE.key, "true")
    spark.conf.set(DatabricksSQLConf.IO_LOGGING_WHITELIST_CONFIGS.key,
      "fs.file.impl.disable.cache,an.unset.key")
    spark.sparkContext.hadoopConfiguration.set("fs.file.impl.disable.cache", "false")
    // The settings are unset in finally even if the checkpoint throws, so the test with logging
    // off does not inherit them.
    val records = try checkpointOfNewTable(spark) finally {
      spark.conf.unset(DatabricksSQLConf.SQL_USAGE_LOGGING_FILE_WRITE.key)
      spark.conf.unset(DatabricksSQLConf.IO_LOGGING_WHITELIST_CONFIGS.key)
    }
    val write = fileWrites(records)
    assertEquals(1, write.size, records.toString)
    val tags = write.head.tags
    assertEquals("delta_checkpoint", tags(TagDefinitions.TAG_FILE_FORMAT))
    assertEquals("Unknown", tags(TagDefinitions.TAG_FILE_FORMAT_WRITER))
    // The size tag is a string that must parse as a long greater than zero.
    assertTrue(tags(TagDefinitions.TAG_FILE_SIZE).toLong > 0)
    val blob = write.head.blob.get
    // The blob must name the checkpoint file of the table's first commit.
    assertTrue(blob.contains("00000000000000000000.checkpoint.parquet"), blob)
    // Allow-listed keys are logged with their value; unset ones are left out.
    assertTrue(blob.contains("\"fs.file.impl.disable.cache\":\"false\""), blob)
    // an.unset.key is allow-listed but has no value in the Hadoop configuration, so it must be
    // absent from the blob.
    assertFalse(blob.contains("an.unset.key"), blob)
  }

  @Test
  def nothingIsLoggedWhenFileWriteLoggingIsOff(): Unit = {
    // No setting is set here, so this relies on the other test having unset file-write logging.
    assertEquals(Nil, fileWrites(checkpointOfNewTable(session())))
  }

  @Test
  def theFormatComesFromTheLastExtensionOfThePath(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("file-write-format").toFile
    // An empty file on the local filesystem supplies a real FileStatus; its own path is not the
    // one passed as filePath.
    val status = {
      val path = new Path(new File(dir, "f").toURI)
      val fs = path.getFileSystem(new Configuration())
      fs.create(path).close()
      fs.getFileStatus(path)
    }
    // The override records the event whatever the session's settings are.
    val metric = new SparkFileWriteMetric {
      override def isFileWriteLoggingEnabled: Boolean = true
    }
    val formats = Seq("a.snappy.parquet", "a.json.gz", "a.PARQUET", "csv").map { filePath =>
      val records = TestUsageLogging.captureUsage(spark.sparkContext) {
        metric.recordFileWriteEvent(filePath, status, new Configuration(false))
      }
      fileWrites(records).head.tags(TagDefinitions.TAG_FILE_FORMAT)
    }
    // a.snappy.parquet takes its last extension, parquet. a.json.gz ends in gz and maps to
    // unknown. a.PARQUET maps to unknown, so the match is case-sensitive. csv has no dot, and the
    // whole name is taken as the format.
    assertEquals(Seq("parquet", "unknown", "unknown", "csv"), formats)
  }
}

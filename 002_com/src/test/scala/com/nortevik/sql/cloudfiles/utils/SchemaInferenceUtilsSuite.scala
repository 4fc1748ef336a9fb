/*
 * Checks read_files schema inference over JSON files written to fresh temporary directories.
 * sampleData lists the files, and a CloudFilesBatchTVFFileIndex is built from its result.
 * checkAndInferSchema then infers the schema from that index. Every access to spark goes through
 * getOrCreate and turns the read_files schema cache on again, so each call runs with the cache
 * enabled. One test counts inference log lines to show that a second call comes from the cache.
 * One shows that a rewritten file is inferred again, and one shows that a directory holding
 * _delta_log is refused.
 */
package com.nortevik.sql.cloudfiles.utils

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path => JPath}
import java.nio.file.attribute.FileTime

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.datasources.SerializableFileStatus
import org.apache.spark.sql.types.{LongType, StructType}

import com.nortevik.sql.cloudfiles.CloudFilesBatchTVFFileIndex
import com.nortevik.sql.cloudfiles.errors.CloudFilesThrowable
import com.nortevik.sql.cloudfiles.options.CloudFilesBatchTVFOptions

/**
 * read_files schema inference: the files are sampled, the schema is inferred from them and kept
 * in the read_files schema cache; a Delta table directory is refused.
 */
class SchemaInferenceUtilsSuite {

  /**
   * Runs on each access, so the cache setting holds even when getOrCreate hands back a session
   * created earlier with other settings.
   */
  private def spark: SparkSession = {
    val session = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("SchemaInferenceUtilsSuite")
      .set("spark.ui.enabled", "false"))
    session.conf.set("spark.databricks.sql.readFiles.schemaCache.enabled", "true")
    session
  }

  /**
   * Writes f1.json to fN.json, each holding one line {"x":i}. JSON whole numbers are inferred as
   * LongType, which is why the tests expect x to be LongType.
   */
  private def jsonDir(files: Int): JPath = {
    val dir = Files.createTempDirectory("cf")
    (1 to files).foreach { i =>
      Files.write(dir.resolve(s"f$i.json"), s"""{"x":$i}""".getBytes(StandardCharsets.UTF_8))
    }
    dir
  }

  /**
   * Built anew on every call, always with the directory's URI as path and json as format.
   */
  private def options(dir: JPath): CloudFilesBatchTVFOptions = new CloudFilesBatchTVFOptions(
    spark.sqlContext, Map("path" -> dir.toUri.toString, "cloudFiles.format" -> "json"), None)

  @Test
  def sampledFilesGiveTheSchemaOnceThenTheCache(): Unit = {
    val dir = jsonDir(3)
    val sampled = SchemaInferenceUtils.sampleData(spark, options(dir), limitOpt = None)
    assertEquals(3, sampled.length)
    val fileIndex = Some(new CloudFilesBatchTVFFileIndex(spark, Some(new Path(options(dir).path)),
      sampled.map(f => SerializableFileStatus.fromStatus(f.toFileStatus)), options(dir), None))

    // Keeps the formatted text of each event logged through the inference logger. Appends are
    // synchronized because events may arrive from other threads.
    val messages = ArrayBuffer.empty[String]
    val appender = new AbstractAppender("inference", null, null, true, Property.EMPTY_ARRAY) {
      override def append(event: LogEvent): Unit = messages.synchronized {
        messages += event.getMessage.getFormattedMessage
      }
    }
    appender.start()
    // The log4j logger takes the object's class name without the trailing $ of a Scala object
    // class. INFO is set so the inference message is not filtered out.
    val logger = LogManager.getLogger(SchemaInferenceUtils.getClass.getName.stripSuffix("$"))
      .asInstanceOf[Logger]
    logger.addAppender(appender)
    logger.setLevel(Level.INFO)
    try {
      val schema =
        SchemaInferenceUtils.checkAndInferSchema(spark.sqlContext, options(dir), fileIndex)
      assertEquals(LongType, schema("x").dataType)
      SchemaInferenceUtils.checkAndInferSchema(spark.sqlContext, options(dir), fileIndex)
      // Two calls but one inference message, so the second schema came from the cache.
      assertEquals(1, messages.count(_.contains("Inferring read_files schema")))
    } finally {
      // Detached even when an assertion fails, so later tests don't add to this buffer.
      logger.removeAppender(appender)
    }
  }

  @Test
  def aFileRewrittenAWholeNumberOf256MillisecondsLaterIsInferredAgain(): Unit = {
    val dir = jsonDir(1)
    val file = dir.resolve("f1.json")
    // The modification time is set before sampling, so the statuses handed to the file index carry
    // it.
    def inferAt(millis: Long): StructType = {
      Files.setLastModifiedTime(file, FileTime.fromMillis(millis))
      val sampled = SchemaInferenceUtils.sampleData(spark, options(dir), limitOpt = None)
      val fileIndex = Some(new CloudFilesBatchTVFFileIndex(spark, Some(new Path(options(dir).path)),
        sampled.map(f => SerializableFileStatus.fromStatus(f.toFileStatus)), options(dir), None))
      SchemaInferenceUtils.checkAndInferSchema(spark.sqlContext, options(dir), fileIndex)
    }
    assertEquals(LongType, inferAt(1000000L)("x").dataType)
    Files.write(file, """{"y":"a"}""".getBytes(StandardCharsets.UTF_8))
    // Same path, new content, and a modification time 256 ms after 1000000. The cached schema with
    // x must not come back, and y must appear.
    assertTrue(inferAt(1000256L).fieldNames.contains("y"))
  }

  @Test
  def deltaDirectoryIsRefused(): Unit = {
    val dir = jsonDir(1)
    Files.createDirectory(dir.resolve("_delta_log"))
    Files.write(dir.resolve("_delta_log").resolve("00000000000000000000.json"),
      "{}".getBytes(StandardCharsets.UTF_8))
    // sampleData, called with its default limit, must throw a CloudFilesThrowable with error class
    // CF_USE_DELTA_FORMAT. Any other throwable fails the cast on the next line.
    val e = assertThrows(classOf[Throwable],
      () => SchemaInferenceUtils.sampleData(spark, options(dir)))
    assertEquals("CF_USE_DELTA_FORMAT", e.asInstanceOf[CloudFilesThrowable].getErrorClass)
  }
}

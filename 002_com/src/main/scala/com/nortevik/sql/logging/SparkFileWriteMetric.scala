package com.nortevik.sql.logging

import scala.util.control.NonFatal

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileStatus

import org.apache.spark.sql.internal.SQLConf

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.util.JsonUtils

/**
 * The blob for recording file events
 *
 * @param filePath The file path
 * @param configs The IO configs that applied to this file.
 */
case class FileWriteEventBlob(
    filePath: String,
    configs: Map[String, String])

trait SparkFileWriterTagValues {
  // Spark file writer: parquet-mr
  val WRITER_PARQUET_MR = "Parquet-mr"

  // Spark file writer: photon
  val WRITER_PHOTON_PARQUET = "PhotonParquet"

  // File writer unknown
  val WRITER_UNKNOWN = "Unknown"

  // We use different format in eventLog for delta checkpoint
  val FORMAT_DELTA_CHECKPOINT = "delta_checkpoint"

  val FORMAT_UNKNOWN = "unknown"

}

/**
 * A helper trait for logging blob events that contains the Spark file writing,
 * such as the created parquet file, json log files, etc.
 */
trait SparkFileWriteMetric extends DatabricksLogging with SparkFileWriterTagValues {

  def isFileWriteLoggingEnabled: Boolean

  private def getWhitelistedConfigs(conf: Configuration): Map[String, String] = {
    // get the whitelisted configs defined in DatabricksSQLConf.
    val whitelist = SQLConf.get.getConf(DatabricksSQLConf.IO_LOGGING_WHITELIST_CONFIGS)
    whitelist.flatMap { key =>
      // Option turns a null for an unset key into None, so unset whitelisted keys are left out of
      // the blob rather than mapped to null.
      Option(conf.get(key)).map ( key -> _ )
    }.toMap
  }

  private val VALID_FILE_FORMATS = Seq("parquet", "orc", "json", "csv", "text", "avro")

  private def getFileFormat(filePath: String): String = {
    // Splitting on "." takes the text after the last dot, so "part-0.snappy.parquet" gives
    // "parquet", "a.json.gz" gives "gz" and then unknown, and a path with no dot is compared as a
    // whole. The match is case-sensitive, so "a.PARQUET" is unknown.
    val extension = filePath.split("\\.").lastOption
    extension match {
      case Some(extension: String) if VALID_FILE_FORMATS.contains(extension) =>
        extension
      case _ => FORMAT_UNKNOWN
    }
  }

  def recordFileWriteEvent(
      filePath: String,
      fileStatus: FileStatus,
      conf: Configuration,
      fileFormatWriter: String = WRITER_UNKNOWN,
      fileFormat: Option[String] = None): Unit = {
    // Checked first so that, when logging is off, neither the FileStatus nor the conf is read.
    if (!isFileWriteLoggingEnabled) return
    try {
      recordEvent(
        MetricDefinitions.EVENT_SPARK_FILE_WRITE,
        additionalTags = Map(
          TagDefinitions.TAG_FILE_MODIFICATION_TIME -> fileStatus.getModificationTime.toString,
          TagDefinitions.TAG_CHECKSUM_VERIFICATION_ON_WRITE ->
            conf.get("spark.databricks.io.parquet.verifyChecksumOnWrite.enabled", "false"),
          TagDefinitions.TAG_FILE_SIZE -> fileStatus.getLen.toString,
          TagDefinitions.TAG_FILE_FORMAT -> fileFormat.getOrElse(getFileFormat(filePath)),
          TagDefinitions.TAG_FILE_FORMAT_WRITER -> fileFormatWriter
        ),
        blob = JsonUtils.toJson(FileWriteEventBlob(
          filePath = filePath,
          configs = getWhitelistedConfigs(conf)
        )),
        trimBlob = false)
    } catch {
      // Only non-fatal errors are caught and logged, so a failed metric never fails the write
      // itself. Fatal errors still propagate.
      case NonFatal(exception) =>
        logWarning(s"Failure on getting or recording file creation timestamp. " +
          s"Path: $filePath", exception)
    }
  }
}

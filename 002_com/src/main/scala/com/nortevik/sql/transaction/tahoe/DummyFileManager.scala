package com.nortevik.sql.transaction.tahoe

import scala.util.control.NonFatal

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

/**
 * Writes a configured number of dummy files under `path` when running on AWS and at least one
 * of them is missing. Once all of them have been written, no further writes are attempted.
 */
class DummyFileManager(spark: SparkSession, fs: FileSystem, path: Path) extends DeltaLogging {

  private val numOfDummyFiles = spark.sessionState.conf.getConf(
    DeltaSQLConf.DUMMY_FILE_MANAGER_NUM_OF_FILES)
  private val dummyFilePrefix = spark.sessionState.conf.getConf(
    DeltaSQLConf.DUMMY_FILE_MANAGER_PREFIX)

  private val isAWS = CloudUtils.isAWS(spark.sparkContext.getConf)

  @volatile
  private var needToWrite = try {
    // Checked once at construction. Off AWS it is always false, and fs.exists is never called.
    isAWS && !dummyFiles.forall(fs.exists)
  } catch {
    case NonFatal(e) =>
      logWarning(s"Cannot read dummy files", e)
      // If we cannot read dummy files in the beginning, we will try to write them.
      true
  }

  /**
   * With 3 files and prefix "d": d0, d1, d2.
   */
  private def dummyFiles: Seq[Path] = {
    (0 until numOfDummyFiles).map { i => new Path(path, dummyFilePrefix + i) }
  }

  def writeDummyFilesIfNecessary(): Unit = {
    recordFrameProfile("Delta", "writeDummyFiles") {
      if (needToWrite) {
        try {
          dummyFiles.foreach(fs.create(_, true /* overwrite */).close())
          // Cleared only after every file is created, so a failure on any file leaves it true and
          // the next call retries all files; overwrite keeps existing ones from failing.
          needToWrite = false
        } catch {
          case NonFatal(e) =>
            logWarning(s"Cannot write dummy files", e)
        }
      }
    }
  }
}

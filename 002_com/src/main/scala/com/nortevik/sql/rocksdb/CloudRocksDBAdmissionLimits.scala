/*
 * Tracks a per-batch budget of files and bytes, admitting files until either runs out, and turns
 * the configured caps into a Spark ReadLimit.
 */
package com.nortevik.sql.rocksdb

import com.nortevik.sql.transaction.tahoe.sources.{CompositeLimit, ReadMaxBytes}

import org.apache.spark.sql.connector.read.streaming.{ReadLimit, ReadMaxFiles}

class CloudRocksDBAdmissionLimits(
    maxFilesPerTriggerDefault: Int,
    maxFiles: Option[Int] = None,
    maxBytes: Option[Long] = None) {
  private var bytesToTake: Long = maxBytes.getOrElse(Long.MaxValue)
  private var filesToTake: Int = maxFiles.getOrElse {
    // With only a byte cap given, the file count is left effectively unbounded.
    if (maxBytes.isEmpty) maxFilesPerTriggerDefault else Int.MaxValue - 8
  }

  def hasReachedLimit: Boolean = filesToTake <= 0 || bytesToTake <= 0

  def admit(fileSize: Long): Boolean = {
    // Checked before charging, so a file that overdraws the budget is still admitted: with 100
    // bytes, files of 50 and 80 pass and a third is refused.
    val shouldAdmit = !hasReachedLimit
    filesToTake -= 1
    bytesToTake -= fileSize
    shouldAdmit
  }

  def toReadLimit: ReadLimit = {
    if (maxFiles.isDefined && maxBytes.isDefined) {
      CompositeLimit(
        ReadMaxBytes(maxBytes.get),
        ReadLimit.maxFiles(maxFiles.get).asInstanceOf[ReadMaxFiles])
    } else if (maxBytes.isDefined) {
      ReadMaxBytes(maxBytes.get)
    } else {
      ReadLimit.maxFiles(maxFiles.getOrElse(maxFilesPerTriggerDefault))
    }
  }
}

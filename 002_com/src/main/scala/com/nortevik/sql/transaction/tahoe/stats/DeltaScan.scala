package com.nortevik.sql.transaction.tahoe.stats

import com.nortevik.sql.transaction.tahoe.Snapshot
import com.nortevik.sql.transaction.tahoe.actions.AddFile

import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionSet}

/** The size of a set of files: their bytes, rows and number, where known. */
case class DataSize(
    bytesCompressed: Option[Long] = None,
    rows: Option[Long] = None,
    files: Option[Long] = None)

object DataSize {
  /** The size of `files`; their rows are unknown. */
  def apply(files: Seq[AddFile]): DataSize =
    DataSize(bytesCompressed = Some(files.map(_.size).sum), files = Some(files.size.toLong))
}

/**
 * The files one scan of a table reads: `files` of `version`, those of the whole table (`total`),
 * those left by the partition filters (`partition`) and those scanned (`scanned`).
 *
 * @param scannedSnapshot the snapshot the files were taken from
 * @param partitionFilters the filters on partition columns that chose the files
 * @param dataFilters the other filters of the scan, left for the reader
 * @param scanDurationMs how long choosing the files took
 * @param usingSmallTableCache whether the table's files are kept in the small table cache
 * @param smallTableCacheHit whether the files were found there
 */
case class DeltaScan(
    version: Long,
    files: Seq[AddFile],
    total: DataSize,
    partition: DataSize,
    scanned: DataSize)(
    val scannedSnapshot: Snapshot,
    val partitionFilters: ExpressionSet,
    val dataFilters: ExpressionSet,
    val scanDurationMs: Long = 0L,
    val usingSmallTableCache: Boolean = false,
    val smallTableCacheHit: Boolean = false) {

  /** How the files were chosen: by partition values, or not at all. */
  def dataSkippingType: DeltaDataSkippingType.Value = if (partitionFilters.isEmpty) {
    DeltaDataSkippingType.noSkipping
  } else {
    DeltaDataSkippingType.partitionFilteringOnly
  }

  /** The filters that chose no file: the data filters, since no file is skipped by its stats. */
  def unusedFilters: ExpressionSet = dataFilters

  // No cache of checkpoint stats or of the checksum file stands in for the replay.
  def logReplaySkippedViaCRC: Boolean = false
  def usingCheckpointStatsCache: Boolean = false
  def checkpointStatsCacheRead: Boolean = false
}

/** The ways a scan chooses the files of a table. */
object DeltaDataSkippingType extends Enumeration {
  val noSkipping, partitionFilteringOnly = Value
}

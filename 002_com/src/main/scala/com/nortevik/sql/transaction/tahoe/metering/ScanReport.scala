package com.nortevik.sql.transaction.tahoe.metering

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.nortevik.sql.transaction.tahoe.stats.{DataSize, FileSizeHistogram}

/**
 * The usage record of one scan: the table (`tableId`, `path`), the kind of scan, how its files
 * were chosen, its filters, the sizes of the table and of what it read, the scan's metrics, and
 * for scans of the table format the version read and its partition columns. `annotations` counts
 * the metadata keys of the columns read.
 */
case class ScanReport(
    tableId: String,
    path: String,
    scanType: String,
    deltaDataSkippingType: String,
    partitionFilters: Seq[String],
    dataFilters: Seq[String],
    unusedFilters: Seq[String],
    size: Map[String, DataSize],
    metrics: Map[String, Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    versionScanned: Option[Long],
    annotations: Map[String, Long],
    usedPartitionColumns: Seq[String],
    numUsedPartitionColumns: Long,
    allPartitionColumns: Seq[String],
    numAllPartitionColumns: Long,
    fileSizeHistogram: FileSizeHistogram,
    usingSmallTableCache: Boolean,
    smallTableCacheHit: Boolean,
    logReplaySkippedViaCRC: Boolean,
    usingCheckpointStatsCache: Boolean,
    checkpointStatsCacheRead: Boolean,
    options: Map[String, String],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    parentFilterOutputRows: Option[Long])

object ScanReport {

  /** The report of a scan whose files were not chosen by the table format's scan planning. */
  def apply(
      tableId: String,
      path: String,
      scanType: String,
      partitionFilters: Seq[String],
      dataFilters: Seq[String],
      unusedFilters: Seq[String],
      size: Map[String, DataSize],
      metrics: Map[String, Long],
      versionScanned: Option[Long],
      fileSizeHistogram: FileSizeHistogram,
      annotations: Map[String, Long]): ScanReport = {
    ScanReport(tableId, path, scanType, partitionFilters, dataFilters, unusedFilters, size,
      metrics, versionScanned, annotations, fileSizeHistogram, parentFilterOutputRows = None,
      options = Map.empty)
  }

  /** The report of a scan of files of another format, with the options of its relation. */
  def apply(
      tableId: String,
      path: String,
      scanType: String,
      partitionFilters: Seq[String],
      dataFilters: Seq[String],
      unusedFilters: Seq[String],
      size: Map[String, DataSize],
      metrics: Map[String, Long],
      versionScanned: Option[Long],
      annotations: Map[String, Long],
      fileSizeHistogram: FileSizeHistogram,
      parentFilterOutputRows: Option[Long],
      options: Map[String, String]): ScanReport = {
    ScanReport(tableId, path, scanType, null, partitionFilters, dataFilters, unusedFilters, size,
      metrics, versionScanned, annotations, Nil, 0L, Nil, 0L, fileSizeHistogram,
      usingSmallTableCache = false, smallTableCacheHit = false, logReplaySkippedViaCRC = false,
      usingCheckpointStatsCache = false, checkpointStatsCacheRead = false, options,
      parentFilterOutputRows)
  }
}

/*
 * Records the metrics and identifying details of one scan node in a query plan as a single case
 * class: most metrics are Option[Long], so a metric that was not reported stays None rather than
 * reading as zero. The lazy sanitized copy swaps the table identifier (except for
 * information_schema scans), file index name, partition schema and required schema for
 * "[REDACTED]", and delegates statistics to their own sanitized form. dataSourceName, isPhotonScan
 * and every numeric metric are copied unchanged, so a sanitized row keeps its measurements but
 * loses names. The copy is built once, on first access, and @JsonIgnore keeps Jackson from writing
 * it as an extra property when the row itself is serialized.
 */
package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * QPLScanOperatorRow keeps track of scan node level metrics
 */
case class QPLScanOperatorRow(
    isPhotonScan: Boolean,
    isInfoSchemaScan: Boolean,
    tableIdentifier: Option[TableIdentifier],
    dataSourceName: String,
    fileIndexName: Option[String],
    sizeInBytes: Option[Long],
    partitionSchema: Option[String],
    requiredSchema: String,
    numOutputRows: Option[Long],
    filesystemTimeMsReadSampled: Option[Long],
    filesystemBytesReadSampled: Option[Long],
    filesystemBytesRead: Option[Long],
    numRowGroups: Option[Long],
    numRowGroupsRead: Option[Long],
    estRepeatedReadBytesLo: Option[Long],
    estRepeatedReadBytesHi: Option[Long],
    scanTimeMs: Option[Long],
    numFiles: Option[Long],
    metadataTimeMs: Option[Long],
    filesSizeInBytes: Option[Long],
    numPartitions: Option[Long],
    pruningTimeMs: Option[Long],
    staticFilesNum: Option[Long],
    staticFilesSizeInBytes: Option[Long],
    averageTotalSplitSizePerHost: Option[Long],
    relativeSkewTotalSplitSizePerHost: Option[Long],
    filePathSortingTimeMs: Option[Long],
    fileSizeSortingTimeMs: Option[Long],
    fileInsertionOrderSortingTimeMs: Option[Long],
    numFilesPruned: Option[Long],
    filesSizeBytesPruned: Option[Long],
    cacheLocalityMgrDiskUsageInBytes: Option[Long],
    cacheLocalityMgrTimeMs: Option[Long],

    // Cache hits and misses
    cacheHitsBytes: Option[Long],
    cacheHitsUncompressedBytes: Option[Long],
    cacheMissesBytes: Option[Long],
    cacheMissesUncompressedBytes: Option[Long],
    cacheTrueMissesBytes: Option[Long],
    cacheTrueMissesUncompressedBytes: Option[Long],
    cachePartialMissesBytes: Option[Long],
    cachePartialMissesUncompressedBytes: Option[Long],
    cacheRescheduledMissesBytes: Option[Long],
    cacheRescheduledMissesUncompressedBytes: Option[Long],
    cacheWritesBytes: Option[Long],
    cacheWritesUncompressedBytes: Option[Long],
    cacheWritesStoredCompressedBytes: Option[Long],
    cacheWritesStoredUncompressedBytes: Option[Long],
    numLocalScanTasks: Option[Long],
    numNonLocalScanTasks: Option[Long],
    cacheAsyncFileStatusFetchWaitingTimeMs: Option[Long],

    // Data skipping metrics, i.e. how many files can be skipped
    numFilesSkipped: Option[Long],
    numFilesPassed: Option[Long],
    skippingTimeMs: Option[Long],

    numMissingFiles: Option[Long],
    numCorruptFiles: Option[Long],
    cloudStorageRequestSize: Option[Long],
    cloudStorageResponseSize: Option[Long],
    cloudStorageRequestCount: Option[Long],
    cloudStorageRetryCount: Option[Long],
    cloudStorageRequestDuration: Option[Long],
    cloudStorageRetryDuration: Option[Long],
    numOutputBatches: Option[Long],
    cumulativeTimeNs: Option[Long],
    exclusiveTimeNs: Option[Long],
    bytesToReadBeforeFiltering: Option[Long],
    bytesReadWithIO: Option[Long],
    ioWaitTimeNs: Option[Long],
    footerReadTimeNs: Option[Long],
    numRowGroupsSkippedWithStats: Option[Long],
    pageDecompressionTimeNs: Option[Long],
    numSmallFilesFetched: Option[Long],
    peakMemoryUsageBytes: Option[Long],
    numScanTasks: Option[Long],
    ioWaitTimeOnAsyncReaderThreadMs: Option[Long],
    avgCloudFetchRequestSizeBytes: Option[Long],
    avgMaxReaderThreadsPerTask: Option[Long],
    footerCloudStoreReqs: Option[Long],

    // Statistics
    statistics: Option[QPLStatistics]) {

  /**
   * A copy of this row with table identifier, file index name, schemas and statistics redacted.
   */
  @JsonIgnore
  lazy val sanitized: QPLScanOperatorRow = this.copy(
    tableIdentifier = if (isInfoSchemaScan) {
      // information_schema scans keep their table identifier
      this.tableIdentifier
    } else {
      // Mapping over the Option keeps None as None, so a reader can still tell whether a table was
      // known. A present identifier is replaced whole, and the single-argument TableIdentifier has
      // no database, so the database name is dropped too: Some(TableIdentifier("orders",
      // Some("sales"))) becomes Some(TableIdentifier("[REDACTED]")).
      this.tableIdentifier.map(_ => TableIdentifier("[REDACTED]"))
    },
    fileIndexName = this.fileIndexName.map(_ => "[REDACTED]"),
    partitionSchema = this.partitionSchema.map(_ => "[REDACTED]"),
    requiredSchema = "[REDACTED]",
    statistics = this.statistics.map(_.sanitized)
  )
}

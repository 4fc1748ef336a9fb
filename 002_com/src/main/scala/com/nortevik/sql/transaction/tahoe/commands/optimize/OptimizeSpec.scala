/*
 * An immutable set of settings for an optimize or reorg run, with a few values derived from them.
 * targetFileSizeTag gives maxFileSize only when addTargetFileSizeTag is set, and operationName
 * gives "reorg" for purge-only runs and "optimize" otherwise.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import org.apache.spark.util.ClockEdge.Clock

case class OptimizeSpec(
  minFileSize: Long,
  maxFileSize: Long,
  filesPerBatch: Int,
  maxDeletedRowsRatio: Double,
  maxCompactionTasksAllowed: Option[Int],
  isIncremental: Boolean,
  maxRecordsPerFile: Long,
  compactBeforeZOrder: Boolean,
  preserveInsertionOrderAllowCompactionAcrossLargeFiles: Boolean,
  preserveInsertionOrder: Boolean,
  reduceWriteAmplification: Boolean,
  addTargetFileSizeTag: Boolean,
  maxOptimizeBatchesInParallel: Int,
  minCompactableFilesPerPartition: Option[Int],
  filterOutZOrderedFiles: Boolean,
  recompactionEligibilityFraction: Option[Double],
  repartitionThreshold: Int,
  maxParallelism: Int,
  optimizeExpireTimeMs: Option[Long],
  optimizeFileBinBufferSize: Option[Int],
  optimizeCompactedFileThreshold: Option[Int],
  estMaxCompressionFactorGain: Option[Double],
  clusterOptimizeParallelismLimitEnabled: Boolean,
  purgeOnly: Boolean,
  optimizeClock: Clock,
  bypassDeltaCacheOnMiss: Boolean) {
  /**
   * For example, with addTargetFileSizeTag true and maxFileSize 1024 this is Some(1024); with the
   * flag false it is None whatever the size.
   */
  def targetFileSizeTag: Option[Long] =
    if (addTargetFileSizeTag) Some(maxFileSize) else None
  /**
   * True only when both flags hold; either one alone gives false.
   */
  def preserveInsertionOrderAndReduceWriteAmplification: Boolean =
    reduceWriteAmplification && preserveInsertionOrder

  def operationName: String =
    if (purgeOnly) {
      "reorg"
    } else {
      "optimize"
    }
}

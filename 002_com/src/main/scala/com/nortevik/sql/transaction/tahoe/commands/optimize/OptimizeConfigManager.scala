package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.transaction.tahoe.{FileSizeAutoTuner, Snapshot}
import com.nortevik.sql.transaction.tahoe.FileSizeAutoTuner.TuningResult.TUNING_TYPE_AUTO_TUNED
import com.nortevik.sql.transaction.tahoe.hooks.AutoCompactUtils
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf._

import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.sql.internal.SQLConf.MAX_RECORDS_PER_FILE
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.ClockEdge.Clock

import scala.math.max
import scala.math.min

private[tahoe] class OptimizeConfigManager(
    sparkSession: SparkSession, snapshot: Snapshot, optimizeContext: OptimizeContext) {
  /**
   * Tuning runs once, at construction. Every getConf below reads through tuningResult, so tuned
   * values take precedence over session settings.
   */
  val tuningResult: FileSizeAutoTuner.TuningResult = FileSizeAutoTuner.tune(
    sparkSession, snapshot)

  def isTimeCappedAutoCompactionEnabled: Boolean = {
    getConf(DELTA_AUTO_COMPACT_TIME_CAP_ENABLED)
  }

  def isTimeCappedOptimizeEnabled: Boolean = {
    getConf(DELTA_OPTIMIZE_MAX_DURATION_SECONDS) > 0
  }

  /** Whether auto compaction is time capped. */
  private def isTimeCappedAutoCompaction: Boolean = {
    isTimeCappedAutoCompactionEnabled && optimizeContext.isAutoCompact
  }

  /** If either auto compaction or optimize is time capped. */
  private def isTimeCappedCompaction: Boolean = {
    isTimeCappedAutoCompaction || isTimeCappedOptimizeEnabled
  }

  private val isIncremental: Boolean = {
    // Purge is never incremental and auto compaction always is; only plain OPTIMIZE reads the
    // conf.
    if (optimizeContext.isPurge) false
    else if (optimizeContext.isAutoCompact) true
    else getConf(DELTA_OPTIMIZE_INCREMENTAL)
  }

  private val maxFileSize: Long = {
    if (optimizeContext.isAutoCompact) {
      // The auto-compaction size confs are Options; .get throws if they have no value when auto
      // compaction runs.
      getConf(DELTA_AUTO_COMPACT_MAX_FILE_SIZE).get
    } else {
      getConf(DELTA_OPTIMIZE_MAX_FILE_SIZE)
    }
  }
  private[tahoe] val minFileSize: Long = {
    if (optimizeContext.isAutoCompact) {
      getConf(DELTA_AUTO_COMPACT_MIN_FILE_SIZE).get
    } else {
      getConf(DELTA_OPTIMIZE_MIN_FILE_SIZE)
    }
  }

  private val repartitionThreshold: Int = getConf(DELTA_OPTIMIZE_NUM_FILES_THRESHOLD)

  /**
   * Controls the minimum number of files for each partition in order for compaction to run.
   * Other compaction conditions will also be considered with this condition when determining
   * whether a file is eligible to be included in a compaction batch.
   *
   * This config only applies to Auto Compaction, not OPTIMIZE or Background Optimize.
   * This config is potentially auto tuned.
   */
  private[tahoe] val minCompactableFilesPerPartition: Option[Int] = {
    if (optimizeContext.isAutoCompact) {
      // Only auto compaction has a per-partition minimum, and the result depends on whether the
      // table is partitioned.
      val minNumFilesPerPartition = AutoCompactUtils
        .minNumFilesForAutoCompact(
          sparkSession,
          tuningResult,
          optimizeContext.isBackground,
          snapshot.metadata.partitionColumns.nonEmpty)
      Some(minNumFilesPerPartition)
    } else {
      None
    }
  }
  // Determines the max number of records to write into a single output file
  private val maxRecordsPerFile: Long = getConf(MAX_RECORDS_PER_FILE)

  private val optimizeMaxRecordsPerFile: Long = getConf(DELTA_OPTIMIZE_MAX_RECORDS_PER_FILE)

  private val maxDeletedRowsRatio = getConf(DELTA_OPTIMIZE_MAX_DELETED_ROWS_RATIO)

  // Use the smaller of both limits when MAX_RECORDS_PER_FILE is set
  private val targetMaxRecordsPerFile: Long = if (maxRecordsPerFile > 0) {
    // A non-positive MAX_RECORDS_PER_FILE means no session limit. For example, 1000 and 5000 give
    // 1000, while 0 and 5000 give 5000.
    min(maxRecordsPerFile, optimizeMaxRecordsPerFile)
  } else {
    optimizeMaxRecordsPerFile
  }

  // Whether the file sizes were auto tuned
  private val usingAutoTunedFileSizes: Boolean = {
    tuningResult.tuningType == TUNING_TYPE_AUTO_TUNED
  }
  private val addTargetFileSizeTag: Boolean = {
    // Auto compaction never adds the target file size tag, even with auto-tuned sizes.
    if (optimizeContext.isAutoCompact) {
      false
    } else {
      usingAutoTunedFileSizes
    }
  }

  // Controls the number of file groups for each transaction
  // Potentially auto tuned
  private val filesPerBatch: Int = {
    if (optimizeContext.isAutoCompact) {
      getConf(DELTA_AUTO_COMPACT_TASKS_PER_BATCH)
    } else {
      getConf(DELTA_OPTIMIZE_TASKS_PER_COMMIT)
    }
  }

  // Controls the number of concurrent running OPTIMIZE jobs
  // Potentially auto tuned
  private val maxOptimizeBatchesInParallel: Int = getConf(DELTA_OPTIMIZE_MAX_THREADS)

  // The maximum parallelism allowed for Compaction job.
  private val maxParallelism: Int = {
    // An explicit context parallelism wins only for auto compaction. For example, OPTIMIZE on a
    // MAC cluster with 4 tasks per commit and 8 threads gives 32.
    if (optimizeContext.isAutoCompact && optimizeContext.maxParallelism.isDefined) {
      optimizeContext.maxParallelism.get
    } else if (!optimizeContext.isAutoCompact &&
      getConf(DatabricksSQLConf.IS_MAC_CLUSTER)) {
      // For MAC clusters, match maxParallelism with the number of tasks OPTIMIZE can
      // concurrently run.
      filesPerBatch * maxOptimizeBatchesInParallel
    } else {
      sparkSession.sharedState.adaptiveParallelism.defaultParallelism
    }
  }

  // The maximum number of tasks allowed to be processed in a single command.
  private val maxCompactionTasksAllowed: Option[Int] = {
    // Only auto compaction is capped. Without a capacity conf, 8 threads × 4 tasks = 32 is limited
    // by a default parallelism of 16, giving 16.
    if (optimizeContext.isAutoCompact) {
      val optimizeThreads = getConf(DELTA_OPTIMIZE_MAX_THREADS)
      val tasksPerOptimizeThread = getConf(DELTA_OPTIMIZE_TASKS_PER_COMMIT)
      val regularOptimizeCapacity = optimizeThreads * tasksPerOptimizeThread
      Some(getConf(DELTA_AUTO_COMPACT_CAPACITY)
        .getOrElse(min(regularOptimizeCapacity,
          sparkSession.sparkContext.defaultParallelism)))
    } else {
      None
    }
  }

  private val filterOutZOrderedFiles: Boolean = optimizeContext.isAutoCompact

  private[tahoe] val optimizeDuration: Long = {
    if (isTimeCappedAutoCompaction) {
      val minDurationMs = getConf(DELTA_AUTO_COMPACT_MIN_DURATION)
      val maxDurationMs = getConf(DELTA_AUTO_COMPACT_MAX_DURATION)
      // The percentage of time of txn's duration that Auto Compaction can occupy.
      val parentDurationFraction = getConf(DELTA_AUTO_COMPACT_DURATION_FRACTION)
      // The clamp below relies on min <= max.
      assert(minDurationMs <= maxDurationMs)
      // A 60000 ms parent transaction with a fraction of 10 gives 6000. With a minimum of 1000 and
      // a maximum of 5000, it is clamped to 5000.
      val targetRuntime = optimizeContext.parentTxnRuntimeMs * parentDurationFraction / 100
      max(minDurationMs, min(maxDurationMs, targetRuntime))
    } else if (isTimeCappedOptimizeEnabled) {
      // Multiplying by 1000L yields a Long; for example, 3600 s becomes 3600000 ms.
      val maxDurationMs = getConf(DELTA_OPTIMIZE_MAX_DURATION_SECONDS) * 1000L
      maxDurationMs
    } else {
      // unlimited compaction
      Long.MaxValue
    }
  }

  // timeout point of the OPTIMIZE job.
  private def optimizeExpireTimeMs: Option[Long] = {
    // This is a def, so the deadline is taken from the clock when getOptimizeSpec runs. It is Some
    // only when a capped branch of optimizeDuration applies, so Long.MaxValue is never added to
    // the clock.
    if (isTimeCappedCompaction) {
      Some(this.optimizeClock.getTimeMillis() + optimizeDuration)
    } else {
      None
    }
  }

  // the file bin buffer size used by auto compaction.
  private val optimizeFileBinBufferSize: Option[Int] = {
    if (optimizeContext.isAutoCompact) {
      Some(getConf(DELTA_AUTO_COMPACT_FILE_BIN_BUFFER_SIZE))
    } else {
      None
    }
  }

  // the compacted file threshold used by auto compaction.
  private val optimizeCompactedFileThreshold: Option[Int] = {
    if (optimizeContext.isAutoCompact) {
      Some(getConf(DELTA_AUTO_COMPACT_COMPACTED_FILE_THRESHOLD))
    } else {
      None
    }
  }

  // The estimated maximum compression factor to recompact a file.
  private val estMaxCompressionFactorGain: Option[Double] = {
    if (optimizeContext.isAutoCompact) {
      Some(getConf(DELTA_AUTO_COMPACT_RECOMPACT_FILE_BIN_SIZE_MULTIPLIER))
    } else {
      None
    }
  }

  // Whether to apply cluster-wide rate limit of Auto Compaction.
  // Only applies to auto compaction run in the background.
  private val clusterOptimizeRateLimitEnabled: Boolean = {
    // The cluster-wide limit applies only to auto compaction running in the background.
    if (optimizeContext.isAutoCompact && optimizeContext.isBackground) {
      getConf(DELTA_AUTO_COMPACT_CLUSTER_PARALLELISM_LIMIT_ENABLED)
    } else {
      false
    }
  }

  private def optimizeClock: Clock = {
    optimizeContext.clock
  }

  def getOptimizeSpec(
      compactBeforeZOrder: Boolean,
      optimizeMode: OptimizeMode): OptimizeSpec = {
    // Every mode except ZOrder bypasses the Delta cache on a miss.
    val bypassDeltaCacheOnMiss = !optimizeMode.isInstanceOf[OptimizeMode.ZOrder]
    // Recompaction eligibility applies only with auto-tuned file sizes and no compaction before
    // Z-ordering.
    val recompactionEligibilityFraction = if (!compactBeforeZOrder && usingAutoTunedFileSizes) {
      Some(getConf(DELTA_OPTIMIZE_RECOMPACTION_ELIGIBILITY_FRACTION))
    } else {
      None
    }

    val reduceWriteAmplification = if (optimizeContext.isAutoCompact) {
        getConf(DELTA_AUTO_COMPACT_REDUCE_WRITE_AMPLIFICATION) &&
          getConf(DELTA_AUTO_COMPACT_NUM_AUTO_OPTIMIZE_ENABLED)
    } else false

    // For auto compaction, reduceWriteAmplification decides which of these two flags the conf
    // feeds; the other is always false.
    val preserveInsertionOrderAllowCompactionAcrossLargeFiles =
      if (optimizeContext.isAutoCompact) {
        // If we have reduce write amp, we use insertion order without cross boundary compaction.
        !reduceWriteAmplification && getConf(DELTA_AUTO_COMPACT_PRESERVE_INSERTION_ORDER)
      } else false
    // For plain OPTIMIZE, insertion order is never preserved when compacting before Z-ordering.
    val preserveInsertionOrder = if (optimizeContext.isAutoCompact) {
        reduceWriteAmplification && getConf(DELTA_AUTO_COMPACT_PRESERVE_INSERTION_ORDER)
      } else {
        getConf(DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER) && !compactBeforeZOrder
      }

    // Arguments are positional and must follow OptimizeSpec's field order. For example,
    // targetMaxRecordsPerFile lands in maxRecordsPerFile and isPurge in purgeOnly.
    OptimizeSpec(
      minFileSize,
      maxFileSize,
      filesPerBatch,
      maxDeletedRowsRatio,
      maxCompactionTasksAllowed,
      isIncremental,
      targetMaxRecordsPerFile,
      compactBeforeZOrder,
      preserveInsertionOrderAllowCompactionAcrossLargeFiles,
      preserveInsertionOrder,
      reduceWriteAmplification,
      addTargetFileSizeTag,
      maxOptimizeBatchesInParallel,
      minCompactableFilesPerPartition,
      filterOutZOrderedFiles,
      recompactionEligibilityFraction,
      repartitionThreshold,
      maxParallelism,
      optimizeExpireTimeMs,
      optimizeFileBinBufferSize,
      optimizeCompactedFileThreshold,
      estMaxCompressionFactorGain,
      clusterOptimizeRateLimitEnabled,
      optimizeContext.isPurge,
      optimizeClock,
      bypassDeltaCacheOnMiss)
  }

  def getConf[T](entry: ConfigEntry[T]): T = {
    tuningResult.getConf(sparkSession, entry)
  }
}

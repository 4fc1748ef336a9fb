package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.transaction.tahoe.FileSizeAutoTuner.TuningResult
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.SparkSession

/** The settings that decide what auto compaction compacts. */
object AutoCompactUtils {

  /**
   * The fewest compactable files a partition must hold for auto compaction to compact it, read
   * through `tuningResult` so a tuned value wins over the session's. A table without partition
   * columns is one partition; background and inline runs take the same minimum.
   */
  def minNumFilesForAutoCompact(
      spark: SparkSession,
      tuningResult: TuningResult,
      isBackground: Boolean,
      isPartitioned: Boolean): Int =
    tuningResult.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_NUM_FILES)
}

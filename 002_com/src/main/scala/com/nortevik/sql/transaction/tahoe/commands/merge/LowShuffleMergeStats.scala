/*
 * Collects the statistics of one low-shuffle merge into an immutable record: phase timings, counts
 * of target files skipped or mixed into the modified write, the adaptive size choice for the
 * unmodified write, the table's target file size, and optional deletion vector counters. The
 * companion's `apply` is the intended way in; it reads each value from a map of `SQLMetric`s keyed
 * by metric name and passes the bitmap filter stats and size option through unchanged. Optional
 * fields are `Option[Long]` with `@JsonDeserialize(contentAs = classOf[Long])`, because erasure
 * would otherwise let Jackson read their contents back as boxed Integer.
 */
package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe.FileSizeAutoTuner.TuningResult
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.BitmapFilterStats
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.TargetFileSizeOption.SplitTo
import org.apache.spark.sql.execution.metric.SQLMetric

/**
 * Stats specific to low-shuffle merge.
 */
case class LowShuffleMergeStats(
    findNotMatchedRowsTimeMs: Long,
    writeUnmodifiedTimeMs: Long,
    writeModifiedTimeMs: Long,
    cleanupTempDeletionVectorsTimeMs: Long,
    deletionVectorStats: BitmapFilterStats,
    // write unmodified target file stats
    numberOfFilesSkippedDuringWriteUnmodified: Long,
    numberOfEmptyFilesSkippedDuringWriteUnmodified: Long,
    numberOfUnchangedFilesSkippedDuringWriteUnmodified: Long,
    @JsonDeserialize(contentAs = classOf[Long])
    targetPartitionsWithUnmodifiedRewrites: Option[Long],

    // write modified target file stats
    numberOfTargetFilesMixedIntoWriteModified: Long,
    @JsonDeserialize(contentAs = classOf[Long])
    numberOfTargetPartitionsWithFilesMixedIntoWriteModified: Option[Long],
    estimatedNumberOfTargetBytesMixedIntoWriteModified: Long,
    // adaptive shuffle outputs
    writeUnmodifiedTargetSizeOption: Option[SplitTo],
    targetTableTargetFileSize: Long,

    // Deletion vector timing and removed row stats, present only when recorded
    @JsonDeserialize(contentAs = classOf[Long])
    writeDeletionVectorsTimeMs: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    updateDeletionVectorsTimeMs: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetRowsRemoved: Option[Long],

    // New deletion vector, updated one and removed ones.
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorRowsAddedInNewDVs: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorRowsAddedToExistingDVs: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorRowsCopied: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorRowsRemoved: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorsAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorsUpdated: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorsRemoved: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorsBytesAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorsBytesRemoved: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetDeletionVectorFilesWritten: Option[Long],

    // Partitions affected by new, changed or removed deletion vectors.
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetPartitionsDeletionVectorsAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetPartitionsDeletionVectorsUpdated: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetPartitionsDeletionVectorsRemoved: Option[Long],

    // Bytes of files that are recorded in AddFile/RemoveFile actions for files with new
    // and updated DVs.
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetBytesOfFilesWithDeletionVectorsAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetBytesOfFilesWithDeletionVectorsUpdated: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetBytesOfFilesWithDeletionVectorsRemoved: Option[Long],

    // Deleted logical rows recorded in DVs added and updated
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetLogicalRowsInFilesWithDeletionVectorsAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetLogicalRowsInFilesWithDeletionVectorsUpdated: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numTargetLogicalRowsInFilesWithDeletionVectorsRemoved: Option[Long],

    // Estimate of bytes corresponding to the deleted logical rows in DVs added and updated.
    @JsonDeserialize(contentAs = classOf[Long])
    estNumTargetLogicalBytesOfFilesWithDeletionVectorsAdded: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    estNumTargetLogicalBytesOfFilesWithDeletionVectorsUpdated: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    estNumTargetLogicalBytesOfFilesWithDeletionVectorsRemoved: Option[Long],
)

/**
 * Adds a factory beside the compiler-generated `apply`. Its parameter list differs from the full
 * field list, so the two overloads never clash, and calls like `LowShuffleMergeStats(...)` with
 * named fields still reach the generated one.
 */
object LowShuffleMergeStats {
  /**
   * Takes the merge's metric map by name and its phase results, and returns a filled record. Keys
   * read through `metrics(...)` are required: `Map.apply` throws `NoSuchElementException` if one
   * is absent, so the command must have registered every such metric before this runs. Keys read
   * through `metrics.get(...)` may be missing and then become `None`. `isPartitioned` gates the
   * two partition counters: when false they are `None`, and their metric keys are never looked up,
   * so an unpartitioned merge need not register them. The bitmap filter stats and
   * `lowShuffleWriteUnmodifiedTargetSizeOption` are stored without change, and `spark` is used
   * only to resolve the target file size.
   */
  def apply(
      spark: SparkSession,
      metrics: Map[String, SQLMetric],
      bitmapFilterStats: BitmapFilterStats,
      tuningResult: TuningResult,
      lowShuffleWriteUnmodifiedTargetSizeOption: Option[SplitTo],
      isPartitioned: Boolean): LowShuffleMergeStats =
    // Several fields take their value from a metric whose key differs from the field name. For
    // example, `numberOfFilesSkippedDuringWriteUnmodified` reads
    // `numTargetFilesSkippedDuringWriteUnmodified`, and
    // `estimatedNumberOfTargetBytesMixedIntoWriteModified` reads
    // `estNumTargetBytesMixedIntoWriteModified`. Renaming a field therefore does not change the
    // key, and both sides must stay in step with the map. As an example, with a metric map holding
    // `writeDeletionVectorsTimeMs` = 42 and no `updateDeletionVectorsTimeMs`, the first becomes
    // `Some(42)` and the second `None`. On an unpartitioned table,
    // `targetPartitionsWithUnmodifiedRewrites` is `None` even if its metric exists.
    // `targetTableTargetFileSize` comes from the tuning result's reading of
    // `DELTA_OPTIMIZE_MAX_FILE_SIZE` for this session.
    LowShuffleMergeStats(
      findNotMatchedRowsTimeMs = metrics("findNotMatchedRowsTimeMs").value,
      writeUnmodifiedTimeMs = metrics("writeUnmodifiedTimeMs").value,
      writeModifiedTimeMs = metrics("writeModifiedTimeMs").value,
      cleanupTempDeletionVectorsTimeMs = metrics("cleanupTempDeletionVectorsTimeMs").value,
      deletionVectorStats = bitmapFilterStats,
      // write unmodified target file stats
      numberOfFilesSkippedDuringWriteUnmodified =
        metrics("numTargetFilesSkippedDuringWriteUnmodified").value,
      numberOfEmptyFilesSkippedDuringWriteUnmodified =
        metrics("numEmptyTargetFilesSkippedDuringWriteUnmodified").value,
      numberOfUnchangedFilesSkippedDuringWriteUnmodified =
        metrics("numUnchangedTargetFilesSkippedDuringWriteUnmodified").value,
      targetPartitionsWithUnmodifiedRewrites =
        if (isPartitioned)
          Some(metrics("numTargetPartitionsWithUnmodifiedRewrites").value)
        else None,

        // write modified target file stats
      numberOfTargetFilesMixedIntoWriteModified =
        metrics("numTargetFilesMixedIntoWriteModified").value,
      numberOfTargetPartitionsWithFilesMixedIntoWriteModified =
        if (isPartitioned)
          Some(metrics("numTargetPartitionsWithFilesMixedIntoWriteModified").value)
        else
          None,
      estimatedNumberOfTargetBytesMixedIntoWriteModified =
        metrics("estNumTargetBytesMixedIntoWriteModified").value,
      // adaptive shuffle outputs
      writeUnmodifiedTargetSizeOption = lowShuffleWriteUnmodifiedTargetSizeOption,
      targetTableTargetFileSize =
        tuningResult.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE),

      writeDeletionVectorsTimeMs = metrics.get("writeDeletionVectorsTimeMs").map(_.value),
      updateDeletionVectorsTimeMs = metrics.get("updateDeletionVectorsTimeMs").map(_.value),
      numTargetRowsRemoved = metrics.get("numTargetRowsRemoved").map(_.value),
      numTargetDeletionVectorRowsAddedInNewDVs = metrics
        .get("numTargetDeletionVectorRowsAddedInNewDVs").map(_.value),
      numTargetDeletionVectorRowsAddedToExistingDVs = metrics
        .get("numTargetDeletionVectorRowsAddedToExistingDVs").map(_.value),
      numTargetDeletionVectorRowsCopied = metrics
        .get("numTargetDeletionVectorRowsCopied").map(_.value),
      numTargetDeletionVectorRowsRemoved = metrics
        .get("numTargetDeletionVectorRowsRemoved").map(_.value),
      numTargetDeletionVectorsAdded = metrics
        .get("numTargetDeletionVectorsAdded").map(_.value),
      numTargetDeletionVectorsUpdated = metrics
        .get("numTargetDeletionVectorsUpdated").map(_.value),
      numTargetDeletionVectorsRemoved = metrics
        .get("numTargetDeletionVectorsRemoved").map(_.value),
      numTargetDeletionVectorsBytesAdded = metrics
        .get("numTargetDeletionVectorsBytesAdded").map(_.value),
      numTargetDeletionVectorsBytesRemoved = metrics
        .get("numTargetDeletionVectorsBytesRemoved").map(_.value),
      numTargetDeletionVectorFilesWritten = metrics
        .get("numTargetDeletionVectorFilesWritten").map(_.value),
      numTargetPartitionsDeletionVectorsAdded = metrics
        .get("numTargetPartitionsDeletionVectorsAdded").map(_.value),
      numTargetPartitionsDeletionVectorsUpdated = metrics
        .get("numTargetPartitionsDeletionVectorsUpdated").map(_.value),
      numTargetPartitionsDeletionVectorsRemoved = metrics
        .get("numTargetPartitionsDeletionVectorsRemoved").map(_.value),
      numTargetBytesOfFilesWithDeletionVectorsAdded = metrics
        .get("numTargetBytesOfFilesWithDeletionVectorsAdded").map(_.value),
      numTargetBytesOfFilesWithDeletionVectorsUpdated = metrics
        .get("numTargetBytesOfFilesWithDeletionVectorsUpdated").map(_.value),
      numTargetBytesOfFilesWithDeletionVectorsRemoved = metrics
        .get("numTargetBytesOfFilesWithDeletionVectorsRemoved").map(_.value),
      numTargetLogicalRowsInFilesWithDeletionVectorsAdded = metrics
        .get("numTargetLogicalRowsInFilesWithDeletionVectorsAdded").map(_.value),
      numTargetLogicalRowsInFilesWithDeletionVectorsUpdated = metrics
        .get("numTargetLogicalRowsInFilesWithDeletionVectorsUpdated").map(_.value),
      numTargetLogicalRowsInFilesWithDeletionVectorsRemoved = metrics
        .get("numTargetLogicalRowsInFilesWithDeletionVectorsRemoved").map(_.value),
      estNumTargetLogicalBytesOfFilesWithDeletionVectorsAdded = metrics
        .get("estNumTargetLogicalBytesOfFilesWithDeletionVectorsAdded").map(_.value),
      estNumTargetLogicalBytesOfFilesWithDeletionVectorsUpdated = metrics
        .get("estNumTargetLogicalBytesOfFilesWithDeletionVectorsUpdated").map(_.value),
      estNumTargetLogicalBytesOfFilesWithDeletionVectorsRemoved = metrics
        .get("estNumTargetLogicalBytesOfFilesWithDeletionVectorsRemoved").map(_.value)
    )
}

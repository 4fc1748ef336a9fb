package com.nortevik.sql.transaction.tahoe.commands

// scalastyle:off import.ordering.noEmptyLine
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.metric.SQLMetricEdge.SQLMetricEdgeOps

/**
 * Represents the state that this command produces to recording metrics into the transaction log.
 *
 * @param condition The condition used to decide which rows to update.
 * @param numFilesTotal Total number of files in the target table.
 * @param numTouchedFiles Number of files containing updated rows.
 * @param numRewrittenFiles Number of files which were rewritten.
 * @param numAddedChangeFiles Number of CDC files.
 * @param changeFileBytes Total size of CDC files.
 * @param numAddedFiles Number of files added.
 * @param numAddedBytes Total number of bytes written.
 * @param numRemovedFiles Number of files removed.
 * @param numRemovedBytes Total number of bytes removed.
 * @param scanTimeMs Amount of time spent finding the files to update.
 * @param rewriteTimeMs Amount of time spent rewriting the files to update.
 * @param insertionTimePreserved Whether insertion time was preserved.
 */
case class UpdateMetric(
    condition: String,
    numFilesTotal: Long,
    numTouchedFiles: Long,
    numRewrittenFiles: Long,
    numAddedChangeFiles: Long,
    changeFileBytes: Long,
    scanTimeMs: Long,
    rewriteTimeMs: Long,
    insertionTimePreserved: Boolean = false,
    // ===== Data Skipping Statistics =====
    // Number of files before the file pruning operation.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numFilesBeforeSkipping: Option[Long] = None,
    // Number of bytes before the file pruning operation.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesBeforeSkipping: Option[Long] = None,
    // Number of partitions after the file pruning operation
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsAfterSkipping: Option[Long] = None,
    // Number of files after the file pruning operation
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numFilesAfterSkipping: Option[Long] = None,
    // Number of bytes after the file pruning operation.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesAfterSkipping: Option[Long] = None,
    // Number of partitions that had at least one file rewritten.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsAddedTo: Option[Long] = None,
    // Number of files added.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numAddedFiles: Option[Long] = None,
    // Number of bytes added.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numAddedBytes: Option[Long] = None,
    // Number of partitions that had files removed.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsRemovedFrom: Option[Long] = None,
    // Number of files removed.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numRemovedFiles: Option[Long] = None,
    // Number of bytes removed.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numRemovedBytes: Option[Long] = None,
    // Number of rows updated.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numUpdatedRows: Option[Long] = None,
    // Number of rows just copied over in the process of updating files.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numCopiedRows: Option[Long] = None,
    // Total time taken to execute the entire operation.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    executionTimeMs: Option[Long] = None,

    // ===== Deletion Vector metrics =====

    // Number of unchanged files skipped during the write.
    numUnchangedFilesSkippedDuringWrite: Long = 0L,

    // Number of empty files left unmodified and skipped during the write.
    numEmptyFilesSkippedDuringWriteUnmodified: Long = 0L,

    // Number of files left unmodified and skipped during the write.
    numFilesSkippedDuringWriteUnmodified: Long = 0L,

    // Stats for DVs: cardinality, etc.
    deletionVectorStats: com.nortevik.sql.transaction.tahoe.util.BitmapFilterStats = null,

    // Time taken to clean up temporary deletion vectors.
    cleanupTempDeletionVectorsTimeMs: Long = 0L,

    // Flag whether row index sets were used in this operation.
    rowIndexSetsUsed: Boolean = false,

    // Flag whether persistent DV's were used in this operation
    persistentDeletionVectorsUsed: Boolean = false,

    // Reason why persistent DV's are disabled, if they are
    persistentDeletionVectorsDisabled: Option[String] = None,

    // Time taken to write deletion vector bitmap to disk.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    writeDeletionVectorsTimeMs: Option[Long] = None,

    // Number of rows in total deleted in this operation.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numRowsRemoved: Option[Long] = None,

    // Number of rows in files written for new DV's in this operation (doesn't include rows in
    // existing DV's)
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsAddedInNewDVs: Option[Long] = None,

    // Number of rows added to existing DV's in this operation
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsAddedToExistingDVs: Option[Long] = None,

    // Total number of rows copied over from existing DV's
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsCopied: Option[Long] = None,

    // Total number of rows removed from DV's.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsRemoved: Option[Long] = None,

    // Number of AddFiles that included a DV for at least some rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsAdded: Option[Long] = None,

    // Number of AddFiles that had a previous DV but had that DV updated and modified
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsUpdated: Option[Long] = None,

    // Number of DV's that had rows but after this operation have 0 rows and therefore
    // no longer exist.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsRemoved: Option[Long] = None,

    // Size of all DV's in AddFiles added and AddFiles with updated DV's.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsBytesAdded : Option[Long] = None,
    // Size of all DV's in RemoveFiles added and AddFiles with updated DV's.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsBytesRemoved : Option[Long] = None,

    // Number of on disk files written for DVs.
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorFilesWritten: Option[Long] = None,

    // Number of partitions that had files modified that had new DVs added
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsAdded: Option[Long] = None,
    // Number of partitions that had files modified that had existing DVs changed
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsUpdated: Option[Long] = None,
    // Number of partitions that had files modified that had existing DVs all rows deleted
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsRemoved: Option[Long] = None,

    // Number of bytes of files with DVs added
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsAdded: Option[Long] = None,
    // Number of bytes of files with DVs updated
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsUpdated: Option[Long] = None,
    // Number of bytes of files with DVs removed
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsRemoved: Option[Long] = None,

    // Number of rows physically in files with DVs added, includes both existing and
    // newly deleted rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsAdded: Option[Long] = None,
    // Number of rows physically in files with DVs updated, includes both existing and
    // newly deleted rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsUpdated: Option[Long] = None,
    // Number of rows physically in files with DVs removed, includes both existing and
    // newly deleted rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsRemoved: Option[Long] = None,

    // Estimated number of logical bytes added: derived by looking at the proportion of deleted
    // rows out of the total rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsAdded: Option[Long] = None,
    // Estimated number of logical bytes updated: derived by looking at the proportion of deleted
    // rows out of the total rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsUpdated: Option[Long] = None,
    // Estimated number of logical bytes removed: derived by looking at the proportion of deleted
    // rows out of the total rows
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsRemoved: Option[Long] = None)

object UpdateMetric {
  /**
   * Builds an UpdateMetric from the command's SQL metrics, looked up by name. The keys
   * numFilesBeforeSkipping, numFilesAfterSkipping, numAddedFiles, numAddedChangeFiles,
   * changeFileBytes, scanTimeMs and rewriteTimeMs are read with Map.apply. The map must hold all
   * of them, or this throws NoSuchElementException. Every other non-partition key is read with get
   * and becomes None when absent. None of the deletion vector fields are set here, so they keep
   * their case class defaults: 0L, false, None, or null for deletionVectorStats. The condition is
   * stored as its SQL text, not as the expression, and tagsPreserved is recorded as
   * insertionTimePreserved.
   */
  def fromSQLMetrics(
      // The SQL metrics present when updating the metrics.
      metrics: Map[String, SQLMetric],
      condition: Expression,
      // Whether to record partition metrics.
      isPartitioned: Boolean = false,
      tagsPreserved: Boolean = false): UpdateMetric = {
    // When isPartitioned is false, the key is never looked up, so the metric need not exist and
    // the field is None. When it is true, the key is read with Map.apply and must be present, or
    // the whole call throws. It does not fall back to None.
    def metricValueIfPartitioned(metricName: String): Option[Long] = {
      if (isPartitioned) Some(metrics(metricName).value_2) else None
    }

    // Three metrics each feed two fields. numFilesBeforeSkipping gives both numFilesTotal and the
    // optional numFilesBeforeSkipping. numFilesAfterSkipping gives numTouchedFiles and
    // numFilesAfterSkipping. numAddedFiles gives numRewrittenFiles and numAddedFiles. The required
    // reads throw on a missing key, so those three optional fields are always Some when this
    // returns. For example, with numFilesBeforeSkipping = 40, numFilesAfterSkipping = 5 and
    // numAddedFiles = 3, the result has numFilesTotal = 40 and numFilesBeforeSkipping = Some(40).
    // It also has numTouchedFiles = 5, numFilesAfterSkipping = Some(5), numRewrittenFiles = 3 and
    // numAddedFiles = Some(3). Renaming one of these metric keys changes both of its fields at
    // once.
    UpdateMetric(
      condition = condition.sql,
      numFilesTotal = metrics("numFilesBeforeSkipping").value_2,
      numTouchedFiles = metrics("numFilesAfterSkipping").value_2,
      numRewrittenFiles = metrics("numAddedFiles").value_2,
      numAddedChangeFiles = metrics("numAddedChangeFiles").value_2,
      changeFileBytes = metrics("changeFileBytes").value_2,
      scanTimeMs = metrics("scanTimeMs").value_2,
      rewriteTimeMs = metrics("rewriteTimeMs").value_2,
      insertionTimePreserved = tagsPreserved,
      numFilesBeforeSkipping = metrics.get("numFilesBeforeSkipping").map(_.value_2),
      numBytesBeforeSkipping = metrics.get("numBytesBeforeSkipping").map(_.value_2),
      numPartitionsAfterSkipping = metricValueIfPartitioned("numPartitionsAfterSkipping"),
      numFilesAfterSkipping = metrics.get("numFilesAfterSkipping").map(_.value_2),
      numBytesAfterSkipping = metrics.get("numBytesAfterSkipping").map(_.value_2),
      numPartitionsAddedTo = metricValueIfPartitioned("numPartitionsAddedTo"),
      numAddedFiles = metrics.get("numAddedFiles").map(_.value_2),
      numAddedBytes = metrics.get("numAddedBytes").map(_.value_2),
      numPartitionsRemovedFrom = metricValueIfPartitioned("numPartitionsRemovedFrom"),
      numRemovedFiles = metrics.get("numRemovedFiles").map(_.value_2),
      numRemovedBytes = metrics.get("numRemovedBytes").map(_.value_2),
      numUpdatedRows = metrics.get("numUpdatedRows").map(_.value_2),
      numCopiedRows = metrics.get("numCopiedRows").map(_.value_2),
      executionTimeMs = metrics.get("executionTimeMs").map(_.value_2)
    )
  }
}

package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.util.BitmapFilterStats
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Metrics recorded for a delete command.
 */
case class DeleteMetric(
    condition: String,

    numFilesTotal: Long,
    numTouchedFiles: Long,
    numRewrittenFiles: Long,
    numRemovedFiles: Long,
    numAddedFiles: Long,
    numAddedChangeFiles: Long,

    numFilesBeforeSkipping: Long,
    numBytesBeforeSkipping: Long,
    numFilesAfterSkipping: Long,
    numBytesAfterSkipping: Long,
    numPartitionsAfterSkipping: Option[Long],
    numPartitionsAddedTo: Option[Long],
    numPartitionsRemovedFrom: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numCopiedRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletedRows: Option[Long],
    numBytesAdded: Long,
    numBytesRemoved: Long,
    changeFileBytes: Long,

    scanTimeMs: Long,
    rewriteTimeMs: Long,

    insertionTimePreserved: Boolean = false,

    numUnchangedFilesSkippedDuringWrite: Long = 0L,
    numEmptyFilesSkippedDuringWriteUnmodified: Long = 0L,
    numFilesSkippedDuringWriteUnmodified: Long = 0L,

    deletionVectorStats: BitmapFilterStats = null,
    cleanupTempDeletionVectorsTimeMs: Long = 0L,
    rowIndexSetsUsed: Boolean = false,

    persistentDeletionVectorsUsed: Boolean = false,
    persistentDeletionVectorsDisabled: Option[String] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    writeDeletionVectorsTimeMs: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numRowsRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsAddedInNewDVs: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsAddedToExistingDVs: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsCopied: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorRowsRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsUpdated: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsRemoved: Option[Long] = None,

    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsBytesAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorsBytesRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numDeletionVectorFilesWritten: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsUpdated: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numPartitionsDeletionVectorsRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsUpdated: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numBytesOfFilesWithDeletionVectorsRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsUpdated: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numLogicalRowsInFilesWithDeletionVectorsRemoved: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsAdded: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsUpdated: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    estNumLogicalBytesOfFilesWithDeletionVectorsRemoved: Option[Long] = None
)

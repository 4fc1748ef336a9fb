package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.TimeUnit

import scala.collection.generic.Sizing
import scala.collection.immutable.NumericRange

import com.nortevik.sql.transaction.tahoe.actions.{AddFile, CompactionInfo, DeletionVectorDescriptor, RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper
import com.nortevik.sql.transaction.tahoe.deletionvectors.RoaringBitmapArray
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import org.apache.hadoop.fs.Path

/**
 * data carries context values about the failure alongside the message.
 */
case class DeletionVectorTransformationError(
    message: String,
    data: Map[String, Any])
  extends Exception(message)

/**
 * Specification of a transformation that can be applied to DVs. This class can encode the
 * following transformations:
 * FullFileRemoval:    The result of the transformation is a full file removal.
 * DeletionVectorUpdate The result of this transformation is essentially only a DV update.
 * RemapDeletedRows:   A more complicated transformation where we might extend a DV but then also
 *                     remove rows from the end of a file due to a compaction.
 */
private[tahoe] case class DeletionVectorTransformation(
    targetFile: AddFile,
    removedFile: RemoveFile,
    addedFile: Option[AddFile],
    compactionInfo: Option[CompactionInfo]) {

  /**
   * No added file means every remaining row of the source must be deleted in the target.
   */
  def isFullFileRemoval: Boolean = addedFile.isEmpty
  def isDeletionVectorUpdate: Boolean =
    // An added file at the target's own path means only its DV changed.
    Some(targetFile.path) == addedFile.map(_.path)

  /**
   * Returns the DeletionVectorDescriptor of the removedFile, preferring the compaction DV
   * if there is one.
   */
  def getRemovedFileDeletionVector: Option[DeletionVectorDescriptor] =
    // The compaction DV wins over the removed file's own DV; a null removed DV becomes None.
    compactionInfo.flatMap(_.compactionDeletionVector).orElse(Option(removedFile.deletionVector))

  /**
   * This function computes the new state of the DV for the target file of the transformation.
   * Importantly, it also updates `targetDV` in-place.
   */
  def computeAndUpdateTargetDV(
      dvStore: DeletionVectorStoreEdge,
      tablePath: Path,
      targetDV: RoaringBitmapArray,
      metrics: DeletionVectorTransformationMutableMetrics): Unit = {
    // Each branch requires its own shape of compactionInfo and fails with the whole transformation
    // in the message otherwise.
    if (isFullFileRemoval) {
      require(compactionInfo.isDefined,
        s"Invalid DV transformation: FullFileRemoval without compactionInfo: ${this}")
      val compactionOffset = compactionInfo.get.rowOffsetInTarget
      // Mark all remaining rows as deleted:
      val numRecords = compactionInfo.get.sourceNumPhysicalRecords
      val numDeletedRecords = getRemovedFileDeletionVector.map(_.cardinality).getOrElse(0L)
      // Rows already deleted in the source were dropped by the compaction, so only the rest occupy
      // the target. Example: 1000 physical records with 200 deleted leaves 800 rows in the target.
      val numRecordsToDelete = numRecords - numDeletedRecords
      // The end is exclusive, so with offset 500 and 800 rows this marks target rows 500 to 1299.
      val rangeOfRowsToDelete = NumericRange(
        compactionOffset,
        compactionOffset + numRecordsToDelete,
        1L)
      // Only the bitmap change is timed; the DV loads are timed as reads by the loader.
      metrics.trackUpdateTime {
        targetDV.addRange(rangeOfRowsToDelete)
      }
    } else if (isDeletionVectorUpdate) {
      require(compactionInfo.isEmpty,
        s"Invalid DV transformation: DeletionVectorUpdate with non empty compactionInfo: ${this}")
      // Simply load the existing DV of the added file and merge it with the target DV in-place:
      val addedDV = DeletionVectorTransformer.loadDeletionVector(
        dvStore, tablePath, addedFile.map(_.deletionVector), metrics)
      metrics.trackUpdateTime {
        targetDV.merge(addedDV)
      }
    } else {
      // addedFile is always defined here, because the full-removal branch above already handled
      // the empty case.
      require(addedFile.get.deletionVector != null,
        s"Invalid DV transformation: RemapDeletedRows without DV: ${this}")
      require(compactionInfo.isDefined,
        s"Invalid DV transformation: RemapDeletedRows without compaction info: ${this}")
      val compactionOffset = compactionInfo.get.rowOffsetInTarget
      val addedDV = DeletionVectorTransformer.loadDeletionVector(
        dvStore, tablePath, addedFile.map(_.deletionVector), metrics)
      // This implies that the removed DV is related to the added DV
      // which are part of the compaction.
      val removedDV = DeletionVectorTransformer.loadDeletionVector(
        dvStore, tablePath, getRemovedFileDeletionVector, metrics)

      metrics.trackUpdateTime {
        var numPurgedRows = 0
        addedDV.forEach { rowIdx =>
          // A row may be marked as deleted in `addedDV` but the actual row data might have been
          // purged during OPTIMIZE. We use the `removedDV` to filter out such rows.
          if (removedDV.contains(rowIdx)) {
            numPurgedRows += 1
          } else {
            // Each purged row met earlier in the iteration moves later rows down by one. Example:
            // offset 100, addedDV {3, 5, 8}, removedDV holding 5: row 3 maps to 103, row 5 is
            // skipped, row 8 maps to 100 + 8 - 1 = 107.
            val targetRowIdx = rowIdx + compactionOffset - numPurgedRows
            targetDV.add(targetRowIdx)
          }
        }
      }
    }
  }
}

private[tahoe] case class DeletionVectorTransformationData(
    targetFile: AddFile,
    dvTransformations: Seq[DeletionVectorTransformation])
  extends Sizing
{
  // A target with no transformations is rejected when this object is built.
  require(dvTransformations.nonEmpty)

  override def size: Int = {
    /** Return the estimated serialized size of the DV, or 0 if there is none. */
    def getDvSize(dvDescriptor: DeletionVectorDescriptor): Int =
      // Files without a DV carry a null descriptor, which counts as 0 bytes.
      Option(dvDescriptor).map(_.estimatedSerializedSize).getOrElse(0)

    getDvSize(targetFile.deletionVector) +
      dvTransformations.map { transformation =>
        if (transformation.addedFile.isEmpty) {
          // With no added file, the removed file's DV still counts toward the estimate.
          getDvSize(transformation.removedFile.deletionVector)
        } else {
          // A DV update adds only the growth over the removed DV, so one transformation's term can
          // be negative.
          getDvSize(transformation.addedFile.get.deletionVector) -
            getDvSize(transformation.removedFile.deletionVector)
        }
      }.sum
  }
}

/**
 * Class that stores the mutable metrics of the execution. This class can be updated inside
 * [[DeletionVectorTransformer]] and [[DeletionVectorTransformation]].
 */
private class DeletionVectorTransformationMutableMetrics {
  var numDeletionVectorsRead: Long = 0
  var numDeletionVectorRowsRead: Long = 0
  var numDeletionVectorsBytesRead: Long = 0

  private var timeToReadDeletionVectorsMs: Long = 0
  private var timeToUpdateDeletionVectorsMs: Long = 0
  private var timeToWriteDeletionVectorsMs: Long = 0

  /**
   * Helper functions that measures the execution time of `thunk` using `System.nanoTime`
   * and updates the corresponding metrics timer in milliseconds.
   */
  def trackTime[T](updateMetricFn: Long => Unit)(thunk: => T): T = {
    val startTimeNs = System.nanoTime
    val r = thunk
    // toMillis truncates, so calls shorter than one millisecond add 0 and summed timers can come
    // out below the real time.
    val timeSpentMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime - startTimeNs)
    updateMetricFn(timeSpentMs)
    r
  }

  def trackReadTime[T](thunk: => T): T =
    trackTime(ms => timeToReadDeletionVectorsMs += ms) { thunk }
  def trackUpdateTime[T](thunk: => T): T =
    trackTime(ms => timeToUpdateDeletionVectorsMs += ms) { thunk }
  def trackWriteTime[T](thunk: => T): T =
    trackTime(ms => timeToWriteDeletionVectorsMs += ms) { thunk }

  def toImmutableMetrics: DeletionVectorTransformationMetrics =
    DeletionVectorTransformationMetrics(
      numDeletionVectorsRead,
      numDeletionVectorRowsRead,
      numDeletionVectorsBytesRead,
      timeToReadDeletionVectorsMs,
      timeToUpdateDeletionVectorsMs,
      timeToWriteDeletionVectorsMs)

   // Adds another run's totals to these counters, including the private timers.
   def merge(that: DeletionVectorTransformationMetrics): Unit = {
     numDeletionVectorsRead += that.numDeletionVectorsRead
     numDeletionVectorRowsRead += that.numDeletionVectorRowsRead
     numDeletionVectorsBytesRead += that.numDeletionVectorsBytesRead

     timeToReadDeletionVectorsMs += that.timeToReadDeletionVectorsMs
     timeToUpdateDeletionVectorsMs += that.timeToUpdateDeletionVectorsMs
     timeToWriteDeletionVectorsMs += that.timeToWriteDeletionVectorsMs
   }
}

/** Immutable instance of [[DeletionVectorTransformationMutableMetrics]]. */
private[tahoe] case class DeletionVectorTransformationMetrics(
    numDeletionVectorsRead: Long,
    numDeletionVectorRowsRead: Long,
    numDeletionVectorsBytesRead: Long,
    timeToReadDeletionVectorsMs: Long,
    timeToUpdateDeletionVectorsMs: Long,
    timeToWriteDeletionVectorsMs: Long)

private[tahoe] case class DeletionVectorTransformationResult(
    targetFile: AddFile,
    deletionVector: Option[DeletionVectorDescriptor],
    metrics: DeletionVectorTransformationMetrics)

/**
 * Container class that encodes the actions for a single file as they occurred
 * in the winning commit for conflict resolution.
 */
private case class PathActions(
    removedFile: RemoveFile,
    addedFile: Option[AddFile],
    compactedIntoFile: Option[AddFile] = None,
    compactionInfo: Option[CompactionInfo] = None)

/**
 * Encodes a DeletionVector transformation that occurred during conflict resolution.
 */
private[tahoe] case class DvTransformationsInfo(
    winningCommitId: Long,
    numFilesWithConflict: Long,
    dvTransformationMetrics: DeletionVectorTransformationMetrics,
    deletionVectorMetrics: RowIndexSetCommandHelper.DMLMutableDeletionVectorMetrics)

private[tahoe] object DvTransformationsInfo {
  /**
   * Starts a conflict record with zero files and all-zero metrics for the given winning commit.
   */
  def empty(winningCommitId: Long): DvTransformationsInfo = {
    DvTransformationsInfo(
      winningCommitId = winningCommitId,
      numFilesWithConflict = 0L,
      dvTransformationMetrics = new DeletionVectorTransformationMutableMetrics()
        .toImmutableMetrics,
      deletionVectorMetrics = new RowIndexSetCommandHelper.DMLMutableDeletionVectorMetrics())
  }
}

/** Encodes an attempted commit with all DeletionVector conflict resolution attempts captured. */
private[tahoe] case class DvTransformationStats(
    currentCommitId: Long,
    dvTransformations: Seq[DvTransformationsInfo])

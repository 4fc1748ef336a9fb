package org.apache.spark.sql.execution.streaming

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf.STREAMING_ALLOW_ROLLBACK_MULTIPLE_BATCHES

import org.apache.spark.sql.RuntimeConfig
import org.apache.spark.sql.SparkSession

/**
 * Provides support for rolling back multiple batches of a streaming query, by reconstructing
 * the batches to be rolled back to, and executing them in the right order.
 */
trait MultiBatchRollbackSupport extends org.apache.spark.internal.Logging {

  protected def populateStartOffsets(sparkSessionToRunBatches: SparkSession): Unit

  protected def constructNextBatch(noDataBatchesEnabled: Boolean): Boolean

  protected def setStateForMicroBatchExecution(
    microBatchOffsetInfo: MicroBatchInfo, conf: Option[RuntimeConfig]): Unit

  protected val offsetLog: OffsetSeqLog

  /**
   * Tracks the list of batches that need to be rolled back before rerunning them in the right
   * order.
   */
  private val restartRollbackMicroBatchQueue: mutable.Queue[MicroBatchInfo] = mutable.Queue()

  /**
   * True if currently running a batch that was queued for rollback.
   */
  private var runningRollbackMicroBatch: Boolean = false

  protected def isRunningRollbackMicroBatch(): Boolean = runningRollbackMicroBatch

  /**
   * A variant of populateStartOffsets that checks first whether multiple batches need to be
   * rolled back. If so, it will take care of setting up the state to rerun those batches in the
   * right order.
   */
  protected def populateStartOffsetsWithRollbackHandling(
      sparkSessionToRunBatches: SparkSession,
      lastStartedBatch: Option[(Long, OffsetSeq)],
      lastCommittedBatch: Option[(Long, CommitMetadata)]): Unit = {
    logInfo("Query start: last started microbatch offset info = " +
      s"$lastStartedBatch, last successfully finished microbatch offset info = " +
      s"$lastCommittedBatch")

    val allowMultipleBatchRollback = sparkSessionToRunBatches.sessionState.conf
      .getConf(STREAMING_ALLOW_ROLLBACK_MULTIPLE_BATCHES)

    // Check if we should rollback multiple batches. If so, queue up the batches for rollback.
    if (allowMultipleBatchRollback && lastStartedBatch.isDefined) {
      val latestOffsetBatchId = lastStartedBatch.get._1
      // With no commit at all, -1 makes every batch from 0 upward eligible for rollback.
      val latestCommittedBatchId = lastCommittedBatch.map(_._1).getOrElse(-1L)

      // Rollback is queued only when two or more started batches lack a commit. With committed 4
      // and latest 7, batches 5, 6 and 7 are queued. With committed 6 and latest 7, the normal
      // path reruns the single batch.
      if (latestCommittedBatchId < latestOffsetBatchId - 1) {
        val rollbackBatches = getBatchesStartedAfter(latestCommittedBatchId)
        for (batchInfo <- rollbackBatches) {
          logInfo(s"Populating restart rollback queue with $batchInfo")
          restartRollbackMicroBatchQueue.enqueue(batchInfo)
        }

        // Set the state so that the first batch is retried.
        if (restartRollbackMicroBatchQueue.nonEmpty) {
          runningRollbackMicroBatch = true
          val nextMicroBatchInfo = restartRollbackMicroBatchQueue.dequeue
          setStateForMicroBatchExecution(
            nextMicroBatchInfo, Some(sparkSessionToRunBatches.conf))
          // Returning here skips populateStartOffsets, so the queued state is not overwritten.
          return
        }
      }
    }

    // If we reach here, then we didn't need to rollback multiple batches. We can proceed with
    // normal setup of start offsets.
    runningRollbackMicroBatch = false
    populateStartOffsets(sparkSessionToRunBatches)
  }

  protected def constructNextBatchWithRollbackHandling(
      noDataBatchesEnabled: Boolean): Boolean = {
    // Queued batches are drained one per call in ascending id order. Normal construction resumes
    // only once the queue is empty.
    if (restartRollbackMicroBatchQueue.nonEmpty) {
      // If we have queued batches to rollback, then we retry construction of the next one.
      runningRollbackMicroBatch = true
      val nextMicroBatchInfo = restartRollbackMicroBatchQueue.dequeue
      // Only the first rolled-back batch gets the session conf. Later ones pass None.
      setStateForMicroBatchExecution(nextMicroBatchInfo, conf = None)
      logInfo(s"Constructed rolled back batch $nextMicroBatchInfo for execution")
      true
    } else {
      // Otherwise, we call the vanilla batch construction routine.
      runningRollbackMicroBatch = false
      constructNextBatch(noDataBatchesEnabled)
    }
  }

  /** Get list of batches to be rolled back after the given threshold batch id. */
  private def getBatchesStartedAfter(thresholdBatchID: Long): Seq[MicroBatchInfo] = {
    // The range ends at the offset log's latest id, not lastStartedBatch. This throws if the log
    // is empty.
    val (latestBatchId, _) = offsetLog.getLatest().get
    var batchesStartedAfter: mutable.Seq[MicroBatchInfo] = mutable.Seq()
    for (batchId <- thresholdBatchID + 1 to latestBatchId) {
      // The start offset is the previous batch's end offset, so it is None for batch 0. A missing
      // id inside the range throws on .get.
      batchesStartedAfter :+= MicroBatchInfo(
        batchId, offsetLog.get(batchId - 1), offsetLog.get(batchId).get)
    }
    batchesStartedAfter.toSeq
  }
}

/**
 * Contains start and end offsets of a batch to be re-run during rollback.
 */
case class MicroBatchInfo(
   batchId: Long,
   startOffsetSeq: Option[OffsetSeq],
   endOffsetSeq: OffsetSeq)

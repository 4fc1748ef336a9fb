package org.apache.spark.debugger

import scala.collection.mutable
import scala.util.control.NonFatal

import org.apache.spark.debugger.config._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.streaming.StreamingQueryProgress

/** A helper class to monitor streaming query progress and detect issues. */
class StreamingQueryHealthMonitor(spark: SparkSession) extends Logging {

  private val streamingProgressRetention = spark.sessionState.conf.streamingProgressRetention
  private val recentBatches = new mutable.ArrayBuffer[StreamingQueryProgress]
  private val minBatchDuration =
    spark.sparkContext.conf.get(STREAMING_QUERY_DEGRADATION_DETECTION_MIN_BATCH_DURATION)
  private val minConsecutiveBatches =
    spark.sparkContext.conf.get(STREAMING_QUERY_DEGRADATION_DETECTION_MIN_CONSECUTIVE_BATCHES)
  private val durationDiffThreshold =
    spark.sparkContext.conf.get(STREAMING_QUERY_DEGRADATION_DETECTION_DURATION_DIFF_THRESHOLD)

  // Only logged here, once per monitor; detectPerfDegradation still runs and returns None on every
  // call while this holds.
  if (streamingProgressRetention < minConsecutiveBatches) {
    logInfo("Disabling performance degradation detection because " +
      s"'streamingProgressRetention'($streamingProgressRetention) is less than " +
      s"'minConsecutiveBatches'($minConsecutiveBatches)")
  }

  private val unboundedStateSizePerPartitionThreshold =
    spark.sparkContext.conf.get(STREAMING_QUERY_UNBOUNDED_STATE_SIZE_PER_PARTITION_THRESHOLD)

  private var hasReportedUnboundedStateOperators = false

  /**
   * Report the streaming query progress update and detect query issues.
   */
  def reportProgress(progress: StreamingQueryProgress): Unit = {
    // A failure in either detector is only logged, never thrown to the caller. If the first
    // detector throws, the second is skipped for this progress.
    try {
      detectPerfDegradation(progress).foreach(x => DLTDebugger.report(x))
      detectUnboundedStateOperators(progress).foreach(x => DLTDebugger.report(x))
    } catch {
      case NonFatal(e) =>
        logWarning("Failed to check the streaming query health", e)
    }
  }

  /**
   * Detect the continuous performance degradation of a streaming query. We will check
   * the recent `minConsecutiveBatches` batches and find out the following pattern:
   *
   * - The duration of any batch is not less than `minBatchDuration`. If a batch is so small, it
   *   is usually unimportant. Spending time investigating the performance issue of this batch is
   *   not worthwhile.
   * - The duration difference between any two consecutive batches is not less than
   *   `durationDiffThreshold`.
   *
   * This feature is disabled when `streamingProgressRetention` is less than
   * `minConsecutiveBatches`.
   */
  private[debugger] def detectPerfDegradation(
      progress: StreamingQueryProgress): Option[StreamingQueryDegradation] = {
    if (streamingProgressRetention < minConsecutiveBatches) {
      return None
    }
    val batchId = progress.batchId
    val batchDuration = progress.batchDuration
    // A batch below minBatchDuration breaks any streak, so a run of bad batches must be unbroken
    // by small ones.
    if (batchDuration < minBatchDuration) {
      // This batch is too small, forget about it
      recentBatches.clear()
      return None
    }
    recentBatches.lastOption match {
      case Some(prevBatch) =>
        // Compared only with the last batch kept in the streak. Example with threshold 100: 1000,
        // 1150, 1300 ms are all bad. After 1000, a batch of 1050 is good and starts a new streak.
        if (batchDuration - prevBatch.batchDuration >= durationDiffThreshold) {
          // This is a bad batch, add it to `recentBatches`
          recentBatches += progress
        } else {
          // This is a good batch, clear `recentBatches` and start a new streak from it
          recentBatches.clear()
          recentBatches += progress
        }
      // The first batch after a clear starts a streak without any check. Reporting therefore needs
      // only minConsecutiveBatches - 1 increases.
      case None =>
        recentBatches += progress
    }
    // Clearing on report keeps recentBatches no larger than minConsecutiveBatches.
    if (recentBatches.size >= minConsecutiveBatches) {
      // We have found `minConsecutiveBatches` consecutive bad batches, report it
      val detected = StreamingQueryDegradation(recentBatches.toArray.toSeq)
      // Clear the found bad batches. We don't need to check if this batch will continue the
      // performance degradation because this batch is too close to the reported bad batches.
      recentBatches.clear()
      return Some(detected)
    }
    None
  }

  /**
   * Detect whether a stateful operator's state size is too large. To detect this, we will
   * collect the state size observed until now for all possible operators, and see details
   * about 1) the total state size per stateful operator, and 2) the average state size per
   * stateful operator per shuffle partition. If a stateful operator's average state size per
   * shuffle partition passes a certain threshold, we will report it.
   *
   * This feature is disabled when a streaming query has watermark configured, as watermark is
   * a way to deal with unbounded state, and after unbounded state operators have been reported.
   */
  private[debugger] def detectUnboundedStateOperators(
      progress: StreamingQueryProgress): Option[StreamingQueryUnboundedStateOperators] = {
    // After the first report this never fires again for this monitor. Any query with a "watermark"
    // event time is skipped.
    if (!hasReportedUnboundedStateOperators && !progress.eventTime.containsKey("watermark")) {
      StreamingQueryUnboundedStateOperators
        .findUnboundedStateOperators(progress, unboundedStateSizePerPartitionThreshold)
        .map { _ =>
          // Set only when operators were found, so every batch is checked until the first finding.
          hasReportedUnboundedStateOperators = true
          StreamingQueryUnboundedStateOperators(progress, unboundedStateSizePerPartitionThreshold)
        }
    } else {
      None
    }
  }
}

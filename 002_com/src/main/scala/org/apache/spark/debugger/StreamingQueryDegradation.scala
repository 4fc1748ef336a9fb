/*
 * Builds the warning for a streaming query that has slowed down by comparing the batch duration of
 * the oldest and the newest progress report in a window of at least two. Equality and hashing both
 * go by each report's JSON, so symptoms built from the same reports compare equal.
 */
package org.apache.spark.debugger

import org.apache.spark.sql.streaming.StreamingQueryProgress
import org.apache.spark.ui.UIUtils

case class StreamingQueryDegradation(recentBatches: Seq[StreamingQueryProgress]) extends Symptom {
  // Fewer than two reports throws IllegalArgumentException here, at construction.
  require(recentBatches.size >= 2, s"size of 'recentBatches' < 2: ${recentBatches.size}")

  override def getMessage(componentString: String): String = {
    val latestBatch = recentBatches.last
    val oldestBatch = recentBatches.head

    // A null query name becomes an empty prefix, leaving only the ids.
    val prettyIdString = Option(latestBatch.name).map(_ + " ").getOrElse("") +
      s"[id = ${latestBatch.id}, runId = ${latestBatch.runId}]"

    s"Streaming Query $prettyIdString became significantly slower. " +
      s"Batch ${oldestBatch.batchId} took " +
      s"${UIUtils.formatDurationVerbose(oldestBatch.batchDuration).trim} " +
      s"but batch ${latestBatch.batchId} " +
      s"took ${UIUtils.formatDurationVerbose(latestBatch.batchDuration).trim}."
  }

  /**
   * Hashes the same JSON strings that equals compares, keeping equal symptoms in one hash bucket.
   */
  override def hashCode(): Int = java.util.Arrays.hashCode(recentBatches.map(_.json).toArray[AnyRef])

  override def equals(obj: Any): Boolean = obj match {
    case StreamingQueryDegradation(otherRecentBatches) =>
      // Order matters: the same reports in another order are not equal.
      recentBatches.map(_.json) == otherRecentBatches.map(_.json)
    case _ =>
      false
  }
}

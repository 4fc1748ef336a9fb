/*
 * Declares the debugger's settings as Spark config entries with defaults: a flag that turns on
 * metric tracking, and the thresholds of the streaming query health checks for slowing batches and
 * for stateful operators without a watermark.
 */
package org.apache.spark.debugger

import java.util.concurrent.TimeUnit

import org.apache.spark.internal.config.ConfigBuilder

/** Settings of the debugger and of its streaming query health checks. */
package object config {

  /**
   * Off by default, so the debugger tracks no operation metrics unless this is set.
   */
  val DEBUGGER_ENABLED =
    ConfigBuilder("spark.databricks.debugger.enabled")
      .doc("Whether the debugger tracks the metrics of the operations it runs.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Read as milliseconds, so the default string "10s" is 10000 ms, and a plain number is taken as
   * milliseconds.
   */
  val STREAMING_QUERY_DEGRADATION_DETECTION_MIN_BATCH_DURATION =
    ConfigBuilder("spark.databricks.debugger.streamingQueryDegradation.minBatchDuration")
      .doc("Batches shorter than this are not checked for a slowdown.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("10s")

  /**
   * With the default of 3, two slower batches in a row are not yet reported.
   */
  val STREAMING_QUERY_DEGRADATION_DETECTION_MIN_CONSECUTIVE_BATCHES =
    ConfigBuilder("spark.databricks.debugger.streamingQueryDegradation.minConsecutiveBatches")
      .doc("The number of consecutive slower batches that is reported as a slowdown.")
      .intConf
      .createWithDefault(3)

  /**
   * Also milliseconds: with the default, a 25s batch after a 14s batch counts as slower, but one
   * after a 16s batch does not.
   */
  val STREAMING_QUERY_DEGRADATION_DETECTION_DURATION_DIFF_THRESHOLD =
    ConfigBuilder("spark.databricks.debugger.streamingQueryDegradation.durationDiffThreshold")
      .doc("How much longer than the one before a batch must take to count as slower.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("10s")

  /**
   * A long count of state rows, one million by default.
   */
  val STREAMING_QUERY_UNBOUNDED_STATE_SIZE_PER_PARTITION_THRESHOLD =
    ConfigBuilder(
      "spark.databricks.debugger.streamingQueryUnboundedState.sizePerPartitionThreshold")
      .doc("State rows per shuffle partition from which a stateful operator without a " +
        "watermark is reported.")
      .longConf
      .createWithDefault(1000000L)
}

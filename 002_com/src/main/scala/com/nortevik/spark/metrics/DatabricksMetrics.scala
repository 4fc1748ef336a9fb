package com.nortevik.spark.metrics

import com.codahale.metrics.{Counter, MetricRegistry}

/**
 * Counters of the runtime kept for the whole JVM, in one registry.
 */
object DatabricksMetrics {

  val metricRegistry: MetricRegistry = new MetricRegistry

  /** Start markers of directory commits whose timestamp was refreshed. */
  val METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_COUNT: Counter =
    metricRegistry.counter("directoryCommit.markerTimestampRefreshCount")

  /** Passes of the start-marker refresher that failed. */
  val METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS: Counter =
    metricRegistry.counter("directoryCommit.markerTimestampRefreshErrors")
}

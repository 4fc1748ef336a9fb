// Stand-in for the private Spark fork, which added sampled file-system read time and bytes to
// InputMetrics. Stock Spark 3.4 does not sample reads, so both read as 0 here; callers import
// `org.apache.spark.executor.InputMetricsEdge._`.
package org.apache.spark.executor

object InputMetricsEdge {
  implicit class InputMetricsEdgeOps(metrics: InputMetrics) {
    /** Time spent in sampled file-system reads, in nanoseconds. */
    def sampledTimeReadNano: Long = 0L

    /** Bytes read by sampled file-system reads. */
    def sampledBytesRead: Long = 0L
  }
}

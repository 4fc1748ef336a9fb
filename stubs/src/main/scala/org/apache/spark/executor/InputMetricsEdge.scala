// Stand-in for the private Spark fork, which added sampled file-system read time and bytes, and the
// keys of the file splits read from the disk cache, to InputMetrics. Stock Spark 3.4 does not
// sample reads or record cached splits, so they read as 0 and empty here; callers import
// `org.apache.spark.executor.InputMetricsEdge._`.
package org.apache.spark.executor

object InputMetricsEdge {
  implicit class InputMetricsEdgeOps(metrics: InputMetrics) {
    /** Time spent in sampled file-system reads, in nanoseconds. */
    def sampledTimeReadNano: Long = 0L

    /** Bytes read by sampled file-system reads. */
    def sampledBytesRead: Long = 0L

    /** Keys (`CachingUtils.getFileSplitKey`) of the file splits the task read from the cache. */
    def cachedFileSplits: Seq[Long] = Nil
  }
}

// Stand-in for the private Spark fork's additions to TaskMetrics: the disk-cache sizes a task
// reports (Parquet cache disk usage and metadata size, deletion-vector memory and disk cache
// sizes), and `accumulators()`, which stock Spark 3.4 keeps private[spark]. Stock TaskMetrics has
// no fields for the sizes: they are read from the task's accumulators of the same names (0 when
// the task has none). Callers import `org.apache.spark.executor.TaskMetricsEdge._`.
package org.apache.spark.executor

import org.apache.spark.util.AccumulatorV2

object TaskMetricsEdge {

  val PARQUET_CACHE_DISK_USAGE = "parquetCacheDiskUsage"
  val PARQUET_CACHE_METADATA_SIZE = "parquetCacheMetadataSize"
  val DV_MEM_CACHE_SIZE = "dvMemCacheSize"
  val DV_DISK_CACHE_SIZE = "dvDiskCacheSize"

  implicit class TaskMetricsEdgeOps(metrics: TaskMetrics) {
    def accumulators(): Seq[AccumulatorV2[_, _]] = metrics.accumulators()

    def parquetCacheDiskUsage: Long = sizeOf(PARQUET_CACHE_DISK_USAGE)

    def parquetCacheMetadataSize: Long = sizeOf(PARQUET_CACHE_METADATA_SIZE)

    def dvMemCacheSize: Long = sizeOf(DV_MEM_CACHE_SIZE)

    def dvDiskCacheSize: Long = sizeOf(DV_DISK_CACHE_SIZE)

    private def sizeOf(name: String): Long = metrics.accumulators()
      .find(a => a.isRegistered && a.name.contains(name))
      .map(_.value)
      .collect { case v: Long => v; case v: java.lang.Long => v.longValue() }
      .getOrElse(0L)
  }
}

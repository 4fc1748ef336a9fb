// Stand-in for the private Spark fork, which added to TaskMetrics the disk cache metrics of a task
// and the sizes of the executor's Parquet and deletion vector caches seen by the task. Here each
// TaskMetrics gets its own holder of them on first use, kept as long as the TaskMetrics is (on the
// executor: stock TaskMetrics do not carry them to the driver). Scala callers import
// `org.apache.spark.executor.TaskMetricsEdge._`; Java callers call the static setters.
package org.apache.spark.executor

import java.util.{Collections, WeakHashMap}

import com.nortevik.spark.metrics.DiskCacheMetrics

object TaskMetricsEdge {

  private class EdgeValues {
    val diskCacheMetrics = new DiskCacheMetrics.TaskMetrics
    @volatile var parquetCacheDiskUsage = 0L
    @volatile var parquetCacheMetadataSize = 0L
    @volatile var dvMemCacheSize = 0L
    @volatile var dvDiskCacheSize = 0L
  }

  private val valuesOfTasks = Collections.synchronizedMap(new WeakHashMap[TaskMetrics, EdgeValues]())

  private def values(metrics: TaskMetrics): EdgeValues =
    valuesOfTasks.computeIfAbsent(metrics, _ => new EdgeValues)

  implicit class TaskMetricsEdgeOps(metrics: TaskMetrics) {
    /** The disk cache events of the task, by the kind of object read. */
    def diskCacheMetrics: DiskCacheMetrics.TaskMetrics = values(metrics).diskCacheMetrics

    def parquetCacheDiskUsage: Long = values(metrics).parquetCacheDiskUsage

    def parquetCacheMetadataSize: Long = values(metrics).parquetCacheMetadataSize

    def dvMemCacheSize: Long = values(metrics).dvMemCacheSize

    def dvDiskCacheSize: Long = values(metrics).dvDiskCacheSize
  }

  def setParquetCacheDiskUsage(metrics: TaskMetrics, v: Long): Unit =
    values(metrics).parquetCacheDiskUsage = v

  def setParquetCacheMetadataSize(metrics: TaskMetrics, v: Long): Unit =
    values(metrics).parquetCacheMetadataSize = v

  def setDVMemCacheSize(metrics: TaskMetrics, v: Long): Unit = values(metrics).dvMemCacheSize = v

  def setDVDiskCacheSize(metrics: TaskMetrics, v: Long): Unit = values(metrics).dvDiskCacheSize = v
}

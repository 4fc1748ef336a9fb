// Stand-in for the private Spark fork, which added to TaskMetrics the disk cache metrics of a task
// and the sizes of the executor's Parquet and deletion vector caches seen by the task, and made
// `accumulators()` public (stock Spark 3.4 keeps it private[spark]). Here each TaskMetrics gets its
// own holder of them on first use, kept as long as the TaskMetrics is. Stock TaskMetrics do not
// carry the holder to the driver: there a size is read from the task's accumulator of the same
// name (0 when the task has none). Scala callers import `org.apache.spark.executor.TaskMetricsEdge._`;
// Java callers call the static setters. The fork's cloud storage request counters of a task
// (`cloudStorageMetrics`) are kept the same way.
package org.apache.spark.executor

import java.util.{Collections, WeakHashMap}

import com.nortevik.spark.metrics.{CloudStorageMetrics, DiskCacheMetrics}

import org.apache.spark.util.AccumulatorV2

object TaskMetricsEdge {

  val PARQUET_CACHE_DISK_USAGE = "parquetCacheDiskUsage"
  val PARQUET_CACHE_METADATA_SIZE = "parquetCacheMetadataSize"
  val DV_MEM_CACHE_SIZE = "dvMemCacheSize"
  val DV_DISK_CACHE_SIZE = "dvDiskCacheSize"

  private class EdgeValues {
    val diskCacheMetrics = new DiskCacheMetrics.TaskMetrics
    val sizes = new java.util.concurrent.ConcurrentHashMap[String, java.lang.Long]()
  }

  private val valuesOfTasks = Collections.synchronizedMap(new WeakHashMap[TaskMetrics, EdgeValues]())

  private def values(metrics: TaskMetrics): EdgeValues =
    valuesOfTasks.computeIfAbsent(metrics, _ => new EdgeValues)

  implicit class TaskMetricsEdgeOps(metrics: TaskMetrics) {
    def accumulators(): Seq[AccumulatorV2[_, _]] = metrics.accumulators()

    /** The disk cache events of the task, by the kind of object read. */
    def diskCacheMetrics: DiskCacheMetrics.TaskMetrics = values(metrics).diskCacheMetrics

    def parquetCacheDiskUsage: Long = sizeOf(PARQUET_CACHE_DISK_USAGE)

    def parquetCacheMetadataSize: Long = sizeOf(PARQUET_CACHE_METADATA_SIZE)

    def dvMemCacheSize: Long = sizeOf(DV_MEM_CACHE_SIZE)

    def dvDiskCacheSize: Long = sizeOf(DV_DISK_CACHE_SIZE)

    private def sizeOf(name: String): Long = Option(valuesOfTasks.get(metrics))
      .flatMap(v => Option(v.sizes.get(name)))
      .map(_.longValue())
      .getOrElse(metrics.accumulators()
        .find(a => a.isRegistered && a.name.contains(name))
        .map(_.value)
        .collect { case v: Long => v; case v: java.lang.Long => v.longValue() }
        .getOrElse(0L))
  }

  private def set(metrics: TaskMetrics, name: String, v: Long): Unit =
    values(metrics).sizes.put(name, v)

  def setParquetCacheDiskUsage(metrics: TaskMetrics, v: Long): Unit =
    set(metrics, PARQUET_CACHE_DISK_USAGE, v)

  def setParquetCacheMetadataSize(metrics: TaskMetrics, v: Long): Unit =
    set(metrics, PARQUET_CACHE_METADATA_SIZE, v)

  def setDVMemCacheSize(metrics: TaskMetrics, v: Long): Unit = set(metrics, DV_MEM_CACHE_SIZE, v)

  def setDVDiskCacheSize(metrics: TaskMetrics, v: Long): Unit = set(metrics, DV_DISK_CACHE_SIZE, v)

  /** The cloud storage request counters of each task, kept as long as its TaskMetrics is. */
  private val cloudStorageMetricsOfTasks =
    Collections.synchronizedMap(new WeakHashMap[TaskMetrics, CloudStorageMetrics]())

  implicit class TaskMetricsCloudStorageOps(metrics: TaskMetrics) {
    /** The requests that the task made to cloud storage. */
    def cloudStorageMetrics: CloudStorageMetrics =
      cloudStorageMetricsOfTasks.computeIfAbsent(metrics, _ => new CloudStorageMetrics)
  }
}

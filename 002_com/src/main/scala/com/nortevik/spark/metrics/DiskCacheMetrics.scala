package com.nortevik.spark.metrics

import java.util.concurrent.atomic.AtomicLong

import scala.collection.concurrent.TrieMap

/**
 * Disk cache events of a task (see `DiskCache.TaskObserver`), summed by the type of the object
 * read (key type) and the kind of event: how many there were, their bytes and their time.
 */
object DiskCacheMetrics {

  /** The name of the SQL metric that shows the metric `name` of key type `keyType`. */
  def getName(keyType: Byte, name: String): String = s"diskCache_${keyType}_$name"

  class TaskMetrics {
    /** key type -> metric name -> value. */
    val metrics: TrieMap[Byte, TrieMap[String, AtomicLong]] = TrieMap.empty

    private def metric(keyType: Byte, name: String): AtomicLong =
      metrics.getOrElseUpdate(keyType, TrieMap.empty).getOrElseUpdate(name, new AtomicLong)

    def observe(keyType: Byte, eventType: Byte, startNs: Long, endNs: Long, numBytes: Long)
      : Unit = {
      metric(keyType, s"${eventType}_count").incrementAndGet()
      metric(keyType, s"${eventType}_bytes").addAndGet(numBytes)
      metric(keyType, s"${eventType}_timeNs").addAndGet(endNs - startNs)
    }
  }
}

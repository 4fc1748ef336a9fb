/*
 * Keeps one process-wide Guava cache, built lazily, that maps a (Snapshot, Boolean) key to a
 * DataFrame paired with a weight chosen by the caller. Until getOrCreateCache has run, invalidate
 * and invalidateAll do nothing and size reports 0. Entries are capped by total weight taken from
 * the SQL conf and expire after 60 minutes without access. Evictions caused by size are recorded
 * as Delta events against the snapshot's log.
 */
package com.nortevik.sql.transaction.tahoe.stats

import java.util.concurrent.TimeUnit

import com.nortevik.sql.transaction.tahoe.Snapshot
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.google.common.cache.{Cache, CacheBuilder, RemovalCause, RemovalListener, RemovalNotification, Weigher}

import org.apache.spark.sql._
import org.apache.spark.sql.internal.SQLConf

object SmallTableCache extends DeltaLogging {

  /**
   * Each snapshot can hold two entries, one per Boolean value, which is why invalidate removes
   * both.
   */
  type DatasetRefCacheKey = (Snapshot, Boolean)
  type DatasetRefCache = Cache[DatasetRefCacheKey, DatasetRefCacheWithWeight]

  // Created lazily by getOrCreateCache
  private var cache: Option[DatasetRefCache] = None

  case class DatasetRefCacheWithWeight(dataset: DataFrame, weight: Int)

  /** Creates or gets the cache */
  def getOrCreateCache(conf: SQLConf): DatasetRefCache = synchronized {
    // Runs under the object's lock, so concurrent first calls build only one cache; a conf passed
    // to later calls is ignored.
    cache match {
      case Some(c) =>
        c
      case None =>
        val initalizedCache = createCache(conf)
        cache = Some(initalizedCache)
        initalizedCache
    }
  }

  // Invalidate all caches of a Snapshot table
  def invalidate(snapshot: Snapshot): Unit = {
    cache.foreach { c =>
      c.invalidate(snapshot -> true)
      c.invalidate(snapshot -> false)
    }
  }

  def invalidateAll(): Unit = {
    cache.foreach { c =>
      c.invalidateAll()
    }
  }

  /**
   * Counts entries, not their total weight.
   */
  def size(): Long = cache.map(_.size()).getOrElse(0)

  private def createCache(conf: SQLConf): DatasetRefCache = {
    val removalListener = new RemovalListener[DatasetRefCacheKey, DatasetRefCacheWithWeight] {
      override def onRemoval(
          removed: RemovalNotification[DatasetRefCacheKey, DatasetRefCacheWithWeight]): Unit = {
        // Only evictions for exceeding maximumWeight are recorded; expiry and explicit
        // invalidation are not.
        if (removed.getCause == RemovalCause.SIZE && removed.getKey != null) {
          recordDeltaEvent(
            removed.getKey._1.deltaLog,
            "delta.smallTableCache.sizeBasedEviction",
            data = Map("weight" -> removed.getValue.weight))
        }
      }
    }
    val weigher = new Weigher[DatasetRefCacheKey, DatasetRefCacheWithWeight] {
      override def weigh(
          key: DatasetRefCacheKey,
          value: DatasetRefCacheWithWeight): Int = value.weight
    }

    // Caps the sum of the entries' weight fields, as returned by the weigher.
    val cacheSize = conf.getConf(DeltaSQLConf.DELTA_SMALLTABLE_CACHE_SIZE)
    var builder = CacheBuilder.newBuilder()
      .weigher(weigher)
      .maximumWeight(cacheSize)
      .expireAfterAccess(60, TimeUnit.MINUTES)
      .removalListener(removalListener)
    val concurrencyLevelOpt = conf.getConf(DeltaSQLConf.DELTA_SMALLTABLE_CACHE_CONCURRENCY_LEVEL)
    // Left at Guava's default unless the conf sets a value.
    if (concurrencyLevelOpt.isDefined) {
      builder = builder.concurrencyLevel(concurrencyLevelOpt.get)
    }
    builder.build[DatasetRefCacheKey, DatasetRefCacheWithWeight]()
  }

  /** The log line saying why prefetched stats are not used: `reason`. */
  def getLogStringForNotUsingPrefetching(reason: String): String =
    // For example, the reason "schema mismatch" yields "Not using the prefetched checkpoint stats:
    // schema mismatch".
    s"Not using the prefetched checkpoint stats: $reason"

  /** Public, so that the checks of prefetched stats log through the cache. */
  override def logInfo(msg: => String): Unit = super.logInfo(msg)
}

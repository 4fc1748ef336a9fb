/*
 * Holds one process-wide memory cache, disk cache and optional maintenance executor, each built
 * lazily from the SparkEnv configuration on first access. Both caches receive the same
 * cacheExecutor, which is created when the first cache is built. The init methods set flags so
 * that invalidateAll and the size getters touch only caches that already exist and never force one
 * to be built.
 */
package com.nortevik.sql.transaction.tahoe.storage.dv

import com.nortevik.sql.io.caching.{CacheDiskManager, CachingUtils}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.{SparkConf, SparkEnv}

object GlobalDeletionVectorCaches {

  lazy val memCache: DeletionVectorMemCache =
    initMemCache(SparkEnv.get.conf)

  /**
   * Volatile, so a flag set while one thread builds the cache is seen by other threads calling
   * invalidateAll or the size getters.
   */
  @volatile private var memCacheInitialized = false

  lazy val diskCache: DeletionVectorDiskCache =
    initDiskCache(SparkEnv.get.conf)

  @volatile private var diskCacheInitialized = false

  lazy val cacheExecutor: Option[DVCacheExecutor] =
    initCacheExecutor(SparkEnv.get.conf)

  def invalidateAll(): Unit = {
    if (memCacheInitialized) {
      memCache.invalidateAll()
    }
    if (diskCacheInitialized) {
      diskCache.invalidateAll()
    }
  }

  def initMemCache(conf: SparkConf): DeletionVectorMemCache = {
    val maxSizePerCore =
      conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_MEMCACHE_MAX_SIZE_PER_CORE)
    // The limit scales with the number of cores. For example, 8 cores at 64 MB per core give a 512
    // MB memory cache.
    val maxSize = Runtime.getRuntime().availableProcessors() * maxSizePerCore
    val ttlSeconds = conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_MEMCACHE_TTL)
    // A TTL of zero or less means entries do not expire by time.
    val ttlSecondsOpt: Option[Long] = if (ttlSeconds > 0) Some(ttlSeconds) else None
    val concurrencyLevel =
      conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_CACHE_CONCURRENCY_LEVEL)
    memCacheInitialized = true

    new DeletionVectorMemCache(
      maxSize = maxSize,
      ttlSeconds = ttlSecondsOpt,
      concurrencyLevel = concurrencyLevel,
      executor = cacheExecutor
    )
  }

  def initDiskCache(conf: SparkConf): DeletionVectorDiskCache = {
    val maxSize = conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_DISKCACHE_MAX_SIZE)
    val ttlSeconds = conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_DISKCACHE_TTL)
    val ttlSecondsOpt: Option[Long] = if (ttlSeconds > 0) Some(ttlSeconds) else None
    val concurrencyLevel = conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_CACHE_CONCURRENCY_LEVEL)

    // Cache files go under "dv_cache" subdirectories that CachingUtils creates.
    val baseDirs = CachingUtils.createLocalSubdirs("dv_cache")
    val numLevels = conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_CACHE_NUM_SUBDIR_LEVELS)
    val diskMgr = new CacheDiskManager(baseDirs, numLevels)

    diskCacheInitialized = true
    new DeletionVectorDiskCache(
      diskMgr,
      maxSize,
      ttlSecondsOpt,
      concurrencyLevel,
      executor = cacheExecutor
    )
  }

  /** Executor that performs maintenance tasks for the memory and disk cache */
  def initCacheExecutor(conf: SparkConf): Option[DVCacheExecutor] = {
    val delaySeconds =
      conf.get(DeltaSQLConf.DELTA_DELETION_VECTORS_CACHE_MAINTENANCE_INTERVAL)
    // A maintenance interval of zero or less turns off the executor, so both caches get None.
    if (delaySeconds <= 0) return None
    Some(new DVCacheExecutor(delaySeconds))
  }

  /**
   * Returns 0 rather than forcing the lazy cache to be built.
   */
  def getMemCacheSize: Long = if (memCacheInitialized) memCache.getCacheSizeInBytes else 0
  def getDiskCacheSize: Long = if (diskCacheInitialized) diskCache.getCacheSizeInBytes else 0
}

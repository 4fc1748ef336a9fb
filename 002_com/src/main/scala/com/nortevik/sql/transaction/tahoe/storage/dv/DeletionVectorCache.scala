package com.nortevik.sql.transaction.tahoe.storage.dv

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import scala.util.control.NonFatal

import com.nortevik.sql.transaction.tahoe.fuzzer.AtomicBarrier
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorCache.{CacheKey, CacheValue}
import com.google.common.base.Ticker
import com.google.common.cache._
import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * A general Guava cache for use with the deletion vector store.
 * This cache is intended to be agnostic to the format of the underlying deletion vectors and
 * implements some general handling of cached data. Specific handling of the cached DVs
 * can be achieved by specifying the type parameter `T` and implementing abstract methods.
 *
 * @param maxSize         The maximum cache size in bytes.
 * @param ttlSeconds      The time-to-live of a cache entry in seconds. If no value is
 *                        specified, the cache does not expire entries based on age.
 * @param concurrencyLevel The maximum number of concurrent writers. If no value is specified,
 *                         the cache uses Guava's default value.
 * @param executor        An optional [[DVCacheExecutor]], used to schedule periodic maintenance to
 *                        evict expired entries.
 * @param ticker          Optional [[Ticker]] used for time-based eviction calculations.
 *                        This should usually be left unset to use the default Guava Ticker based
 *                        on the system clock. To facilitate testing, users may provide a different
 *                        [[Ticker]] to manipulate time in order to test time-based eviction.
 * @tparam T              The main type of cached data as it is stored in the cache.
 */
abstract class DeletionVectorCache[T](
    val maxSize: Long,
    val ttlSeconds: Option[Long],
    val concurrencyLevel: Option[Int] = None,
    val executor: Option[DVCacheExecutor] = None,
    val ticker: Option[Ticker] = None)
  extends Logging {
  // A TTL of zero or below is rejected; None turns age-based expiry off entirely.
  require(ttlSeconds.isEmpty || ttlSeconds.get > 0, "TTL must be empty or a positive number")

  // Short alias for this type to make it more convenient to specify.
  protected type CacheEntry = T
  protected type TypedCache = Cache[CacheKey, CacheEntry]

  /** Name of the cache. */
  protected[dv] val name: String
  protected[dv] val cacheSizeInBytes = new AtomicLong(0L)
  // Provided for convenient testing, production use cases should rely on the cache itself to limit
  // its size.
  def getCacheSizeInBytes: Long = cacheSizeInBytes.get
  /** Number of entries in the cache, provided for testing purposes. */
  def getNumEntries: Long = cache.size()

  /**
   *  Gets the weight in bytes from a [[CacheEntry]], used for enforcing the cache size.
   *  In the worst case, this method may deserialize the in-memory format of a cache entry to
   *  determine its size. In this case we should cache the result to avoid having to recompute the
   *  size later.
   */
  protected def getEntryWeight(entry: CacheEntry): Int

  /** Cleanup task to evict expired entries, if enabled. */
  protected[dv] var cleanupTask: Option[DVCacheMaintenanceTask[T]] = None
  /** Main cache instance, initialized from `createCache`. */
  protected[dv] val cache: TypedCache = createCache()

  /** Discard all cached entries. */
  def invalidateAll(): Unit = cache.invalidateAll()

  /**
   * Gets the result specified by the path from the cache or load the data from disk,
   * This will load and cache the full DV of a file the first time it is accessed,
   * and slice it according to `range` every time.
   *
   * Note, currently the DV range is not used on cache retrieval.
   */
  def getOrCreate(
      path: Path,
      range: Option[DeletionVectorRange],
      dvStore: DeletionVectorStoreEdge): DVReadResult = {
    // Only the loader sets this, so it stays None whenever the entry already existed, including
    // when another thread loaded it concurrently and this call waited for that result.
    var readResult: Option[DVReadResult] = None
    // Guava runs the loader only on a miss for this key. The key is the file path alone, so every
    // range within one file shares one cached entry.
    val cacheEntry = cache.get(path, () => {
      // Need to load the data from disk and put it in the cache.
      // Note, always load the entire file and cache it,
      // and slice the DV according to `range` every time.
      val wholeFileResult = loadFromStore(path, dvStore)
      // A range slices just this caller's result. For example, offset 4 and size 10 return bytes 4
      // until 14 of the file.
      readResult = range match {
        case Some(r) =>
          val dvBuffer = wholeFileResult.buffer.slice(r.offset, r.offset + r.size)
          // Only return the data specified by `range`.
          Some(wholeFileResult.copy(buffer = dvBuffer))
        case None =>
          // `range` is None, the whole file is requested.
          Some(wholeFileResult)
      }

      // The entry always holds the whole file buffer, not the slice, so later hits can serve any
      // range.
      createEntry(path, wholeFileResult.buffer)
    })
    log.debug(s"cacheLookup: Key=$path " +
      s"cacheHit=${readResult.isEmpty}")

    if (readResult.isEmpty) {
      // The readResult is unset in the get-defined case (i.e. if the loader function is not called)
      // to ensure we don't query the DV store.
      // This means we have a cache hit, and need to process the cache entry.
      loadFromCacheEntry(cacheEntry, range)
    } else {
      // We had a cache miss, and the DV was retrieved from the DV store upon creating the entry.
      // Here we return `readResult`, which is only set in the orElse case (i.e. if the loader
      // function is called), and is set to DV data we loaded from disk.
      cacheSizeInBytes.getAndAdd(getEntryWeight(cacheEntry))
      readResult.get
    }
  }

  /** Create a cache entry. */
  protected def createEntry(key: CacheKey, value: CacheValue): CacheEntry

  /** Create a cache entry and add to the cache directly, without loading from the DV store. */
  def createAndAddEntry(key: CacheKey, value: CacheValue): Unit = {
    log.debug(s"createAndAddEntry: Key=$key, Size=${value.size}")
    val cacheEntry = createEntry(key, value)
    // Replacing an existing key fires the removal listener for the old entry, which subtracts its
    // weight before the new weight is added below.
    cache.put(key, cacheEntry)
    cacheSizeInBytes.getAndAdd(getEntryWeight(cacheEntry))
  }

  /** Load and deserialize a [[DVReadResult]] from a cached [[CacheEntry]]. */
  protected def loadFromCacheEntry(
      entry: CacheEntry,
      range: Option[DeletionVectorRange]): DVReadResult

  /**
   * Loads [[DVReadResult]] from the underlying DV store.
   * This is called whenever we have a cache miss to load a DV from disk.
   */
  protected def loadFromStore(
      key: CacheKey,
      dvStore: DeletionVectorStoreEdge): DVReadResult = {

    log.debug(s"loadFromStore: Key=$key")
    dvStore.readFile(key)
  }

  /**
   * Called when a [[CacheEntry]] is removed from the cache.
   * Here implementations should perform any necessary cleanup of the evicted entry.
   */
  protected def removeEntryCallback(entry: CacheEntry): Unit = {}

  /** Set up the DV cache and the background maintenance task to evict expired entries. */
  protected def createCache(): TypedCache = {
    val cache =
      createCacheBuilder().build[CacheKey, CacheEntry]()
    // cleanupTask is declared above `cache`, so its None initializer has already run and this
    // assignment is kept. Reordering those fields would reset it to None.
    if (executor.isDefined && ttlSeconds.isDefined) {
      // Register periodic cache maintenance task to remove expired entries,
      // for caches where both an executor and a TTL have been set.
      cleanupTask = executor.map(_.scheduleCacheCleanupTask(this))
    }
    log.info(s"Successfully initialized DV $name: " +
      s"maxSize=$maxSize, " +
      s"TTL=${ttlSeconds.map(_ + "secs").getOrElse("<disabled>")}")
    cache
  }

  /** Create a Guava cache builder with the specified parameters. */
  protected def createCacheBuilder(): CacheBuilder[CacheKey, CacheEntry] = {
    // getEntryWeight is only called here on insertion, not while the cache is being built in the
    // constructor.
    val weigher = new Weigher[CacheKey, CacheEntry] {
      override def weigh(key: CacheKey, value: CacheEntry): Int = getEntryWeight(value)
    }
    // We need to set the type explicitly here for the lambda callback to compile correctly.
    val removalListener: RemovalListener[CacheKey, CacheEntry] = removed => {
      val cacheEntry = removed.getValue
      // Skip removal notifications that carry no value.
      if (cacheEntry != null) {
        // This undoes the additions made on a miss and in createAndAddEntry. getEntryWeight must
        // return the same value for an entry each time, or cacheSizeInBytes drifts.
        cacheSizeInBytes.getAndAdd(-getEntryWeight(cacheEntry))
        removeEntryCallback(cacheEntry)
      }
    }
    // The weigher returns bytes, so maximumWeight caps the total bytes. A single entry's weight is
    // limited to Int range. recordStats makes hit and miss counts available through cache.stats().
    var builder = CacheBuilder.newBuilder()
      .weigher(weigher)
      .maximumWeight(maxSize)
      .removalListener(removalListener)
      .recordStats()
    // Only set an expiry TTL if desired.
    if (ttlSeconds.isDefined) {
      // Expiry is measured from the last access, so an entry read more often than every ttlSeconds
      // never expires. Guava drops expired entries lazily, which is why a periodic cleanUp task is
      // scheduled.
      builder = builder.expireAfterAccess(ttlSeconds.get, TimeUnit.SECONDS)
      if (ticker.isDefined) {
        // For testing only - Set a different [[Ticker]] in order to manipulate time
        // and test time-based cache eviction without relying on physical sleeps.
        builder = builder.ticker(ticker.get)
      }
    }
    // Set concurrency level if specified, otherwise use Guava's default.
    if (concurrencyLevel.isDefined) {
      builder = builder.concurrencyLevel(concurrencyLevel.get)
    }
    builder.asInstanceOf[CacheBuilder[CacheKey, CacheEntry]]
  }

  /** Exposed for testing */
  protected[dv] def cleanUp(): Unit = cache.cleanUp()
}

object DeletionVectorCache {
  type CacheKey = Path
  type CacheValue = Array[Byte]
}

/**
 * A periodic maintenance task for a [[DeletionVectorCache]] to perform periodic cleanup of expired
 * entries.
 */
private[dv] class DVCacheMaintenanceTask[T](
    val cache: DeletionVectorCache[T]) extends Runnable with Logging {

  /** Optional barrier to block the maintenance task, used for testing. */
  private[dv] var testBarrier: Option[AtomicBarrier] = None

  /** For testing: set a barrier to block the next maintenance job and return it. */
  private[dv] def setTestBarrier(): AtomicBarrier = synchronized {
    testBarrier = Some(new AtomicBarrier)
    testBarrier.get
  }

  // For testing: Unblock any existing barrier and unset it.
  private[dv] def unblockTestBarrier(): Unit = synchronized {
    testBarrier.foreach(_.unblock())
    testBarrier = None
  }

  override def run(): Unit = {
    try {
      // Each run releases and clears any barrier set by setTestBarrier before cleanUp runs.
      unblockTestBarrier()
      cache.cleanUp()
    } catch {
      // An exception escaping run would stop all later scheduled runs of this task, so non-fatal
      // errors are logged and swallowed.
      case NonFatal(e) =>
        log.error(s"Error while cleaning up DV Cache: ${cache.getClass.getName}", e)
    }
  }
}

/**
 * A [[DeletionVectorCache]]-specific executor to schedule and execute periodic cache maintenance
 * tasks to clean up expired entries.
 *
 * @param delaySeconds The time in seconds between subsequent executions of the cleanup task.
 */
private[dv] class DVCacheExecutor(val delaySeconds: Long) extends Logging {
  require(delaySeconds > 0, "DV Cache maintenance interval must be a positive number.")
  /**
   * The thread is created on first use. It is a daemon and does not keep the JVM alive. All caches
   * sharing this executor run their cleanups one at a time.
   */
  private lazy val executor = ThreadUtils.newDaemonSingleThreadScheduledExecutor("dvCacheExecutor")

  /** Schedule a periodic cleanup task to run every `delaySeconds` seconds */
  def scheduleCacheCleanupTask[T](cache: DeletionVectorCache[T]): DVCacheMaintenanceTask[T] = {
    val task = new DVCacheMaintenanceTask(cache)
    // The first run starts delaySeconds after scheduling. Each later run starts delaySeconds after
    // the previous one finishes.
    executor.scheduleWithFixedDelay(
      task, delaySeconds, delaySeconds, TimeUnit.SECONDS)
    task
  }

  /**
   * This cancels every scheduled cleanup on this executor. No task can be scheduled afterwards.
   */
  def stop(): Unit = executor.shutdownNow()
}

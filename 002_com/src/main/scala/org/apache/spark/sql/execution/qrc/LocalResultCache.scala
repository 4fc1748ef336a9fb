/*
 * Keeps finished query results in memory, keyed by canonicalized plan, result format and session
 * conf hash, so a repeated query can be served without running it again. Two Guava caches share
 * one ticker and one single-thread daemon scheduler. The result cache is bounded by total
 * collected bytes and expires entries after write. The table-version cache records the newest
 * version seen per table, and its non-eviction removals trigger a throttled sweep that drops
 * results built on older or unknown versions. Removal listeners run asynchronously on the
 * scheduler, where they log the eviction, release byte accounting and close the result.
 */
package org.apache.spark.sql.execution.qrc

import java.util.concurrent.{CountDownLatch, ScheduledExecutorService, TimeUnit}
import java.util.concurrent.atomic.AtomicLong

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf.RESULT_CACHING_ENABLED
import com.nortevik.sql.DatabricksStaticSQLConf._
import com.google.common.base.Ticker
import com.google.common.cache._

import scala.collection.JavaConverters._

import org.apache.spark.{SparkContext, SparkResult}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc.CacheLookupResults.{CacheMiss, LocalCacheHit}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{Clock, ManualClock, ShutdownHookManager, ThreadUtils}

/**
 * Structural case-class equality means the same plan cached in a different format or under a
 * different session conf hash gets a separate entry.
 */
private case class LocalCacheKey(plan: Canonicalized[LogicalPlan], format: String,
    sessionConfHash: Option[String])

/**
 * Value stored per cached result: the result plus the table versions it was computed against,
 * which lookups and the staleness sweep compare with current versions.
 */
class LocalResultCacheData(
    val logicalPlan: LogicalPlan,
    val result: CachedSparkResult[_],
    val tableVersions: Map[TableIdentifier, Long],
    val executionDuration: Long,
    val executionId: String,
    val clock: Clock) {
  /**
   * Atomic because concurrent lookups of the same entry update the counters without holding a
   * lock.
   */
  private val numCacheHits: AtomicLong = new AtomicLong(0)
  private val totalTimeSaved: AtomicLong = new AtomicLong(0)
  /**
   * Taken from the constructor clock, not the cache ticker, so age is unaffected by
   * useManualClock.
   */
  private val timeCached: Long = clock.getTimeMillis()
  /**
   * Milliseconds from the time the result is cached
   */
  def age(): Long = clock.getTimeMillis() - timeCached

  def referencedTables: Set[TableIdentifier] = tableVersions.keySet
  def getNumCacheHits: Long = numCacheHits.get()
  def cacheHit(): Unit = numCacheHits.incrementAndGet()
  /**
   * Used when a lookup found the entry but then declined to serve it, so the hit count reflects
   * only served results.
   */
  private[qrc] def undoCacheHit(): Unit = numCacheHits.decrementAndGet()
  def timeSaved(millis: Long): Unit = totalTimeSaved.addAndGet(millis)
  def getTotalTimeSaved: Long = totalTimeSaved.get()

  override def toString(): String = s"LocalResultCacheData(executionId=$executionId) @ ${hashCode()}"
}

/**
 * Converts raw byte weights into Guava's Int weights by dividing by a power of two chosen from
 * max, so that max itself, scaled, fits in an Int.
 */
private class ScaledWeigher[K, V](max: Long)(w: (K, V) => Long) extends Weigher[K, V] {
  // Guava weighs entries as ints. For caches that need to hold more, the individual item
  // weights reported to Guava are scaled down.
  private[this] val shift: Int = (33 - java.lang.Long.numberOfLeadingZeros(max)).max(0)

  /**
   * Divides by 2^shift and rounds up, so any nonzero raw weight stays at least 1. With shift 4:
   * raw 16 gives 1, raw 17 gives 2.
   */
  def scaled(raw: Long): Long = {
    val shifted = raw >> shift
    if (shifted << shift == raw) {
      shifted
    } else {
      shifted + 1
    }
  }

  /**
   * toInt stays in range only for raw weights up to max; tryCacheResultInternal rejects larger
   * results before they are put.
   */
  def weigh(k: K, v: V): Int = {
    scaled(w(k, v)).toInt
  }
}

class LocalResultCache(
    sparkContext: SparkContext,
    clock: Clock)
    extends QueryResultCache with CacheEventLogger {
  /**
   * Read by the ticker on every call, so swapping it through useManualClock changes the time both
   * caches see for expiry.
   */
  private var localClock: Clock = clock
  private val ticker = new Ticker {
    override def read(): Long = localClock.nanoTime()
  }
  /**
   * Used as the expire-after-write limit, in milliseconds, for both caches.
   */
  val evictionTimeLimit: Long = sparkContext.conf.get(RESULT_CACHING_TIME_EVICTION)

  /**
   * Minimum milliseconds between two staleness sweeps triggered from the table-version cache.
   */
  val cleanupInterval: Long = sparkContext.conf.get(RESULT_CACHING_CLEANUP_INTERVAL)

  val maxResultSize: Long =
    sparkContext.conf.get(RESULT_CACHING_MAX_INDIVIDUAL_RESULT_SIZE)

  val maxCacheSize: Long = sparkContext.conf.get(RESULT_CACHING_SIZE)

  // Only warns; both limits are still checked separately on insert.
  if (maxResultSize > maxCacheSize) {
    logWarning(s"Max individual cached result size ($maxResultSize) is higher than the " +
      s"max result cache size ($maxCacheSize)")
  }

  /**
   * Weighs each entry by the bytes its result collected; the key is ignored.
   */
  private val weigher =
    new ScaledWeigher[LocalCacheKey, LocalResultCacheData](maxCacheSize)({
      case (_, v) => v.result.getTotalDataCollected
    })

  private val cleanupScheduler: ScheduledExecutorService =
    ThreadUtils.newDaemonSingleThreadScheduledExecutor("result-cache-cleanup")

  /**
   * Track the latest versions of the tables.
   * Cached results will be removed if the underlying tables are updated.
   * Piggy-back this removal by keeping track of the latest version of the tables
   */
  private val tableVersions: Cache[TableIdentifier, java.lang.Long] = {
    // Captured when the cache is built, so the first sweep can happen only once cleanupInterval
    // has passed since construction.
    @volatile var lastCleanup = clock.getTimeMillis()

    // wasEvicted is false for explicit and replaced removals, so a newer version arriving through
    // putAll, or invalidateTable, can start a sweep, while expiry does not. Example: cached
    // against t@5, a later put of t->6 replaces 5 and, if the interval has passed, the sweep drops
    // that result.
    def cleanupOnRemoval(n: RemovalNotification[TableIdentifier, java.lang.Long]): Unit = {
      val start = clock.getTimeMillis()
      if (!n.wasEvicted() && start - lastCleanup > cleanupInterval) {
        val count = invalidateByTableVersions()
        lastCleanup = clock.getTimeMillis()
        recordEvent(MetricDefinitions.EVENT_RESULT_CACHE,
          Map(
            TagDefinitions.TAG_RESULT_CACHE_CLEANUP_TIME -> (lastCleanup - start).toString,
            TagDefinitions.TAG_RESULT_CACHE_CLEANUP_COUNT -> count.toString)
        )
      }
    }

    // The listener is asynchronous, so the sweep runs on the cleanup thread rather than in the
    // caller that wrote the new version.
    CacheBuilder.newBuilder()
      .expireAfterWrite(evictionTimeLimit, TimeUnit.MILLISECONDS)
      .ticker(ticker)
      .removalListener(RemovalListeners.asynchronous(
        (n: RemovalNotification[TableIdentifier, java.lang.Long]) => cleanupOnRemoval(n),
        cleanupScheduler))
      .build[TableIdentifier, java.lang.Long]()
  }

  /**
   * Reports entry age, served hit count and accumulated time saved alongside the reason.
   */
  private def logCacheEviction(
      r: LocalResultCacheData,
      reason: String): Unit = {
    recordEvent("localCacheEviction", r.executionId, Seq(
      TagDefinitions.TAG_RESULT_CACHE_EVICTION -> reason,
      TagDefinitions.TAG_RESULT_CACHE_ENTRY_AGE -> r.age(),
      TagDefinitions.TAG_RESULT_CACHE_ENTRY_HITS -> r.getNumCacheHits,
      TagDefinitions.TAG_RESULT_CACHE_TOTAL_TIME_SAVED -> r.getTotalTimeSaved
    ))
  }

  private val resultCache: Cache[LocalCacheKey, LocalResultCacheData] = {
    // Runs on the cleanup thread for every removal cause, including replacement, so byte
    // accounting is released once per stored entry.
    def onEviction(n: RemovalNotification[LocalCacheKey, LocalResultCacheData]): Unit = {
      val res = n.getValue
      logTrace(
        s"Removal of ${n.getKey} -> $res due to ${n.getCause}, weight=${weigher.weigh(n.getKey, res)}")
      logCacheEviction(res, n.getCause match {
        case RemovalCause.EXPLICIT => "Stale"
        case RemovalCause.REPLACED =>
          logDebug(s"Query didn't hit cache as concurrent query $res won race to cache")
          "Concurrent Query"
        case RemovalCause.EXPIRED => "Expired"
        case RemovalCause.SIZE => "Cache Size Limit"
        case _ => "Unknown"
      })
      memoryStats.deleteBytes(res.result.getTotalDataCollected)
      res.result.tryCloseResult()
    }

    logDebug(s"Creating result Cache: maxWeight=${weigher.scaled(maxCacheSize)}, " +
      s"expireAfterAccess=${evictionTimeLimit}ms")
    // concurrencyLevel(1) keeps a single segment, so Guava applies the whole scaled maximum weight
    // to one pool instead of dividing it among segments.
    val ret = CacheBuilder.newBuilder()
      .weigher(weigher)
      .maximumWeight(weigher.scaled(maxCacheSize))
      .expireAfterWrite(evictionTimeLimit, TimeUnit.MILLISECONDS)
      .concurrencyLevel(1)
      .recordStats()
      .ticker(ticker)
      .removalListener(RemovalListeners.asynchronous(
        (n: RemovalNotification[LocalCacheKey, LocalResultCacheData]) => onEviction(n),
        cleanupScheduler))
      .build[LocalCacheKey, LocalResultCacheData]()
    // Logs every entry still present at shutdown as evicted, without closing results or adjusting
    // byte counts.
    ShutdownHookManager.addShutdownHook { () =>
      ret.asMap().values().forEach(logCacheEviction(_, "Shutdown"))
    }
    ret
  }

  /**
   * Invalidating table versions first fires explicit removals that may queue a sweep, while the
   * result cache is emptied directly.
   */
  def clearCachedResults(): Unit = {
    tableVersions.invalidateAll()
    resultCache.invalidateAll()
  }

  /**
   * Wraps the insert in latency recording; all decisions are in tryCacheResultInternal.
   */
  override def tryCacheResult[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      wrappedResult: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String): Option[R] = recordLatency(executionId, jobGroupId, "localCacheInsert") {
    tryCacheResultInternal(logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions,
      sessionConfHash, format, wrappedResult, executionDuration, executionId, jobGroupId)
  }

  private def tryCacheResultInternal[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      wrappedResult: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String): Option[R] = {

    logicalPlan.setTagValue(ResultCacheManager.CACHE_ELIGIBILITY, cacheEligibility)
    logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) " +
      s"evaluating tryCacheResult in local cache")
    // Done before the eligibility checks, so even queries that are not cached advance the known
    // table versions and can trigger a sweep.
    this.tableVersions.putAll(
      tableVersions.asJava.asInstanceOf[java.util.Map[TableIdentifier, java.lang.Long]])
    if (cacheEligibility != CacheEligibility.CacheEligible) {
      logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) not cached in local cache " +
        s"because its plan is not eligible reason=$cacheEligibility")
      recordEvent("localCacheEligibility", executionId, jobGroupId, Seq(
        TagDefinitions.TAG_RESULT_CACHE_ELIGIBILITY -> cacheEligibility
      ))
      return None
    }

    val resultSize = wrappedResult.getTotalDataCollected
    // Checked against both limits, since maxResultSize may be set above maxCacheSize.
    if (resultSize > maxResultSize || resultSize > maxCacheSize) {
      logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) not cached in local cache " +
        s"because result size ($resultSize) is too large")
      logicalPlan.setTagValue(ResultCacheManager.CACHE_ELIGIBILITY, CacheEligibility.ResultSize)
      recordEvent("localCacheEligibility", executionId, jobGroupId, Seq(
        TagDefinitions.TAG_RESULT_CACHE_ELIGIBILITY -> CacheEligibility.ResultSize
      ))
      return None
    }

    recordEvent("localCacheEligibility", executionId, jobGroupId, Seq(
      TagDefinitions.TAG_RESULT_CACHE_ELIGIBILITY -> cacheEligibility
    ))
    val cacheData =
      // tableVersions here is the method parameter, the versions this result was computed against,
      // not the shared version cache.
      new LocalResultCacheData(logicalPlan, wrappedResult, tableVersions, executionDuration,
        executionId, clock)
    val cacheKey = constructCacheKey(canonicalizedPlan, wrappedResult.formatKey, sessionConfHash)
    // Counted before put; the matching deleteBytes happens in the removal listener, including when
    // this entry later replaces or is replaced by an equal key.
    memoryStats.addBytes(wrappedResult.getTotalDataCollected)
    logTrace(s"Adding $cacheKey -> $cacheData, weight=${weigher.weigh(cacheKey, cacheData)}")
    resultCache.put(cacheKey, cacheData)
    logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) " +
      s"successfully cached result in local cache")
    // Returns the same wrapped result, so the caller keeps using the instance now held by the
    // cache.
    Option(wrappedResult)
  }

  /**
   * Drops each cached result that references a table whose recorded version is newer than the one
   * it was built with, or missing because it expired or was invalidated. Returns how many entries
   * were found outdated.
   */
  private def invalidateByTableVersions(): Int = {
    var count = 0
    val it = resultCache.asMap().entrySet().iterator()
    while (it.hasNext) {
      val entry = it.next()
      val v = try {
        entry.getValue
      } catch {
        // In case the entry was invalidated just before calling getValue.
        case _: IllegalStateException => null
      }
      if (v != null) {
        val hasOutdated = v.tableVersions.exists { case (t, version) =>
          val latest = tableVersions.getIfPresent(t)
          latest == null || latest > version
        }
        logTrace(s"Result $v has outdated tables: $hasOutdated")
        if (hasOutdated) {
          count += 1
          // The two-argument remove only removes the entry if the key still maps to that same
          // value, so a newer entry written meanwhile is kept.
          resultCache.asMap().remove(entry.getKey(), entry.getValue())
          logTrace(s"Removed outdated entry: (${entry.getKey}, ${entry.getValue})")
        }
      }
    }
    count
  }

  override def lookupCachedResult[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      executionId: String,
      jobGroupId: String): CacheLookupResult[R] = {
    recordLatency(executionId, jobGroupId, "localCacheLookup") {
      lookupCachedResultInternal(logicalPlan, canonicalizedPlan, cacheEligibility,
        tableVersions, sessionConfHash, format, executionId, jobGroupId)
    }
  }

  private def lookupCachedResultInternal[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      executionId: String,
      jobGroupId: String): CacheLookupResult[R] = {
    val startTime = clock.getTimeMillis()
    var executionDuration: Long = 0
    // getCachedResult has already raised the reference count and hit count; each branch below must
    // either hand the result out or undo both.
    val lookupResult = getCachedResult(logicalPlan, canonicalizedPlan, sessionConfHash, format)
        .flatMap(resultAndInfo => {
          // Only serve the result if it was cached against the same table versions
          if (tableVersions == resultAndInfo.tableVersions) {
            this.tableVersions.getAllPresent(tableVersions.keys.asJava)
            executionDuration = resultAndInfo.executionDuration
            // Estimated as original run time minus time spent on this lookup. Example: 5000 ms
            // execution, lookup takes 20 ms, 4980 ms saved.
            val timeSaved = resultAndInfo.executionDuration - (clock.getTimeMillis() - startTime)
            resultAndInfo.timeSaved(timeSaved)
            recordEvent("localCacheHitTimeSaved", resultAndInfo.executionId,
              jobGroupId, Seq(
              TagDefinitions.TAG_RESULT_CACHE_HIT_TIME_SAVED -> timeSaved
            ))
            logDebug(s"Cache hit: $resultAndInfo, timeSaved=$timeSaved")
            logicalPlan.setTagValue(ResultCacheManager.CACHE_LOOKUP_RESULT, LocalCacheHit)
            log.info(s"Query (id=$executionId) (statementId=$jobGroupId) " +
              s"result found in local cache")
            Some(resultAndInfo.result.asInstanceOf[R])
          } else {
            // Release the reference taken by getCachedResult, since this result is not served.
            resultAndInfo.undoCacheHit()
            // Releases the reference taken in getCachedResult, since this result is not served.
            resultAndInfo.result.close()
            None
          }
        })
    if (!lookupResult.isDefined) {
      // We missed the cache
      logicalPlan.setTagValue(ResultCacheManager.CACHE_LOOKUP_RESULT, CacheMiss)
    }
    // executionDuration stays 0 unless a result was served.
    CacheLookupResult(lookupResult, executionDuration, executionId, None)
  }

  private def constructCacheKey(
      canonicalizedPlan: Canonicalized[LogicalPlan],
      format: CacheDataFormatKey,
      sessionConfHash: Option[String]): LocalCacheKey =
    LocalCacheKey(canonicalizedPlan, format.cacheKey, sessionConfHash)

  def getCachedResult(
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      sessionConfHash: Option[String],
      format: CacheDataFormatKey): Option[LocalResultCacheData] = {
    // Checked per session through SQLConf, so a session with caching disabled always misses while
    // entries stay in place for others.
    if (!SQLConf.get.getConf(RESULT_CACHING_ENABLED)) return None

    val cacheKey = constructCacheKey(canonicalizedPlan, format, sessionConfHash)
    Option(resultCache.getIfPresent(cacheKey)) match {
      case Some(v) =>
        // The reference count cannot be raised once the result has been closed, such as after its
        // removal listener ran, so such an entry counts as a miss.
        if (v.result.tryIncreaseRefCount()) {
          v.cacheHit()
          logTrace(s"Found cached result for logical plan: $logicalPlan")
          Some(v)
        } else {
          logTrace(s"Found invalidated cached result for logical plan: $logicalPlan")
          None
        }
      case _ =>
        logTrace(s"Failed to find cached result for logical plan: $logicalPlan")
        None
    }
  }

  /**
   * Running total of bytes held by cached results, raised on insert and lowered by the removal
   * listener; the asserts reject negative amounts and a negative total.
   */
  object memoryStats {
    private val totalBytesStored: AtomicLong = new AtomicLong(0L)

    def deleteBytes(bytesRemoved: Long): Unit = {
      assert(bytesRemoved >= 0, "The amount of bytes to remove has to be positive")
      val newBytes = totalBytesStored.addAndGet(-bytesRemoved)
      assert(newBytes >= 0, "Total bytes stored has to be positive")
    }

    def addBytes(bytesAdded: Long): Unit = {
      assert(bytesAdded >= 0, "The number of bytes to add has to be positive")
      totalBytesStored.getAndAdd(bytesAdded)
    }

    def getNumBytes: Long = totalBytesStored.get()
  }

  def getNumBytes(): Long = memoryStats.getNumBytes

  /**
   * Affects only the ticker, and so expiry in both caches; entry ages and the cleanup throttle
   * keep using the constructor clock.
   */
  def useManualClock(manualClock: ManualClock): Unit = {
    this.localClock = manualClock
  }

  def cachedResultsSize(): Long = resultCache.size()

  def tableVersionsSize(): Long = tableVersions.size()

  def getLastSeenTableVersion(tableIdent: TableIdentifier): Option[Long] =
    Option(tableVersions.getIfPresent(tableIdent)).map(_.longValue)

  /**
   * Sums served hits over entries still cached; hits of removed entries are not included.
   */
  def totalCacheHits(): Long = resultCache.asMap().values().iterator().asScala.map(
    _.getNumCacheHits).sum

  def totalNumRequests(): Long = resultCache.stats().requestCount()

  /**
   * Sum of current reference counts held on all cached results.
   */
  def totalNumRefs(): Int = resultCache.asMap().values().iterator().asScala.map(
    _.result.currentRefCount).sum

  /**
   * An explicit removal, so it can trigger the throttled sweep, and any cached result over this
   * table becomes outdated because its version is now missing.
   */
  def invalidateTable(ti: TableIdentifier): Unit = {
    tableVersions.invalidate(ti)
  }

  /**
   * Runs pending expiry on versions first so the sweep sees them as missing, then sweeps directly
   * without the interval throttle, then runs result-cache maintenance.
   */
  def cleanUpNow(): Unit = {
    tableVersions.cleanUp()
    invalidateByTableVersions()
    resultCache.cleanUp()
  }

  /**
   * The scheduler has one thread, so once this queued task runs, every listener task submitted
   * before it has completed.
   */
  def waitForCleanup(): Unit = {
    val latch = new CountDownLatch(1)
    cleanupScheduler.execute(() => {
      latch.countDown()
    })
    latch.await()
  }
}

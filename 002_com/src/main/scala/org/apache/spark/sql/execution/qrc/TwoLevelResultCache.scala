package org.apache.spark.sql.execution.qrc

import com.nortevik.spark.DatabricksSparkConf.MULTICLUSTER_RESULT_CACHE_ENABLED
import com.nortevik.spark.util.{DatabricksRuntimeContext, MetricDefinitions}
import com.nortevik.sql.DatabricksSQLConf.REMOTE_RESULT_CACHING_ENABLED
import org.apache.spark.{SparkContext, SparkResult}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc.remotecache.RemoteResultCache
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{Clock, Utils}

/**
 * A tier of the query result cache: results are offered to it after they are computed and looked
 * up in it before a query runs. Both calls take the same key parts: the canonical plan, the
 * versions of the tables it reads, the hash of the session confs that matter and the format of
 * the result.
 */
trait QueryResultCache {

  /**
   * Offers a computed result to the cache. Returns the result when this tier kept it, or None
   * when it did not (the plan is not eligible, the result is too large, or the tier stores it
   * asynchronously).
   */
  def tryCacheResult[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      wrappedResult: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String): Option[R]

  /** Looks the plan up in the cache. */
  def lookupCachedResult[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      executionId: String,
      jobGroupId: String): CacheLookupResult[R]
}

/**
 * Chains local and remote caches into a hierarchy,
 * and delegates requests to the hierarchical cache.
 */
class TwoLevelResultCache(
    sparkContext: SparkContext,
    clock: Clock) extends QueryResultCache with CacheEventLogger {

  val isRemoteResultCachingEnabled = sparkContext.conf.get(MULTICLUSTER_RESULT_CACHE_ENABLED)

  private[qrc] val localCache = new LocalResultCache(sparkContext, clock)

  /**
   * Lazy, so the remote cache is built, and its set-up time logged, only on first use. When the
   * feature is off it is never built and stays None.
   */
  private[qrc] lazy val remoteCacheOpt: Option[RemoteResultCache] = createRemoteCache

  private def createRemoteCache: Option[RemoteResultCache] = {
    if (!isRemoteResultCachingEnabled) {
      logInfo(s"Remote result cache not initialized because it's disabled")
      return None
    }
    val (rs, ts) = Utils.timeTakenMs {
      val dbrGitHash = DatabricksRuntimeContext.serverGitHash
      if (Utils.isTesting) {
        Option(RemoteResultCache(sparkContext, "testing", clock))
      } else if (dbrGitHash == DatabricksRuntimeContext.fallbackValue) {
        logError(s"Could not find a valid DBR git hash, disabling remote caching")
        None
      } else {
        Option(RemoteResultCache(sparkContext, dbrGitHash, clock))
      }
    }
    logInfo(s"Remote result cache initialized in ${ts}ms")
    rs
  }

  def tryCacheResult[
      R <: SparkResult[_],
      CR <: R with CachedSparkResult[_]](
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
    // The remote write runs before the local one. The remote tier stores asynchronously, so the
    // result is the local tier's: Some only when the local cache kept it.
    remoteCacheOpt.foreach(
      _.tryCacheResult(
        logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions, sessionConfHash, format,
        wrappedResult, executionDuration, executionId, jobGroupId)
    )
    localCache.tryCacheResult(
      logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions, sessionConfHash, format,
      wrappedResult, executionDuration, executionId, jobGroupId)
  }

  def lookupCachedResult[
      R <: SparkResult[_],
      CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      executionId: String,
      jobGroupId: String): CacheLookupResult[R] = {

    // Tags the plan so remote eligibility reads as disabled when the cluster-level flag is off.
    if (!isRemoteResultCachingEnabled) {
      logicalPlan.setTagValue(
        ResultCacheManager.REMOTE_CACHE_ELIGIBILITY, CacheEligibility.CacheDisabled)
    }

    var executionDuration = 0L
    val found: Option[R] =
      if (cacheEligibility != CacheEligibility.CacheEligible) {
        None
      } else {
        logicalPlan.getTagValue(ResultCacheManager.CACHE_LOOKUP_RESULT) match {
          // A miss already tagged on this plan by an earlier lookup skips both caches, so a
          // repeated lookup does not query them again.
          case Some(lookupResult) if lookupResult == CacheLookupResults.CacheMiss =>
            log.debug(s"Query (id=$executionId) duplicate lookup operation with a cache miss result")
            None
          case _ =>
            localCache.lookupCachedResult[R, CR](
              logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions,
              sessionConfHash, format, executionId, jobGroupId).result
                .orElse {
                  // The remote cache is consulted only after a local miss. On a local hit the
                  // duration stays 0.
                  val (result, duration) = getFromRemoteCache(
                    logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions,
                    sessionConfHash, format, executionId, jobGroupId)
                  executionDuration = duration
                  result
                }
        }
      }

    // Counts 1 for a hit and 0 for a miss or an ineligible query.
    recordUsage(
      MetricDefinitions.METRIC_RESULT_CACHE,
      quantity = if (found.isDefined) 1 else 0,
      additionalTags =
        Map(com.nortevik.spark.util.TagDefinitions.TAG_RESULT_CACHE_EXECUTION_ID -> executionId))
    if (found.isDefined) {
      logicalPlan.setTagValue(ResultCacheManager.RESULTS_FETCHED_FROM_CACHE, true)
    }
    new CacheLookupResult(found, executionDuration, executionId, None)
  }

  private def getFromRemoteCache[
      R <: SparkResult[_],
      CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[R, CR],
      executionId: String,
      jobGroupId: String)
  : (Option[R], Long) = {

    var executionDuration = 0L
    val result: Option[R] = remoteCacheOpt.flatMap { remoteCache =>
      // Feature-gate the lookup on a conf
      if (!SQLConf.get.getConf(REMOTE_RESULT_CACHING_ENABLED)) {
        None
      } else {
        val remoteResult = remoteCache.lookupCachedResult[R, CR](
          logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions,
          sessionConfHash, format, executionId, jobGroupId)
        if (remoteResult.result.isDefined) {
          executionDuration = remoteResult.executionDuration
          val cachedResult = format.toCachedResult(remoteResult.result.get)
          // The reference count is raised before the result is stored in the local cache and also
          // returned to the caller.
          cachedResult.increaseRefCount()
          // A remote hit is copied into the local cache as CacheEligible, so the next identical
          // lookup can be served locally.
          localCache.tryCacheResult(
            logicalPlan, canonicalizedPlan, CacheEligibility.CacheEligible, tableVersions,
            sessionConfHash, format, cachedResult, remoteResult.executionDuration, executionId, jobGroupId)
          logicalPlan.setTagValue(
            ResultCacheManager.CACHE_LOOKUP_RESULT, CacheLookupResults.RemoteCacheHit)
          log.info(s"Query (id=$executionId) result found in remote cache")
          Some(cachedResult)
        } else {
          // A miss with no reported reason is tagged Unknown.
          logicalPlan.setTagValue(
            ResultCacheManager.REMOTE_CACHE_MISS_REASON, remoteResult
                .remoteCacheMissReason
                .getOrElse(RemoteCacheMissReason.Unknown))
          None
        }
      }
    }
    (result, executionDuration)
  }
}

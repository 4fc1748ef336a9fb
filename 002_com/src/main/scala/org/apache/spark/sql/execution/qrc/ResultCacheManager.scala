package org.apache.spark.sql.execution.qrc

import org.apache.spark.internal.config.ConfigEntry
import org.apache.spark.{SparkContext, SparkResult}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.optimizer.{ComputeCurrentTime, ConstantFolding}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, QueryStageExec}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExecEdge._
import org.apache.spark.sql.execution.collect.InternalRowSparkResult
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.storage.StorageLevel
import org.apache.spark.util.{Clock, ManualClock, SystemClock}

import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf}
import com.nortevik.sql.execution.arrowcollect.{ArrowBatchSparkResult, HybridCloudStoreSparkResult, HybridUploadMode, ResultFormatOptions}
import com.nortevik.spark.util.FrameProfiler

/**
 * Different types of Eligibility of a query plan
 * to be cached or look upped in cache
 */
object CacheEligibility extends Enumeration {
  type Result = Value

  // Eligible for Cache
  val CacheEligible = Value

  // DBR Result Cache Eligibility Errors
  val ResultSize = Value
  val NoCatalogTable = Value
  val Streaming = Value
  val NullFileFormat = Value
  val UnsupportedFileFormat = Value
  val InMemoryRelation = Value
  val OtherRelationType = Value
  val LeafNode = Value

  // OSS Cached Eligibility Errors
  val DDL = Value
  val NonDeterministic = Value
  val UDF = Value
  val CurrentDate = Value
  val CurrentTimestamp = Value
  val CurrentVersion = Value

  // RemoteResultCache Eligibility Errors
  val UnsupportedSparkResult = Value
  val InlineResultSize = Value
  val UploadCapacityExceeded = Value
  val CacheKeyConstructionError = Value

  // System Cache disabled
  val CacheDisabled = Value

  // Cache Lookup was not done
  val NoTable = Value
}

object CacheLookupResults extends Enumeration {
  type Result = Value

  val LocalCacheHit = Value
  val RemoteCacheHit = Value
  val CacheMiss = Value
}


/**
 * ResultCacheStats encapsulates statistical metadata for performing for a query.
 * @param cacheLookupResult Whether there is a hit or miss in the query result cache.
 * @param cacheEligibility Whether the result is eligible for caching in the local cache.
 * @param remoteCacheEligibility Whether the result is eligible for caching in the remote cache.
 * @param remoteCacheMissReason Reason for a miss in the remote cache.
 * @param jobGroupId JobGroupId of the query which potentially populated the query result cache.
 * @param cacheLookupLatency Amount of time the query spent on lookup up in the result cache.
 */
case class ResultCacheStats(cacheLookupResult: CacheLookupResults.Result,
    cacheEligibility: CacheEligibility.Result,
    remoteCacheEligibility: CacheEligibility.Result,
    remoteCacheMissReason: RemoteCacheMissReason.Value,
    jobGroupId: String,
    cacheLookupLatency: Long) {

  // returns true if the query result is cacheable
  def isCacheable: Boolean = {
    // A result counts as cacheable if either tier accepts it. One eligible tier is enough.
    cacheEligibility == CacheEligibility.CacheEligible ||
      remoteCacheEligibility == CacheEligibility.CacheEligible
  }

  // returns true if the query result was fetched from the cache.
  def isResultFromCache: Boolean = {
    // A hit in either tier counts as served from cache. CacheMiss and a null lookup result both
    // give false.
    cacheLookupResult == CacheLookupResults.RemoteCacheHit ||
      cacheLookupResult == CacheLookupResults.LocalCacheHit
  }
}

/**
 * A wrapper to mark a LogicalPlan as canonicalized.
 */
private class Canonicalized[T] private(val plan: T) extends AnyVal

/**
 * Factory object  for creating a [[Canonicalized]] plan.
 */
private object Canonicalized {
  def apply(logicalPlan: LogicalPlan): Canonicalized[LogicalPlan] = {
    // The plan is canonicalized before the rules run, so plans that differ only cosmetically (for
    // example in expression ids) map to the same key.
    new Canonicalized(applyRules(logicalPlan.canonicalized.asInstanceOf[LogicalPlan]))
  }

  /**
   * Rules to apply when creating a canonicalized plan.
   *
   * @param plan LogicalPlan to be canonicalized
   * @return A transformed LogicalPlan after applying all the rules
   */
  private def applyRules(plan: LogicalPlan): LogicalPlan = {
    var transformedPlan = plan
    // ComputeCurrentTime runs before ConstantFolding. This lets the time literals it inserts be
    // folded too, and two runs of the same query at different times can produce different keys.
    transformedPlan = ComputeCurrentTime(transformedPlan)
    if (SQLConf.get.getConf(DatabricksSQLConf.RESULT_CACHING_CONSTANT_FOLDING_ENABLED)) {
      transformedPlan = ConstantFolding(transformedPlan)
    }
    transformedPlan
  }
}

/**
 * Factory object for creating a [[CacheDataFormat]] to use for fetching cache results.
 */
object CacheResultFormat {
  /**
   * [[CacheDataFormat]] to collect Spark query results as [[InternalRow]].
   *
   * This format is used by [[ResultCacheManager.getOrComputeResult]] and
   * [[ResultCacheManager.lookupSparkResult]].
   * */
  def getSparkCacheFormat()
      : CacheDataFormat[
        InternalRowSparkResult,
        CachedInternalRowSparkResult] = {
    InternalRowFormat
  }

  /**
   * [[CacheDataFormat]] to collect Spark query results as arrow batches.
   *
   * This format is used by
   * [[org.apache.spark.sql.execution.qrc.ResultCacheManager.getOrComputeArrowResult]].
   */
  def getArrowCacheFormat(executorsCompress: Boolean, driverDecompress: Boolean):
      CacheDataFormat[ArrowBatchSparkResult, CachedArrowBatchSparkResult] = {
    // This condition reduces to `!executorsCompress || driverDecompress`. The compressed format is
    // chosen only for (executorsCompress = true, driverDecompress = false). The other three
    // combinations use the plain Arrow format.
    if (!executorsCompress || (executorsCompress && driverDecompress)) {
      ArrowBatchFormat
    } else {
      CompressedArrowBatchFormat
    }
  }

  /**
   * [[CacheDataFormat]] to collect Spark query results as a
   * [[HybridCloudStoreSparkResult]]
   *
   * This format is used by
   * [[org.apache.spark.sql.execution.qrc.ResultCacheManager.getOrComputeHybridCloudStoreResult]].
   */
  def getHybridCloudCacheFormat(useCompression: Boolean, resultFormat: ResultFormatOptions):
      CacheDataFormat[
          HybridCloudStoreSparkResult,
          CachedHybridCloudStoreSparkResult] = {
    if (!useCompression) {
      HybridCloudStoreFormat(resultFormat)
    } else {
      CompressedHybridCloudStoreFormat(resultFormat)
    }
  }
}

class ResultCacheManager(sparkContext: SparkContext) extends CacheEventLogger {

  /**
   * This clock times computations on a miss. useManualClock replaces only the local cache's clock,
   * not this one.
   */
  private val clock: Clock = new SystemClock()
  /**
   * Both tiers sit behind this object. Lookups and inserts go through it, while most test helpers
   * below reach only its local tier.
   */
  private[qrc] val tieredCache: TwoLevelResultCache =
    new TwoLevelResultCache(sparkContext, clock)

  private def getSessionConfHash(maxBytesPerFile: Long): Option[String] = {
    // When the static conf is off this returns None, and session conf values play no part in the
    // key. When it is on, changing any allowlisted conf or maxBytesPerFile produces a different
    // hash.
    if (sparkContext.conf.get(DatabricksStaticSQLConf.RESULT_CACHING_SPARK_CONF_INVALIDATION)) {
      // Values are hashed as strings. The Int and Long forms of maxBytesPerFile agree, since
      // 1048576 and 1048576L both give "1048576". The -1 passed by the non-hybrid paths therefore
      // matches getCachedDataOfCachedResult's -1L.
      val sessionConfs = ResultCacheManager.sparkConfInvalidationAllowlist.map { cfg =>
        cfg.key -> SQLConf.get.getConf(cfg).toString
      }.toMap ++ Map(
        DatabricksSQLConf.CLOUD_COLLECT_MAX_BYTES_PER_FILE.key -> maxBytesPerFile.toString)
      Some(HashUtils.hashSparkConfs(sessionConfs))
    } else {
      None
    }
  }

  /**
   * Internal API to get or compute InternalRows.
   */
  def getOrComputeResult(plan: SparkPlan): InternalRowSparkResult = {
    getOrComputeResultInternal(plan, executorsCompress = false, driverDecompress = false,
      maxBytesPerFile = -1, CacheResultFormat.getSparkCacheFormat)
  }

  def lookupSparkResult(logicalPlan: LogicalPlan): Option[InternalRowSparkResult] = {
    lookupCache(logicalPlan, CacheResultFormat.getSparkCacheFormat)
  }

  /**
   * Internal API to get or compute ArrowBatches.
   */
  def getOrComputeArrowResult(plan: SparkPlan,
      executorsCompress: Boolean = false,
      driverDecompress: Boolean = false): ArrowBatchSparkResult = {
    getOrComputeResultInternal(plan, executorsCompress, driverDecompress,
      maxBytesPerFile = -1, CacheResultFormat.getArrowCacheFormat(executorsCompress,
        driverDecompress))
  }

  def lookupArrowResult(logicalPlan: LogicalPlan,
      executorsCompress: Boolean = false,
      driverDecompress: Boolean = false): Option[ArrowBatchSparkResult] = {
    lookupCache(logicalPlan, CacheResultFormat.getArrowCacheFormat(executorsCompress,
      driverDecompress))
  }

  /**
   * API to get or compute HybridCloudSparkResults
   * which will be used to fetch results from either the
   * Cloud Store or RPC response body
   */
  def getOrComputeHybridCloudStoreResult(
      plan: SparkPlan,
      resultFormat: ResultFormatOptions,
      maxBytesPerFile: Int = -1,
      useCompression: Boolean = false,
      hybridUploadMode: HybridUploadMode =
        HybridUploadMode.THRESHOLD_BASED_UPLOAD,
      trimArrowBatchesToLimit: Boolean = false): HybridCloudStoreSparkResult = {

    // maxBytesPerFile is part of the conf hash here. Results collected with different file-size
    // limits are kept apart, even for the same plan.
    getOrComputeResultInternal(plan, executorsCompress = false,
      driverDecompress = false, maxBytesPerFile,
      CacheResultFormat.getHybridCloudCacheFormat(useCompression, resultFormat),
      hybridUploadMode, trimArrowBatchesToLimit)
  }

  def lookupHybridResult(logicalPlan: LogicalPlan,
      resultFormat: ResultFormatOptions,
      useCompression: Boolean = false,
      maxBytesPerFile: Long): Option[HybridCloudStoreSparkResult] = {
    lookupCache(logicalPlan,
      CacheResultFormat.getHybridCloudCacheFormat(useCompression, resultFormat),
      maxBytesPerFile)
  }

  private def getOrComputeResultInternal[R <: SparkResult[_],
      CR <: R with CachedSparkResult[_]](
      plan: SparkPlan,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      format: CacheDataFormat[R, CR],
      hybridUploadMode: HybridUploadMode =
        HybridUploadMode.THRESHOLD_BASED_UPLOAD,
      trimBatchesToLimit: Boolean = false
  ): R = {

    // The sessions put the root of a query's plan under ResultCacheCollectExec, which holds the
    // logical plan: its child is collected, under that plan.
    val executionPlan = plan match {
      case collect: ResultCacheCollectExec =>
        associateSparkToLogicalPlan(collect.child, collect.logicalPlan)
        collect.child
      case _ => plan
    }

    // The tag holds the logical plan the SparkPlan was produced from. Its presence is what opts
    // this plan into the cache.
    val logicalPlanOpt = executionPlan.getTagValue(ResultCacheManager.CACHED_LOGICAL_PLAN_TAG)

    // Plans without the logical-plan tag bypass the cache completely. This `return` exits the
    // whole method, so no lookup, no eligibility check and no insert happen. The tag is only set
    // by associateSparkToLogicalPlan while result caching is enabled.
    val logicalPlan = logicalPlanOpt.getOrElse {
      return computeResult(executionPlan, executorsCompress, driverDecompress,
        maxBytesPerFile, format, hybridUploadMode, trimBatchesToLimit)
    }

    // "UNKNOWN" stands in when no execution id or job group is set. The id and group are only
    // passed along to the lookup and insert calls.
    val executionId = Option(sparkContext.getLocalProperty(SQLExecution.EXECUTION_ID_KEY))
      .getOrElse("UNKNOWN")
    val jobGroupId = SparkContext.getJobGroupId(sparkContext).getOrElse("UNKNOWN")

    // Eligibility, table versions, canonical plan and conf hash are computed once. The same values
    // go to both the lookup and the later insert, so both use one key.
    val cacheEligibility = QueryCacheProperties.isCacheable(logicalPlan)
    val tableVersions = QueryCacheProperties.getReferencedTables(logicalPlan)
    val canonicalizedPlan = Canonicalized(logicalPlan)
    val sessionConfHash = getSessionConfHash(maxBytesPerFile)

    val cacheLookupResult = tieredCache.lookupCachedResult(logicalPlan,
      canonicalizedPlan,
      cacheEligibility,
      tableVersions,
      sessionConfHash,
      format,
      executionId,
      jobGroupId)

    // On a miss, or when the cache yields no result, the query is computed, wrapped and offered to
    // the cache. The wrapper, not the raw result, is returned, so hits and misses both hand back a
    // cached-result type.
    cacheLookupResult.result.getOrElse({
      val startTime = clock.getTimeMillis()
      // CacheMiss or NUll Result returned from Cache (Shouldn't happen in ideal scenario)
      // Explicitly recompute the result.
      val result = computeResult(executionPlan, executorsCompress, driverDecompress,
        maxBytesPerFile, format, hybridUploadMode, trimBatchesToLimit)
      // Only the time spent in computeResult is measured here, and that figure is what
      // tryCacheResult receives. Lookup and canonicalization time are not included.
      val wallClockTime = clock.getTimeMillis() - startTime

      val wrappedResult = format.toCachedResult(result)
      // The caller's reference is counted on the wrapper before the wrapper is handed to
      // tryCacheResult. The returned object therefore already carries the caller's share whether
      // or not the cache keeps it.
      wrappedResult.increaseRefCount()

      tieredCache.tryCacheResult(
        logicalPlan,
        canonicalizedPlan,
        cacheEligibility,
        tableVersions,
        sessionConfHash,
        format,
        wrappedResult,
        wallClockTime,
        executionId,
        jobGroupId
      )

      wrappedResult
    })
  }

  /**
   * Lookup Cache to see if the result set in the cache or not. This function is utilized by
   * interfaces currently other than [[getOrComputeResultInternal()]] since it can
   * piggyback on the same function internally to lookup cache before recomputing  If there are
   * changes in this function, please make sure it's reflected in [[getOrComputeResultInternal()]]
   * as well.
   *
   * TODO: Piggyback [[getOrComputeResultInternal()]] on top of [[lookupCache()]] for better
   * extensibility
   */
  def lookupCache[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      logicalPlan: LogicalPlan,
      format: CacheDataFormat[R, CR],
      maxBytesPerFile: Long = -1L
  ): Option[R] = {
    // With caching disabled, no lookup is made and both eligibility tags are set to CacheDisabled.
    // This lets getResultCacheStats report the reason instead of null.
    if (SQLConf.get.getConf(DatabricksSQLConf.RESULT_CACHING_ENABLED)) {
      val executionId = Option(sparkContext.getLocalProperty(SQLExecution.EXECUTION_ID_KEY))
        .getOrElse("UNKNOWN")
      val jobGroupId = SparkContext.getJobGroupId(sparkContext).getOrElse("UNKNOWN")

      // Each key-building step is timed separately under its own label. Eligibility is computed
      // here only for the lookup; this path never inserts.
      val tableVersions = recordLatency(executionId, jobGroupId, "referencedTablesGeneration") {
        QueryCacheProperties.getReferencedTables(logicalPlan)
      }

      val canonicalizedPlan = recordLatency(executionId, jobGroupId, "canonicalizedPlan") {
        Canonicalized(logicalPlan)
      }

      val cacheEligibility = recordLatency(executionId, jobGroupId, "planEligibility") {
        QueryCacheProperties.isCacheable(logicalPlan)
      }

      tieredCache.lookupCachedResult(logicalPlan, canonicalizedPlan, cacheEligibility,
        tableVersions, getSessionConfHash(maxBytesPerFile), format, executionId, jobGroupId).result
    } else {
      logicalPlan.setTagValue(ResultCacheManager.CACHE_ELIGIBILITY, CacheEligibility.CacheDisabled)
      logicalPlan.setTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY,
        CacheEligibility.CacheDisabled)
      None
    }
  }

  /**
   * Helper function to compute the query result for given plan
   */
  private def computeResult[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      executionSparkPlan: SparkPlan,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      format: CacheDataFormat[R, CR],
      hybridUploadMode: HybridUploadMode,
      trimBatchesToLimit: Boolean
  ): R = {
    /**
     * Query plan to collect results of the query.
     */
    def collectResult(plan: SparkPlan): R =
      FrameProfiler.record("ResultCacheManager", "collectResult") {
        plan match {
          case collectLimit: CollectLimitExec =>
            // A positive offset selects the collect overload that skips rows. An offset of zero or
            // less uses the limit-only overload.
            val numRowsToSkip = collectLimit.offset
            if (numRowsToSkip > 0) {
              // The offset variant is only used when rows are to be skipped.
              format.collect(collectLimit.child, collectLimit.limit, numRowsToSkip,
                executorsCompress, driverDecompress, maxBytesPerFile, hybridUploadMode,
                trimBatchesToLimit)
            } else {
              format.collect(collectLimit.child, collectLimit.limit,
                executorsCompress, driverDecompress, maxBytesPerFile, hybridUploadMode,
                trimBatchesToLimit)
            }
          // Plans not topped by CollectLimitExec are passed to collect with -1 as the limit.
          case _ => format.collect(plan, -1,
            executorsCompress, driverDecompress, maxBytesPerFile, hybridUploadMode,
            trimBatchesToLimit)
        }
      }

    executionSparkPlan match {
      // For adaptive plans the collect runs on the final re-optimized plan. The CollectLimitExec
      // match above therefore sees the plan's final top node, not the initial one.
      case aqe: AdaptiveSparkPlanExec =>
        // Adaptive plans are collected through withFinalPlanUpdate.
        aqe.withFinalPlanUpdate(p => collectResult(p))

      case _ =>
        collectResult(executionSparkPlan)
    }
  }

  /**
   * Get stats about the result cache if available for the given query execution.
   */
  def getResultCacheStats(queryExecution: QueryExecution): ResultCacheStats = {
    // Tags are read from the withCachedData plan. Any tag that was never set becomes null in the
    // stats. cacheLookupLatency is always 0 from this method.
    val qe = queryExecution.withCachedData
    val cacheLookupResult =
      qe.getTagValue(ResultCacheManager.CACHE_LOOKUP_RESULT).getOrElse(null)
    val localCacheEligibility =
      qe.getTagValue(ResultCacheManager.CACHE_ELIGIBILITY).getOrElse(null)
    val remoteCacheEligibility =
      qe.getTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY).getOrElse(null)
    val remoteCacheMissReason =
      qe.getTagValue(ResultCacheManager.REMOTE_CACHE_MISS_REASON).getOrElse(null)
    val jobGroupId =
      qe.getTagValue(ResultCacheManager.REMOTE_CACHE_INSERT_JOB_GROUP_ID).getOrElse(null)

    ResultCacheStats(cacheLookupResult = cacheLookupResult,
      cacheEligibility = localCacheEligibility,
      remoteCacheEligibility = remoteCacheEligibility,
      remoteCacheMissReason = remoteCacheMissReason,
      jobGroupId = jobGroupId, cacheLookupLatency = 0L)
  }

  /**
   * logicalPlan is by-name, so it is only evaluated when result caching is enabled.
   */
  def associateSparkToLogicalPlan(
      sparkPlan: SparkPlan,
      logicalPlan: => LogicalPlan
  ): Unit = {
    if (SQLConf.get.getConf(DatabricksSQLConf.RESULT_CACHING_ENABLED)) {
      sparkPlan.setTagValue(ResultCacheManager.CACHED_LOGICAL_PLAN_TAG, logicalPlan)
    }
  }

  /**
   * Lookup for the DataFrame in the cache, and return it's CachedData.
   * The returned CachedData is to be used to put in the CacheManager
   * for performing updates/invalidation in case of Underlying Table
   * Mutation
   */
  private[execution] def getCachedDataOfCachedResult(
      logicalPlan: LogicalPlan,
      spark: SparkSession): Option[CachedData] = {

    // Only the local tier is consulted, with InternalRowFormat and maxBytesPerFile = -1L. Only
    // entries stored under that format and that conf hash are found here.
    val resultOpt = tieredCache.localCache.getCachedResult(logicalPlan,
      Canonicalized(logicalPlan), getSessionConfHash(maxBytesPerFile = -1L),
      InternalRowFormat)
    resultOpt.map(resultData => {

      val plan = try {
        val internalRowResult = resultData.result.asInstanceOf[InternalRowSparkResult]
        // The rows are copied into a single-partition RDD, so the DataFrame does not depend on the
        // cached result after this point.
        val rdd = sparkContext.parallelize(internalRowResult.toArray, 1)
        spark.internalCreateDataFrame(rdd, resultData.logicalPlan.schema)
          .queryExecution.logical
      } finally {
        // The cached result is closed even if building the DataFrame throws, because the rows have
        // already been copied by toArray.
        resultData.result.close()
      }
      val planFromRdd = plan

      // TODO: Handle cases if the input logical plan always results in a LogicalRDD
      //  In the current code, InMemoryRelation can also be a possibility for which
      //  more handling is required during Cache Swap.
      // Create another Plan to wrap around the created apply method
      val inMemoryRelation = InMemoryRelation(StorageLevel.MEMORY_ONLY,
        spark.sessionState.executePlan(planFromRdd), None)

      // The entry's own logical plan is used as the CachedData key, paired with a MEMORY_ONLY
      // InMemoryRelation over the copied rows.
      CachedData(resultData.logicalPlan, inMemoryRelation)
    })
  }

  // Total cache hits.
  def totalLocalHits(): Long = tieredCache.localCache.totalCacheHits
  /**
   * This is 0 when no remote cache is configured.
   */
  def totalRemoteHits(): Long = tieredCache.remoteCacheOpt.map(_.cacheHits).getOrElse(0L)
  def totalCacheHits(): Long = totalLocalHits() + totalRemoteHits()

  def isRemoteCacheEnabled: Boolean = tieredCache.isRemoteResultCachingEnabled

  /**
   * Clear Local QRC. This is currently used for testing only.
   */
  def clearCachedResults(): Unit = {
    tieredCache.localCache.clearCachedResults()
    // Local entries are dropped, but on the remote tier only the statistics are reset. Its entries
    // stay in place.
    tieredCache.remoteCacheOpt.foreach(_.resetStats())
  }

  /**
   * Local APIs exposed for testing. This ensures that the cache invalidation logic is tested
   * only via the local APIs in the testsuite.
   */

  def getNumBytes(): Long = {
    tieredCache.localCache.getNumBytes
  }

  // TODO: Remove this once single manual clock is used across the class.
  def useManualClock(manualClock: ManualClock): Unit = {
    tieredCache.localCache.useManualClock(manualClock)
  }

  // Size of cache.
  def cachedResultsSize(): Long = tieredCache.localCache.cachedResultsSize

  // Size of table versions map
  def tableVersionsSize(): Long = tieredCache.localCache.tableVersionsSize

  def getLastSeenTableVersion(tableIdent: TableIdentifier): Option[Long] = {
    tieredCache.localCache.getLastSeenTableVersion(tableIdent)
  }

  /**
   * The total number of cache requests for this cache manager instance.
   * Note: For testing only.
   */
  def totalNumRequests(): Long = tieredCache.localCache.totalNumRequests

  /**
   * Total number of live references across all cache entries.
   * Note: For testing only.
   */
  def totalNumRefs(): Int = tieredCache.localCache.totalNumRefs

  /**
   * Manually invalidates all cached results whose query plans reference `ti`. This function
   * only invalidates the entries in the local cache.
   */
  def invalidateTable(ti: TableIdentifier): Unit = {
    // Remote entries that reference the table are left in place.
    tieredCache.localCache.invalidateTable(ti)
  }

  /**
   * This delegates to the local cache only. The remote tier is not touched.
   */
  def cleanUpNow(): Unit = {
    tieredCache.localCache.cleanUpNow()
  }

  def waitForCleanup(): Unit = {
    tieredCache.localCache.waitForCleanup()
  }
}

/**
 * Companion object to [[ResultCacheManager]]
 */
object ResultCacheManager {
  /**
   * Tag set on the executedPlan representing the result query.
   * Value corresponds to the [[LogicalPlan]] from which the [[SparkPlan]]
   * was produced.
   */
  private[execution] val CACHED_LOGICAL_PLAN_TAG =
    new TreeNodeTag[LogicalPlan]("ResultCacheManager.cached_logical_plan")

  /**
   * DBR tags set on [[SparkPlan]] and [[LogicalPlan]] representing the
   * invocation for which query results are going to be fetched from
   * Query Result Cache
   */
  private[execution] val RESULTS_FETCHED_FROM_CACHE =
    new TreeNodeTag[Boolean]("ResultCacheManager.results_fetched_from_cache")

  /**
   * Tag which represents the cache lookup result.
   * Valid values are the values of CacheLookupResults enum
   */
  private[execution] val CACHE_LOOKUP_RESULT =
    new TreeNodeTag[CacheLookupResults.Result]("ResultCacheManager.cache_lookup_result")

  /**
   * Hash of the Cached LogicalPlan stored as a Tag in the LogicalPlan
   */
  private[execution] val CACHE_LOGICAL_PLAN_HASH =
    new TreeNodeTag[CacheEligibility.Result]("ResultCacheManager.cache_logical_plan_hash")

  /**
   * Tag which represents the local cache eligibility of the query represented by LogicalPlan.
   * Valid values are the values of CacheEligibility enum
   */
  private[execution] val CACHE_ELIGIBILITY =
    new TreeNodeTag[CacheEligibility.Result]("ResultCacheManager.cache_eligibility")

  /**
   * Tag which represents the remote cache eligibility of the query represented by LogicalPlan.
   * Valid values are the values of CacheEligibility enum
   */
  private[execution] val REMOTE_CACHE_ELIGIBILITY =
    new TreeNodeTag[CacheEligibility.Result]("ResultCacheManager.remote_cache_eligibility")

  /**
   * Tag which represents the jobGroupId of the query which inserts into the Remote Result Cache
   * for cache hits.
   * Valid values are jobGroupId String of the query execution; or null otherwise
   */
  private[execution] val REMOTE_CACHE_INSERT_JOB_GROUP_ID =
    new TreeNodeTag[String]("ResultCacheManager.remote_cache_insert_job_group_id")

  /**
   * Tag which represents the reason for a remote cache miss of the query represented by
   * LogicalPlan. Valid values are the values of RemoteCacheMissReason enum
   */
  private[execution] val REMOTE_CACHE_MISS_REASON =
    new TreeNodeTag[RemoteCacheMissReason.Value](
      "ResultCacheManager.remote_cache_miss_reason")

  /**
   * An allowlist of Spark confs that are used as part of the cache key. If the conf value
   * changes, the cache is invalidated.
   */
  val sparkConfInvalidationAllowlist: Set[ConfigEntry[_]] = Set(
    DatabricksSQLConf.THRIFTSERVER_CLOUD_STORE_BASED_SET_RETENTION_SECONDS,
    DatabricksSQLConf.CLOUD_COLLECT_MAX_RESULT_SIZE,
    DatabricksSQLConf.THRIFTSERVER_CLOUD_STORE_BASED_SET_RESULT_PERSISTENCE_MODE,
    DatabricksSQLConf.THRIFTSERVER_CLOUD_STORE_BASED_SET_TRIM_ARROW_BATCHES_TO_LIMIT
  )
}

/**
 * Joins the result cache to the collect path of the runtime's sessions, which run this rule on
 * the physical plan of each query. While result caching is on, it puts the root of a query's
 * physical plan under [[ResultCacheCollectExec]] with the logical plan it was planned from. The
 * plans inside adaptive execution (which hold query stages, or are the exchange of a new query
 * stage) and adaptive subqueries are left as they are: their adaptive root is the one under the
 * cache.
 */
object CollectThroughResultCache extends Rule[SparkPlan] {

  /** The result cache of the running SparkContext. */
  private var resultCache: Option[(SparkContext, ResultCacheManager)] = None

  def resultCacheManager(sc: SparkContext): ResultCacheManager = synchronized {
    resultCache.filter(_._1 eq sc).map(_._2).getOrElse {
      val manager = new ResultCacheManager(sc)
      resultCache = Some((sc, manager))
      manager
    }
  }

  override def apply(plan: SparkPlan): SparkPlan = {
    val logicalPlan = plan match {
      case _ if !SQLConf.get.getConf(DatabricksSQLConf.RESULT_CACHING_ENABLED) => None
      case _: ResultCacheCollectExec => None
      case aqe: AdaptiveSparkPlanExec if aqe.isSubquery => None
      case _: Exchange => None
      case aqe: AdaptiveSparkPlanExec => aqe.inputPlan.logicalLink
      case _ if plan.exists(_.isInstanceOf[QueryStageExec]) => None
      case _ => plan.logicalLink
    }
    logicalPlan.map(ResultCacheCollectExec(plan)(_)).getOrElse(plan)
  }
}

/**
 * The root of a query's physical plan whose collect goes through the result cache: the rows of
 * its child are looked up in the cache, or computed and offered to it.
 */
case class ResultCacheCollectExec(child: SparkPlan)(val logicalPlan: LogicalPlan)
  extends UnaryExecNode {

  override protected def otherCopyArgs: Seq[AnyRef] = logicalPlan :: Nil

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override protected def doExecute(): RDD[InternalRow] = child.execute()

  override def executeCollect(): Array[InternalRow] = {
    val manager = CollectThroughResultCache.resultCacheManager(sparkContext)
    manager.associateSparkToLogicalPlan(child, logicalPlan)
    val result = manager.getOrComputeResult(child)
    try {
      result.toArray
    } finally {
      result.close()
    }
  }

  override def executeTake(limit: Int): Array[InternalRow] = child.executeTake(limit)

  override def executeTail(limit: Int): Array[InternalRow] = child.executeTail(limit)

  override protected def withNewChildInternal(newChild: SparkPlan): ResultCacheCollectExec =
    copy(child = newChild)(logicalPlan)
}

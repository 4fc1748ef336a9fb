package org.apache.spark.sql.execution.qrc.remotecache

import org.apache.spark.SparkResult
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc._

/**
  * Implements caching functionality using a remote (shared across sessions) cache.
  */
trait RemoteCacheImpl[R <: SparkResult[_]] {

  /**
    * Tries to cache a result in the remote cache.
    * @param logicalPlan the logical plan to cache
    * @param canonicalizedPlan the canonicalized version of the logical plan
    * @param cacheEligibility the result of the eligibility test that determines whether and how the given plan can
    *                         be cached
    * @param tableVersions a mapping between plan's table identifiers to their current versions
    * @param sessionConfHash a hash of the session parameters that affect query plan or caching behavior, or None
    *                        if no relevant session configurations were detected
    * @param format the data format to use for caching
    * @param wrappedResult the Spark result instance to cache
    * @param executionDuration the query execution duration
    * @param executionId the ID of the execution in which this action is performed
    * @param jobGroupId the job group ID in which this action is performed
    * @return a Some instance with the cached result if it was cached successfully, or None otherwise
    */
  def tryCacheResult[CR <: R with CachedSparkResult[_]](logicalPlan: LogicalPlan,
                                                        canonicalizedPlan: Canonicalized[LogicalPlan],
                                                        cacheEligibility: CacheEligibility.Result,
                                                        tableVersions: Map[TableIdentifier, Long],
                                                        sessionConfHash: Option[String],
                                                        format: CacheDataFormat[R, CR],
                                                        wrappedResult: CR,
                                                        executionDuration: Long,
                                                        executionId: String,
                                                        jobGroupId: String): Option[R]

  /**
    * Looks up the given plan in the remote cache and returns the result.
    * @param logicalPlan the logical plan to look up (should not be canonicalized)
    * @param canonicalizedPlan the canonicalized version of the logical plan
    * @param tableVersions a mapping between plan's table identifiers to their current versions
    * @param sessionConfHash a hash of the session parameters that affect query plan or caching behavior, or None
    *                        if no relevant session configurations were detected
    * @param format the data format to use for caching
    * @param executionId the execution ID in which this action is performed
    * @param jobGroupId the job group ID in which this action is performed
    * @return a [[CacheLookupResult]] instance containing underlying cache lookup result
    */
  def lookupCachedResult[CR <: R with CachedSparkResult[_]](logicalPlan: LogicalPlan,
                                                            canonicalizedPlan: Canonicalized[LogicalPlan],
                                                            tableVersions: Map[TableIdentifier, Long],
                                                            sessionConfHash: Option[String],
                                                            format: CacheDataFormat[R, CR],
                                                            executionId: String,
                                                            jobGroupId: String): CacheLookupResult[R]
}

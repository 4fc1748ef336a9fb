/*
 * Routes query result cache writes and lookups to a remote store, but only for hybrid cloud store
 * result formats, compressed or not; any other format is refused before a remote call is made. A
 * write first records the plan's remote-cache eligibility as a tag on the logical plan, then hands
 * off to the hybrid remote cache. A lookup also hands off, and any non-fatal error becomes a miss.
 * The companion object builds the chain from Spark configuration: presigned URL requester, URL
 * handler, storage handler, then the hybrid cache. Hit and insert counters live on the hybrid
 * cache's Stats and are read or reset here.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.cloudfetch.{CloudPresignedUrlHandlerImpl, CloudPresignedUrlRequester}

import org.apache.spark.{SparkContext, SparkResult}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc._
import org.apache.spark.util.Clock

class RemoteResultCache(
    hybridResultRemoteCache: HybridResultRemoteCache)
  extends QueryResultCache with CacheEventLogger {

  // Only hybrid cloud store results (compressed or not) can be cached remotely.
  private def getRemoteCacheForFormat[R <: SparkResult[_], CR <: R with CachedSparkResult[_]](
      format: CacheDataFormat[R, CR]): Option[RemoteCacheImpl[R]] = format match {
    case _: HybridCloudStoreFormat | _: CompressedHybridCloudStoreFormat =>
      // The cast lets the hybrid cache be returned under the caller's generic result type R. A
      // null hybridResultRemoteCache gives None, so the format is then treated as unsupported.
      Option(hybridResultRemoteCache).asInstanceOf[Option[RemoteCacheImpl[R]]]
    case _ => None
  }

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
      jobGroupId: String): Option[R] = {
    logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) evaluating tryCacheResult in " +
      "remote cache")
    // The tag is set before the eligibility check, so a skipped plan still carries its reason. It
    // is replaced with UnsupportedSparkResult below if the format has no remote cache.
    logicalPlan.setTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY, cacheEligibility)
    if (cacheEligibility != CacheEligibility.CacheEligible) {
      logDebug(s"Query (id=$executionId) (statementId=$jobGroupId) not cached in remote cache " +
        s"because its plan is not eligible reason=$cacheEligibility")
      return None
    }
    // The return inside getOrElse leaves tryCacheResult itself, so an unsupported format never
    // reaches the remote cache and the caller gets None.
    val remoteCacheImpl = getRemoteCacheForFormat(format).getOrElse {
      logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) not cached because result of " +
        s"type $format is not remote cache eligible")
      logicalPlan.setTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY,
        CacheEligibility.UnsupportedSparkResult)
      return None
    }

    remoteCacheImpl.tryCacheResult(logicalPlan, canonicalizedPlan, cacheEligibility, tableVersions,
      sessionConfHash, format, wrappedResult, executionDuration, executionId, jobGroupId)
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
    val remoteCacheImpl = getRemoteCacheForFormat(format).getOrElse {
      // An unsupported format is answered as an ordinary miss carrying UnsupportedResultFormat,
      // without touching the remote store or logging.
      return new CacheLookupResult(
        None,
        0L,
        executionId,
        Some(RemoteCacheMissReason.UnsupportedResultFormat))
    }
    try {
      remoteCacheImpl.lookupCachedResult(logicalPlan, canonicalizedPlan, tableVersions,
        sessionConfHash, format, executionId, jobGroupId)
    } catch {
      // Only non-fatal throwables become a miss with reason Unknown. Fatal ones, interruptions and
      // control-flow throwables are not matched and still propagate.
      case t if scala.util.control.NonFatal(t) =>
        logError(s"Query (id=$executionId) (statementId=$jobGroupId) error in cache lookup: " +
          s"${t.getMessage}", t)
        new CacheLookupResult(
          None,
          0L,
          executionId,
          Some(RemoteCacheMissReason.Unknown))
    }
  }

  /**
   * Reads the shared hit counter on the hybrid cache, so it counts hits across every lookup made
   * through that instance.
   */
  def cacheHits: Long = {
    hybridResultRemoteCache.Stats.cacheHits.get()
  }

  /**
   * Zeroes the hit counter and the failed, successful and dropped insert counters, each with its
   * own set call.
   */
  def resetStats(): Unit = {
    hybridResultRemoteCache.Stats.cacheHits.set(0)
    hybridResultRemoteCache.Stats.failedInserts.set(0)
    hybridResultRemoteCache.Stats.successfulInserts.set(0)
    hybridResultRemoteCache.Stats.droppedInserts.set(0)
  }

}

object RemoteResultCache {

  /**
   * The trailing slash lets the value act as a path prefix when it is passed to the hybrid cache
   * as its metadata directory.
   */
  val QRC_METADATA_DIRECTORY = "qrc_metadata/"

  def apply(
      sparkContext: SparkContext,
      dbrGitHash: String,
      clock: Clock): RemoteResultCache = {
    val timeout = sparkContext.conf.get(REMOTE_RESULT_CACHE_PUT_REQUEST_TIMEOUT)
    val numRetries = sparkContext.conf.get(REMOTE_RESULT_CACHE_PUT_REQUEST_MAX_RETRIES)
    val retryInterval = sparkContext.conf.get(REMOTE_RESULT_CACHE_PUT_REQUEST_RETRY_INTERVAL)
    val refreshUrl = sparkContext.conf.get(REMOTE_RESULT_CACHE_PUT_REQUEST_REFRESH_URL)
    val uploadQueueSize = sparkContext.conf.get(REMOTE_RESULT_CACHE_UPLOAD_QUEUE_SIZE)
    val maxInlineResultSize = sparkContext.conf.get(REMOTE_RESULT_CACHE_MAX_INLINE_RESULT_SIZE)
    val metadataExpirationSeconds = sparkContext.conf.get(
      REMOTE_RESULT_CACHE_METADATA_EXPIRATION_SECONDS)

    val presignedUrlRequester = CloudPresignedUrlRequester.getInstance(sparkContext.getConf)
    // The handler gets the requester through a function, along with the put-request timeout, retry
    // count, retry interval and refresh-URL setting read above.
    val presignedUrlHandler = new CloudPresignedUrlHandlerImpl(
      () => presignedUrlRequester,
      timeout,
      numRetries,
      retryInterval,
      refreshUrl)

    val cacheStorageHandler = new CacheStorageHandler(presignedUrlHandler)

    val hybridResultRemoteCache =
      // The hybrid cache is given dbrGitHash, the storage handler, the metadata prefix, the upload
      // queue size, the inline-result size limit, the metadata expiry in seconds and the clock.
      new HybridResultRemoteCache(
        dbrGitHash,
        cacheStorageHandler,
        QRC_METADATA_DIRECTORY,
        uploadQueueSize,
        maxInlineResultSize,
        metadataExpirationSeconds,
        clock)
    new RemoteResultCache(hybridResultRemoteCache)
  }
}

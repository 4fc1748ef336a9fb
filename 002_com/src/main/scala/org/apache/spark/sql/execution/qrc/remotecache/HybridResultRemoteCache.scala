/*
 * Stores query results in a remote cloud cache and reads them back. Inserts are queued on a
 * bounded background event loop: tryCacheResult screens out oversized inline results, raises the
 * result's reference count and posts an event. The loop's onReceive then calls tryCacheResultSync,
 * which builds a SHA-256 key from the plan, table versions and settings, uploads any inline Arrow
 * bytes and writes a serialized metadata file under that key, and the result is closed afterwards.
 * Lookups rebuild the same key, download and check the metadata, then reconstruct an inline or
 * cloud-fetch result from it. Outcomes are counted in the shared atomic counters of Stats.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.{Iterator => JIterator}

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import com.nortevik.sql.cloudfetch.{CloudStoreHandlerException, FileNotFoundException}
import com.nortevik.sql.execution.arrowcollect._

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc.remotecache.CacheData.{ArrowBatchMetadata, CloudResultMetadata, InlinedResultMetadata}
import org.apache.spark.sql.execution.qrc._
import org.apache.spark.util.{Clock, EventLoopEdge => EventLoop}

/**
 * A [[RemoteCacheImpl]] implementation that uses a [[CacheStorageHandler]] for I/O with
 * the remote cloud storage provider. It supports inserting/retrieving both inline and cloud fetch
 * results.
 * @param storageHandler cloud storage handler interface
 * @param metadataFilePathPrefix prefix prepended to cache keys to form the metadata file paths
 * @param clock clock used in finding time now
 */
class HybridResultRemoteCache(
    dbrGitHash: String,
    storageHandler: CacheStorageHandler,
    metadataFilePathPrefix: String,
    uploadQueueSize: Int,
    maxInlineResultSize: Long,
    metadataExpirySeconds: Long,
    clock: Clock) extends RemoteCacheImpl[HybridCloudStoreSparkResult]
    with CacheEventLogger {

  /**
   * Results that are both hybrid and cached; this is the upper bound for every generic CR in this
   * class.
   */
  private type HCR = HybridCloudStoreSparkResult with CachedSparkResult[_]

  /**
   * Caller threads bump droppedInserts and cacheHits while the upload loop thread bumps the
   * success and failure counts, so each counter is an AtomicLong and can be incremented without a
   * lock.
   */
  object Stats {
    /**
     * Incremented when tryPost refuses an event because the upload queue is at capacity.
     */
    val droppedInserts = new AtomicLong()
    val successfulInserts = new AtomicLong()
    val failedInserts = new AtomicLong()
    val cacheHits = new AtomicLong()
  }

  /**
   * Event posted to the async upload loop
   */
  private case class CacheUploadEvent[CR <: HCR](
      canonicalizedPlan: Canonicalized[LogicalPlan],
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[HybridCloudStoreSparkResult, CR],
      result: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String,
      createdAt: Instant)

  def stop(): Unit = {
    uploadEventLoop.stop()
  }

  /**
   * Created on first access, which is the start() call made during construction. maxCapacity
   * bounds the queue, so tryPost can refuse an event instead of letting the queue grow.
   */
  private lazy val uploadEventLoop =
    new EventLoop[CacheUploadEvent[_ <: HCR]](
      "HybridResultRemoteCache-Uploader",
      maxCapacity = uploadQueueSize) {

      // Runs the synchronous insert for one queued event. Non-fatal failures are logged and
      // counted rather than propagated, and the finally block closes the result whether the upload
      // succeeded or not.
      override def onReceive(event: CacheUploadEvent[_ <: HCR]): Unit =
        try {
          tryCacheResultSync(
            event.canonicalizedPlan,
            event.tableVersions,
            event.sessionConfHash,
            event.format,
            event.result,
            event.executionDuration,
            event.executionId,
            event.jobGroupId,
            event.createdAt)
          logInfo(s"Query (id=${event.executionId}) (statementId=${event.jobGroupId}) " +
            s"successfully cached result in remote cache")
          Stats.successfulInserts.incrementAndGet()
        } catch {
          case NonFatal(e) =>
            logError(s"Query (id=${event.executionId}) (statementId=${event.jobGroupId}) " +
              s"failed to cache result in remote cache", e)
            Stats.failedInserts.incrementAndGet()
        } finally {
          // Releases the reference taken by increaseRefCount in tryCacheResult before the event
          // was posted.
          event.result.close()
        }

      override def onError(e: Throwable): Unit = {}
    }
  // Started in the constructor, so events can be posted as soon as the cache exists; stop() ends
  // the loop.
  uploadEventLoop.start()

  /**
   * Generates the cache key used to index the result data and metadata
   */
  private[remotecache] def generateCacheKey(
      format: CacheDataFormat[HybridCloudStoreSparkResult, _],
      canonicalizedPlan: Canonicalized[LogicalPlan],
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String]): Option[String] = {

    // The build hash and the format key are always part of the key. The session hash is added only
    // when defined, so Some("h") adds the entry "sessionConfHash" -> "h", while None leaves a
    // two-entry map and therefore yields a different key.
    val metadata = Map(
        "dbrGitHash" -> dbrGitHash,
        "resultFormat" -> format.cacheKey) ++
        sessionConfHash.map("sessionConfHash" -> _)
    // Table versions are part of the key inputs, so a new version of any referenced table produces
    // a new key.
    val cacheKeyComponents = CacheKeyComponents(
        canonicalizedPlan, tableVersions.toSeq, metadata)

    // A None from the builder is passed through, so the insert skips the upload and a lookup
    // reports CacheKeyConstructionError. On success the prefix is prepended to form the metadata
    // path; for example, prefix "cache/" with key "ab12" gives "cache/ab12".
    CacheKeyBuilder.getSha256CacheKeyBuilder.tryBuildCacheKey(cacheKeyComponents)
        .map(cacheKey => s"$metadataFilePathPrefix$cacheKey")
  }

  /**
   * Tries to cache the given query result remotely by queueing an asynchronous upload. Results
   * are not cached if the inline result is too big or if the upload queue is full.
   */
  override def tryCacheResult[CR <: HCR](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      cacheEligibility: CacheEligibility.Result,
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[HybridCloudStoreSparkResult, CR],
      wrappedResult: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String): Option[HybridCloudStoreSparkResult] = {
    // Only inline results are size-limited, since a cloud result's metadata just lists its files.
    // For example, with maxInlineResultSize 1000 an inline result of 1500 compressed bytes is
    // tagged InlineResultSize and returned before its reference count is touched.
    if (!wrappedResult.isCloudResult &&
      wrappedResult.totalCompressedBytesCollected > maxInlineResultSize) {
      logInfo(s"Query (id=${executionId}) not cached remotely " +
        s"because the inline result size is too large.")
      logicalPlan.setTagValue(
        ResultCacheManager.REMOTE_CACHE_ELIGIBILITY, CacheEligibility.InlineResultSize)
      return None
    }
    // Take an extra reference before posting, so the result stays open for the loop thread after
    // the caller releases its own reference.
    wrappedResult.increaseRefCount()
    // createdAt is taken at enqueue time, so the expiry check in lookupCachedResult counts from
    // when the insert was queued, not from when the upload finished.
    val queued = uploadEventLoop.tryPost(CacheUploadEvent(
      canonicalizedPlan = canonicalizedPlan,
      tableVersions = tableVersions,
      sessionConfHash = sessionConfHash,
      format = format,
      result = wrappedResult,
      executionDuration = executionDuration,
      executionId = executionId,
      jobGroupId = jobGroupId,
      createdAt = Instant.ofEpochMilli(clock.getTimeMillis)
    ))
    // A refused event never reaches onReceive, so the extra reference taken above must be released
    // here instead.
    if (!queued) {
      wrappedResult.close()
      Stats.droppedInserts.incrementAndGet()
      logWarning(s"Query (id=${executionId}) (statementId=${jobGroupId}) not cached " +
          s"remotely because system overloaded with too many concurrent events")
      logicalPlan.setTagValue(
        ResultCacheManager.REMOTE_CACHE_ELIGIBILITY, CacheEligibility.UploadCapacityExceeded)
    }

    // returns None because this implementation of result cache is asynchronous
    None
  }

  /**
   * Performs the insert on the calling thread, which is the upload loop thread. If the key cannot
   * be built, nothing is written and nothing is thrown. Any exception from the uploads propagates
   * to onReceive. Inline data is uploaded before the metadata file, so a metadata file is written
   * only after its inline upload has returned.
   */
  private[remotecache] def tryCacheResultSync[CR <: HCR](
      canonicalizedPlan: Canonicalized[LogicalPlan],
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[HybridCloudStoreSparkResult, _],
      result: CR,
      executionDuration: Long,
      executionId: String,
      jobGroupId: String,
      createdAt: Instant): Unit = {
    val cacheKeyOpt = generateCacheKey(format, canonicalizedPlan, tableVersions, sessionConfHash)
    cacheKeyOpt.foreach { cacheKey =>
      // Cloud results already live in storage, so only their file descriptors are recorded. Inline
      // results must have their bytes uploaded first.
      val resultMetadata = if (result.isCloudResult) {
        getCacheMetadataForCloudResult(result)
      } else {
        uploadInlineResultAndGetCacheMetadata(result, storageHandler, executionId, jobGroupId)
      }
      val cachedData = CacheData(
          resultMetadata,
          tableVersions,
          executionDuration,
          createdAt,
          jobGroupId)
      // Serialization and upload are wrapped separately, so each step is recorded under its own
      // name.
      val serializedData = recordLatency(
        executionId, jobGroupId, "remoteCacheSerializeMetadataFile") {
        CacheDataSerializer.serialize(cachedData)
      }
      recordLatency(executionId, jobGroupId, "remoteCacheUploadMetadataFile") {
        storageHandler.uploadMetadataFile(cacheKey, serializedData)
      }
    }
  }

  /**
   * Each miss returns a CacheLookupResult with no result, zero duration and a reason instead of
   * throwing. Only the two storage exceptions below are caught; a deserialization failure or any
   * other exception propagates to the caller.
   */
  override def lookupCachedResult[CR <: HCR](
      logicalPlan: LogicalPlan,
      canonicalizedPlan: Canonicalized[LogicalPlan],
      tableVersions: Map[TableIdentifier, Long],
      sessionConfHash: Option[String],
      format: CacheDataFormat[HybridCloudStoreSparkResult, CR],
      executionId: String,
      jobGroupId: String): CacheLookupResult[HybridCloudStoreSparkResult] = {
    val cacheKeyOpt = recordLatency(executionId, jobGroupId, "remoteCacheKeyGeneration") {
      generateCacheKey(format, canonicalizedPlan, tableVersions, sessionConfHash)
    }
    if (cacheKeyOpt.isEmpty) {
      logicalPlan.setTagValue(
        ResultCacheManager.REMOTE_CACHE_ELIGIBILITY,
        CacheEligibility.CacheKeyConstructionError)
      return CacheLookupResult(
        None, 0, executionId, Some(RemoteCacheMissReason.CacheKeyConstructionError))
    }
    val serializedMetadata: Array[Byte] = try {
      recordLatency(executionId, jobGroupId, "remoteCacheDownloadMetadataFile") {
        storageHandler.downloadMetadataFile(cacheKeyOpt.get)
      }
    } catch {
      // Checked first so that an absent metadata file is reported as an ordinary MissingMetadata
      // miss at info level. Other storage errors are logged as errors.
      case _: FileNotFoundException =>
        logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) cache miss because " +
          s"the metadata file was not found")
        return CacheLookupResult(
          None, 0, executionId, Some(RemoteCacheMissReason.MissingMetadata))
      case _: CloudStoreHandlerException =>
        logError(s"Query (id=$executionId) (statementId=$jobGroupId) failure in downloading " +
            s"the metadata file from cache")
        return CacheLookupResult(
          None, 0, executionId, Some(RemoteCacheMissReason.CloudStoreException))
    }
    logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) the metadata file " +
      s"was successfully downloaded")
    val cachedData = recordLatency(
      executionId, jobGroupId, "remoteCacheDeserializeMetadataFile") {
      CacheDataSerializer.deserialize(serializedMetadata)
    }
    // Metadata is stale only when createdAt plus the expiry is strictly before now. For example,
    // with createdAt at second 1000 and an expiry of 60, a lookup at second 1060 still hits and
    // one at second 1061 misses.
    if (cachedData.createdAt.plusSeconds(metadataExpirySeconds)
        .isBefore(Instant.ofEpochMilli(clock.getTimeMillis()))) {
      return CacheLookupResult(
        None, 0, executionId, Some(RemoteCacheMissReason.StaleMetadata))
    }
    // Versions already feed the key, so a mismatch here can only mean that different inputs
    // produced the same key; comparing the full map keeps such a result from being served.
    if (cachedData.tableVersions != tableVersions) {
      // in case we ever see a collision of cacheKey due to cacheKey string being an insufficient
      // identifier of a logical plan
      return CacheLookupResult(
        None, 0, executionId, Some(RemoteCacheMissReason.CacheCollision))
    }
    // When reconstruction fails, the reason from the helper becomes the miss reason returned to
    // the caller.
    val (sparkResultOpt, cacheMissReasonOpt) = getSparkResultFromCacheMetadata(
      cachedData.resultMetadata, storageHandler, executionId, jobGroupId)
    // On a hit, the inserting job group is tagged on the plan and the original query's execution
    // duration is reported; on a miss the duration is 0.
    val executionDuration = if (sparkResultOpt.isDefined) {
      logicalPlan.setTagValue(
          ResultCacheManager.REMOTE_CACHE_INSERT_JOB_GROUP_ID, cachedData.jobGroupId)
      Stats.cacheHits.incrementAndGet()
      cachedData.executionDuration
    } else {
      0L
    }
    CacheLookupResult(sparkResultOpt, executionDuration, executionId, cacheMissReasonOpt)
  }

  /**
   * Records only references and sizes for each cloud file; the files themselves stay where the
   * query wrote them.
   */
  private def getCacheMetadataForCloudResult(
      result: HybridCloudStoreSparkResult): CacheData.ResultMetadata = {
    val cloudFiles = result.getAsCloudResults.iterator().asScala.map(file =>
      CacheData.CloudFileMetadata(
          file.batch,
          file.rowCount,
          file.compressedBytes,
          file.uncompressedBytes)).toSeq
    CacheData.CloudResultMetadata(cloudFiles)
  }

  /**
   * Returns metadata of the inline result and uploads batches of inline results to the secret file.
   */
  private def uploadInlineResultAndGetCacheMetadata(
      result: HybridCloudStoreSparkResult,
      cacheStorageHandler: CacheStorageHandler,
      executionId: String,
      jobGroupId: String): CacheData.ResultMetadata = {
    // Materialized once because the batches are read twice: once for sizes and once for contents.
    val arrowBatches = result.getAsArrowResults.toArray
    // Per-batch metadata keeps the same order as the concatenated contents, which the lookup
    // relies on to slice the bytes back into batches.
    val batchMetadata: Seq[CacheData.ArrowBatchMetadata] = arrowBatches.map (batch =>
      CacheData.ArrowBatchMetadata(
        batch.rowCount, batch.compressedBytes.toInt, batch.uncompressedBytes.toInt))
    // All batch bytes are joined in batch order into one buffer that is stored as a single file.
    val batchContents = arrowBatches.flatMap(_.batch)
    // When there are no bytes, nothing is uploaded and the path is None. The lookup then uses an
    // empty array, which passes its size check only if every batch records zero compressed bytes.
    val secretFilePath = if (batchContents.length > 0) {
      recordLatency(executionId, jobGroupId, "remoteCacheWriteSmallSparkResult") {
        // Option turns a null path returned by the handler into None.
        Option(cacheStorageHandler.uploadInlineResults(batchContents))
      }
    } else {
      None
    }
    CacheData.InlinedResultMetadata(secretFilePath, batchMetadata)
  }

  /**
   * Gets the reconstituted inline or cloud fetch `HybridCloudStoreSparkResult` from the cache
   * metadata, or the reason it could not be reconstituted.
   */
  private def getSparkResultFromCacheMetadata(
      cachedResultMetadata: CacheData.ResultMetadata,
      storageHandler: CacheStorageHandler,
      executionId: String,
      jobGroupId: String)
  : (Option[HybridCloudStoreSparkResult], Option[RemoteCacheMissReason.Value]) = {
    cachedResultMetadata match {
      case CloudResultMetadata(metadata) =>
        // Cloud files are not downloaded here. The rebuilt result only points at the stored files,
        // and their existence is not checked.
        val cloudFiles = metadata.map(
            file => CloudFile(
              file.numRows, file.uncompressedBytes, file.compressedBytes, file.filePath, 0))
        val sparkResult = getCloudSparkResult(cloudFiles)
        (Some(sparkResult), None)
      case InlinedResultMetadata(filePathOpt, batchMetadata) =>
        // One download returns the bytes of every batch concatenated together.
        val serializedArrowBytes = if (filePathOpt.isDefined) {
          try {
            recordLatency(executionId, jobGroupId, "remoteCacheReadSmallSparkResult") {
              storageHandler.downloadResult(filePathOpt.get)
            }
          } catch {
            case e: FileNotFoundException =>
              logError(s"Query (id=$executionId) (statementId=$jobGroupId) " +
                  s"inline results file was not found, err: $e")
              return (None, Option(RemoteCacheMissReason.MissingInlineResults))
            case e: CloudStoreHandlerException =>
              logInfo(s"Query (id=$executionId) (statementId=$jobGroupId) " +
                  s"failed to download inline results file, err: $e")
              return (None, Option(RemoteCacheMissReason.CloudStoreException))
          }
        } else {
          Array[Byte]()
        }
        val resultSize = batchMetadata.map(_.compressedBytes).sum
        // Integrity check: the downloaded length must equal the sum of the recorded compressed
        // sizes. For example, batches of 100 and 50 bytes require exactly 150 bytes; any other
        // length gives MalformedCacheData.
        if (serializedArrowBytes.length != batchMetadata.map(_.compressedBytes).sum) {
          logInfo(s"Query (statementId=$jobGroupId) (id=$executionId) " +
            s"inline results cannot be recreated from cached data, " +
            s"size of serialized contents is ${serializedArrowBytes.length}B but cumulative " +
            s"size in cache metadata is ${resultSize}B")
          return (None, Option(RemoteCacheMissReason.MalformedCacheData))
        }
        // Running offset into the downloaded bytes. With sizes 100 and 50, the batches take the
        // slices [0,100) and [100,150).
        var cumBytes = 0
        val arrowBatches = batchMetadata.map { case ArrowBatchMetadata(
            len, compressedLength, uncompressedLength) =>
          val arrowBatch = ArrowBatch(
              len,
              uncompressedLength,
              compressedLength,
              serializedArrowBytes.slice(cumBytes, cumBytes + compressedLength))
          cumBytes += compressedLength
          arrowBatch
        }
        val sparkResult = getInlineSparkResult(arrowBatches)
        (Some(sparkResult), None)
    }
  }

  /**
   * Wraps file descriptors into a hybrid result that only refers to cloud files. close does
   * nothing because no data is held in memory, and the upload counters are zero because this query
   * uploaded nothing.
   */
  private def getCloudSparkResult(
      cloudFiles: Seq[CloudFile]): HybridCloudStoreSparkResult = {
    val cloudResult = new CloudStoreSparkResult {
      override val totalUncompressedBytesCollected: Long =
        cloudFiles.map(_.uncompressedBytes).sum
      override val totalCompressedBytesCollected: Long =
        cloudFiles.map(_.compressedBytes).sum
      override val totalFilesCollected: Int = cloudFiles.length
      // The row count is the sum of the per-file row counts.
      override val length: Int = cloudFiles.map(_.rowCount).sum
      override def toArray: Array[CloudFile] = cloudFiles.toArray
      override def iterator(): JIterator[CloudFile] = cloudFiles.iterator.asJava
      override def close(): Unit = {}
      override val getTotalDataCollected: Long = totalUncompressedBytesCollected
      override val totalUploadAttempts: Int = 0
      override val partitionBuckets: Map[Long, Int] = Map.empty
    }
    // wrap cloud fetch result into the hybrid type HybridCloudStoreSparkResult
    val sparkResult = new HybridCloudStoreSparkResult {
      override def isCloudResult: Boolean = true
      // Throws because this result is cloud-backed, so callers must check isCloudResult before
      // asking for inline batches.
      override def getAsArrowResults: ArrowBatchSparkResult = throw new
          IllegalArgumentException(
        "results are stored in cloud, can't be retrieved inline")
      override def getAsCloudResults: CloudStoreSparkResult = cloudResult
      override val totalFilesCollected: Long = cloudResult.totalFilesCollected
      override val totalUncompressedBytesCollected: Long =
        cloudResult.totalUncompressedBytesCollected
      override val totalCompressedBytesCollected: Long =
        cloudResult.totalCompressedBytesCollected
      override val length: Int = cloudResult.length
      override def toArray: Array[BatchedResult] =
        cloudFiles.toArray
      override def iterator: JIterator[BatchedResult] =
        // The cast is needed because Java iterators are invariant, even though every CloudFile is
        // a BatchedResult, as toArray above shows.
        cloudFiles.iterator.asJava.asInstanceOf[JIterator[BatchedResult]]
      override def close(): Unit = {}
      override val getTotalDataCollected: Long = totalCompressedBytesCollected
      override val numAvoidedCloudFetchFiles: Int = 0
      override val numAvoidedCloudFetchFilesOnDriver: Int = 0
      override val totalRawBytesUploadedFromDriver: Long = 0
      override val numTaskUploadsFromDriver: Int = 0
      override val totalUploadDriverLatency: Long = 0
      override val partitionBuckets: Map[Long, Int] = Map.empty
    }
    sparkResult
  }

  /**
   * Inline counterpart of getCloudSparkResult. The batches are held in memory, so
   * totalFilesCollected is 0 and close has nothing to release.
   */
  private def getInlineSparkResult(
      arrowBatches: Seq[ArrowBatch]): HybridCloudStoreSparkResult = {
    val arrowResult = new ArrowBatchSparkResult {
      override val totalUncompressedBytesCollected: Long =
        arrowBatches.map(_.uncompressedBytes).sum
      override val totalCompressedBytesCollected: Long =
        arrowBatches.map(_.compressedBytes).sum
      override val length: Int = arrowBatches.map(_.rowCount).sum
      override def toArray: Array[ArrowBatch] = arrowBatches.toArray
      override def iterator(): JIterator[ArrowBatch] = arrowBatches.iterator.asJava
      override def close(): Unit = {}
      override val getTotalDataCollected: Long = totalUncompressedBytesCollected
      override val partitionBuckets: Map[Long, Int] = Map.empty
    }
    // wrap spark result into the hybrid type HybridCloudStoreSparkResult
    val sparkResult = new HybridCloudStoreSparkResult {
      override def isCloudResult: Boolean = false
      override def getAsArrowResults: ArrowBatchSparkResult = arrowResult
      // Throws because this result is inline only, so callers must check isCloudResult before
      // asking for cloud files.
      override def getAsCloudResults: CloudStoreSparkResult = throw new
          IllegalArgumentException(
        "cloud results requested but results can only be retrieved inline")
      override val totalFilesCollected: Long = 0
      override val totalUncompressedBytesCollected: Long =
        arrowResult.totalUncompressedBytesCollected
      override val totalCompressedBytesCollected: Long =
        arrowResult.totalCompressedBytesCollected
      override val length: Int = arrowResult.length
      override def toArray: Array[BatchedResult] = arrowBatches.toArray
      override def iterator: JIterator[BatchedResult] =
        // The same invariance cast as in the cloud variant, here widening ArrowBatch to
        // BatchedResult.
        arrowBatches.iterator.asJava.asInstanceOf[JIterator[BatchedResult]]
      override def close(): Unit = {}
      override val getTotalDataCollected: Long = totalCompressedBytesCollected
      override val numAvoidedCloudFetchFiles: Int = 0
      override val numAvoidedCloudFetchFilesOnDriver: Int = 0
      override val totalRawBytesUploadedFromDriver: Long = 0
      override val numTaskUploadsFromDriver: Int = 0
      override val totalUploadDriverLatency: Long = 0
      override val partitionBuckets: Map[Long, Int] = Map.empty
    }
    sparkResult
  }
}

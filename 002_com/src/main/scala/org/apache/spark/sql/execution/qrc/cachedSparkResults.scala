/*
 * Defines the formats in which query results can be collected and cached, plus reference-counted
 * wrappers that let a cached result be shared. Each format's collect turns a SparkPlan into its
 * result type through a collector, and its toCachedResult wraps that result. The wrapper's
 * formatKey points back to an equivalent format. Readers call increaseRefCount or
 * tryIncreaseRefCount before use and close() when done. Eviction calls tryCloseResult, which
 * closes the underlying result at once if it is unused, or else when the last reader closes. All
 * counter updates run under the wrapper's own monitor.
 */
package org.apache.spark.sql.execution.qrc

import com.nortevik.sql.execution.arrowcollect._

import org.apache.spark.SparkResult
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.collect.InternalRowSparkResult
import org.apache.spark.sql.execution.{SizeLimitedRowMemoryAllocator, SparkPlan}

/**
 * An abstract DataFormat for caching query results.
 */
private[execution] sealed trait CacheDataFormat[R <: SparkResult[_], CR <: R with CachedSparkResult[_]]
  extends CacheDataFormatKey {

  /**
   * whether to support storing Result Bytes in remote stores
   */
  def isRemoteCacheable: Boolean

  /** Wraps the underlying result into a CachedSparkResult of this particular format. */
  def toCachedResult(result: R): CR

  /**
   * Collects without an offset; every concrete format must provide this.
   */
  def collect(
    plan: SparkPlan,
    limit: Int,
    executorsCompress: Boolean,
    driverDecompress: Boolean,
    maxBytesPerFile: Int,
    hybridUploadMode: HybridUploadMode,
    trimArrowBatchesToLimit: Boolean): R

  /**
   * Offset-aware collect, whose default throws UnsupportedOperationException naming the format's
   * class; InternalRowFormat is the only format here that overrides it.
   */
  def collect(
    plan: SparkPlan,
    limit: Int,
    numRowsToSkip: Int,
    executorsCompress: Boolean,
    driverDecompress: Boolean,
    maxBytesPerFile: Int,
    hybridUploadMode: HybridUploadMode,
    trimArrowBatchesToLimit: Boolean): R = {
    throw new UnsupportedOperationException(s"Do not support SQL OFFSET with ${this.getClass.getSimpleName}")
  }
}

case object InternalRowFormat
  extends CacheDataFormat[InternalRowSparkResult, CachedInternalRowSparkResult] {
  /**
   * Not remote-cacheable, so its results can only be kept locally.
   */
  override def isRemoteCacheable: Boolean = false
  override def toCachedResult(result: InternalRowSparkResult) = new CachedInternalRowSparkResult(result)
  override def collect(
      plan: SparkPlan,
      limit: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimArrowBatchesToLimit: Boolean): InternalRowSparkResult =
    // Forwards to the offset overload with numRowsToSkip = 0, so a plain collect is an offset
    // collect that skips nothing.
    collect(
      plan,
      limit,
      0,
      executorsCompress,
      driverDecompress,
      maxBytesPerFile,
      hybridUploadMode,
      trimArrowBatchesToLimit)

  override def collect(
      plan: SparkPlan,
      limit: Int,
      numRowsToSkip: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimArrowBatchesToLimit: Boolean): InternalRowSparkResult = {
    // Only the limit and skip count reach the collector; the compression, file-size, upload-mode
    // and trim arguments are ignored by this format.
    org.apache.spark.sql.execution.collect.Collector.collect(plan, limit, numRowsToSkip)
  }

  /**
   * Derived from the object's runtime class, so each format object gets its own key.
   */
  override val cacheKey: String = this.getClass.getSimpleName
}

case object ArrowBatchFormat
  extends CacheDataFormat[ArrowBatchSparkResult, CachedArrowBatchSparkResult] {
  override def isRemoteCacheable: Boolean = false
  override def toCachedResult(result: ArrowBatchSparkResult) =
    // The result is passed through unchanged; compressed = false only tags the wrapper so its
    // formatKey resolves back to ArrowBatchFormat.
    new CachedArrowBatchSparkResult(result, compressed = false)
  override def collect(
      plan: SparkPlan,
      limit: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimArrowBatchesToLimit: Boolean): ArrowBatchSparkResult =
    // Compression is driven by the caller's executorsCompress and driverDecompress flags, not by
    // the format; maxBytesPerFile, hybridUploadMode and the trim flag are ignored.
    ArrowBatchCollector.collect(plan, executorsCompress, driverDecompress, limit)

  override val cacheKey: String = this.getClass.getSimpleName
}

case object CompressedArrowBatchFormat
  extends CacheDataFormat[ArrowBatchSparkResult, CachedArrowBatchSparkResult] {
  override def isRemoteCacheable: Boolean = false
  override def toCachedResult(result: ArrowBatchSparkResult) =
    new CachedArrowBatchSparkResult(result, compressed = true)
  override def collect(
      plan: SparkPlan,
      limit: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimArrowBatchesToLimit: Boolean): ArrowBatchSparkResult =
    // Makes the same call as ArrowBatchFormat; the two formats differ only in the wrapper's
    // compressed tag and in their cache keys.
    ArrowBatchCollector.collect(plan, executorsCompress, driverDecompress, limit)

  override val cacheKey: String = this.getClass.getSimpleName
}

/** Stores results in a hybrid of ArrowBatches and CloudFetch format */
case class HybridCloudStoreFormat(
    resultFormat: ResultFormatOptions)
  extends CacheDataFormat[HybridCloudStoreSparkResult, CachedHybridCloudStoreSparkResult] {
  /**
   * Hybrid results may be stored in remote stores, unlike the Arrow and row formats.
   */
  override def isRemoteCacheable: Boolean = true
  override def collect(
      plan: SparkPlan,
      limit: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimBatchesToRowLimit: Boolean): HybridCloudStoreSparkResult =
    // The caller's executorsCompress and driverDecompress are ignored here; compression is fixed
    // off by this format, and resultFormat is forwarded to the collector.
    CloudStoreCollector.hybridCollect(
      plan,
      limit,
      maxBytesPerFile,
      useCompression = false,
      hybridUploadMode = hybridUploadMode,
      trimBatchesToRowLimit = trimBatchesToRowLimit,
      resultFormat = resultFormat)

  override def toCachedResult(result: HybridCloudStoreSparkResult): CachedHybridCloudStoreSparkResult =
    new CachedHybridCloudStoreSparkResult(result, resultFormat, compressed = false)

  /**
   * Appends the options' own key, so two instances with different ResultFormatOptions produce
   * different cache keys.
   */
  override def cacheKey: String = this.getClass.getSimpleName + ":" + resultFormat.cacheKey
}

/** Stores results in a compressed hybrid of ArrowBatches and CloudFetch format */
case class CompressedHybridCloudStoreFormat(
    resultFormat: ResultFormatOptions)
  extends CacheDataFormat[HybridCloudStoreSparkResult, CachedHybridCloudStoreSparkResult] {
  override def isRemoteCacheable: Boolean = true
  override def collect(
      plan: SparkPlan,
      limit: Int,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      maxBytesPerFile: Int,
      hybridUploadMode: HybridUploadMode,
      trimArrowBatchesToLimit: Boolean): HybridCloudStoreSparkResult =
    // Same as HybridCloudStoreFormat except that useCompression is fixed to true.
    CloudStoreCollector.hybridCollect(
      plan,
      limit,
      maxBytesPerFile,
      useCompression = true,
      hybridUploadMode = hybridUploadMode,
      trimBatchesToRowLimit = trimArrowBatchesToLimit,
      resultFormat = resultFormat)

  override def toCachedResult(result: HybridCloudStoreSparkResult): CachedHybridCloudStoreSparkResult =
    new CachedHybridCloudStoreSparkResult(result, resultFormat, compressed = true)

  override def cacheKey: String = this.getClass.getSimpleName + ":" + resultFormat.cacheKey
}

/**
 * A wrapper over the specific SparkResult cached.
 *
 */
trait CachedSparkResult[T] extends SparkResult[T] {

  /**
   * Number of live readers, changed only inside synchronized blocks on this instance.
   */
  private[this] var numRefs = 0
  /**
   * Set once eviction begins and never reset; from then on no new references are handed out.
   */
  private[this] var markedToBeDeleted = false
  private[execution] def formatKey: CacheDataFormatKey

  /** Returns the SparkResult instance this is caching. */
  def internalResultSet: SparkResult[T]

  override def length: Int = internalResultSet.length

  override def getTotalDataCollected: Long = internalResultSet.getTotalDataCollected

  /**
   * Each call must match an earlier successful increase, or the count drops below zero and the
   * assertion fails. For example, with two readers and tryCloseResult already called, the first
   * close takes the count from 2 to 1 and does nothing; the second takes it to 0 and closes the
   * underlying result.
   */
  override def close(): Unit = synchronized {
    numRefs -= 1
    assert(numRefs >= 0, "Number of References on CachedSparkResult cannot be negative")
    if (numRefs == 0 && markedToBeDeleted) {
      internalResultSet.close()
    }
  }

  /**
   * Attempts to call close on the underlying result.
   * Close will only be called if the underlying result has no references.
   *
   * If there are still references held, close() will be called upon the last reference being dropped.
   */
  def tryCloseResult(): Unit = synchronized {
    // Set before checking the count, so any tryIncreaseRefCount that takes the lock afterwards
    // returns false instead of reviving a result that is being closed.
    markedToBeDeleted = true
    // When readers are still active, the actual close is deferred to the close() that brings the
    // count to zero.
    if (numRefs == 0) {
      internalResultSet.close()
    }
  }

  /**
   * Asserting variant: the caller must already know the result is not marked for deletion;
   * otherwise use tryIncreaseRefCount.
   */
  def increaseRefCount(): Unit = synchronized {
    assert(!markedToBeDeleted)
    numRefs += 1
  }

  /**
   * Attempts to increase reference count to the underlying result.
   * Returns false if the result has already been closed, and is not accepting references.
   * Returns true and increase the number of references otherwise.
   */
  def tryIncreaseRefCount(): Boolean = synchronized {
    // The check and the increment share one lock, so no reference can be taken between marking and
    // closing.
    if (!markedToBeDeleted) {
      numRefs += 1
      true
    } else {
      false
    }
  }

  /**
   * Read under the lock for visibility; the value can change as soon as the lock is released.
   */
  def currentRefCount: Int = synchronized {
    numRefs
  }
}

class CachedInternalRowSparkResult(
    val internalResultSet: InternalRowSparkResult)
  extends InternalRowSparkResult with CachedSparkResult[InternalRow] {

  override private[execution] def formatKey: CacheDataFormatKey = InternalRowFormat

  override def scalaIterator(copyRows: Boolean,
      allocator: SizeLimitedRowMemoryAllocator): Iterator[InternalRow] =
    // Iteration is delegated straight to the wrapped result; the copyRows and allocator arguments
    // are passed through unchanged.
    internalResultSet.scalaIterator(copyRows, allocator)
}

class CachedArrowBatchSparkResult(
    val internalResultSet: ArrowBatchSparkResult,
    compressed: Boolean)
  extends ArrowBatchSparkResult with CachedSparkResult[ArrowBatch] {

  def totalUncompressedBytesCollected: Long = internalResultSet.totalUncompressedBytesCollected

  def totalCompressedBytesCollected: Long = internalResultSet.totalCompressedBytesCollected

  def partitionBuckets: Map[Long, Int] = internalResultSet.partitionBuckets

  /**
   * Maps the compressed tag back to its format, so a result wrapped by CompressedArrowBatchFormat
   * reports CompressedArrowBatchFormat.
   */
  override private[execution] def formatKey: CacheDataFormatKey =
    if (compressed) CompressedArrowBatchFormat else ArrowBatchFormat
  override def iterator: java.util.Iterator[ArrowBatch] = internalResultSet.iterator
  override def toArray: Array[ArrowBatch] = internalResultSet.toArray
}

class CachedHybridCloudStoreSparkResult(
    val internalResultSet: HybridCloudStoreSparkResult,
    resultFormat: ResultFormatOptions,
    compressed: Boolean)
  extends HybridCloudStoreSparkResult
    with CachedSparkResult[BatchedResult] {
  /**
   * All statistics, iterators and arrays below come straight from the wrapped hybrid result.
   */
  override def totalFilesCollected: Long = internalResultSet.totalFilesCollected

  override def totalUncompressedBytesCollected: Long = internalResultSet.totalUncompressedBytesCollected

  override def totalCompressedBytesCollected: Long = internalResultSet.totalCompressedBytesCollected

  override def numAvoidedCloudFetchFiles: Int = internalResultSet.numAvoidedCloudFetchFiles

  override def totalRawBytesUploadedFromDriver: Long = internalResultSet.totalRawBytesUploadedFromDriver

  override def numTaskUploadsFromDriver: Int = internalResultSet.numTaskUploadsFromDriver

  override def totalUploadDriverLatency: Long = internalResultSet.totalUploadDriverLatency

  override def iterator: java.util.Iterator[BatchedResult] = internalResultSet.iterator

  override def toArray: Array[BatchedResult] = internalResultSet.toArray

  override def partitionBuckets: Map[Long, Int] = internalResultSet.partitionBuckets

  override def numAvoidedCloudFetchFilesOnDriver: Int = internalResultSet.numAvoidedCloudFetchFilesOnDriver

  /**
   * Builds an Arrow view whose data comes from the wrapped result's Arrow form, but whose close()
   * goes to this wrapper. Closing the view therefore releases one reference on the cached entry
   * rather than closing the Arrow data directly.
   */
  override def getAsArrowResults: ArrowBatchSparkResult = {
    val base = this
    val arrowResults = internalResultSet.getAsArrowResults
    new ArrowBatchSparkResult {
      override def length: Int = arrowResults.length
      override def getTotalDataCollected = arrowResults.getTotalDataCollected
      override def toArray: Array[ArrowBatch] = arrowResults.toArray
      override def iterator: java.util.Iterator[ArrowBatch] = arrowResults.iterator
      // Routes to the shared reference count; closing the view twice would drop two references.
      override def close(): Unit = base.close()
      override def totalUncompressedBytesCollected(): Long = arrowResults.totalUncompressedBytesCollected
      override def totalCompressedBytesCollected(): Long = arrowResults.totalCompressedBytesCollected
      override def partitionBuckets: Map[Long, Int] = arrowResults.partitionBuckets
    }
  }

  /**
   * Cloud-file counterpart of getAsArrowResults: the data and statistics come from the wrapped
   * result, and close() releases a reference on this wrapper.
   */
  override def getAsCloudResults: CloudStoreSparkResult = {
    val base = this
    val cloudResults = internalResultSet.getAsCloudResults
    new CloudStoreSparkResult {
      override def length: Int = cloudResults.length
      override def getTotalDataCollected: Long = cloudResults.getTotalDataCollected
      override def toArray: Array[CloudFile] = cloudResults.toArray
      override def iterator: java.util.Iterator[CloudFile] = cloudResults.iterator
      // As with the Arrow view, this decrements this wrapper's count instead of closing
      // cloudResults.
      override def close(): Unit = base.close()
      override def totalUncompressedBytesCollected(): Long =
        cloudResults.totalUncompressedBytesCollected
      override def totalCompressedBytesCollected(): Long = cloudResults.totalCompressedBytesCollected
      override def totalFilesCollected: Int = cloudResults.totalFilesCollected
      override def totalUploadAttempts: Int = cloudResults.totalUploadAttempts
      override def partitionBuckets: Map[Long, Int] = cloudResults.partitionBuckets
    }
  }

  override def isCloudResult: Boolean = internalResultSet.isCloudResult

  override private[execution] def formatKey: CacheDataFormatKey =
    // Builds a new format instance on each call from the stored flag and options. Its cacheKey
    // equals that of the format that created this wrapper, because both use the same class and
    // resultFormat.
    if (compressed) CompressedHybridCloudStoreFormat(resultFormat) else HybridCloudStoreFormat(resultFormat)
}

/**
 * A case representation of data format that should be cached.
 */
trait CacheDataFormatKey {
  /**
   * String that identifies a format in the cache; the hybrid formats include their options in it.
   */
  def cacheKey: String
}

/*
 * Collects task results that arrive as either inlined Arrow batches or cloud files, then decides
 * at finalization whether the whole result is served inline or from cloud storage. Each addResult
 * call adds to the shared row and compressed-byte totals and routes the batch to the inline
 * collector or the cloud collector. When the cloud form wins, finalizeResults uploads the inline
 * batches from the driver, grouping consecutive partitions per upload, and then trims to the row
 * limit if configured. Accessors require finalizeResults to have run first and the result not to
 * be closed; close is idempotent.
 */
package com.nortevik.sql.execution.arrowcollect

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler

import org.apache.spark.{SparkConf, SparkResult}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Cloudfetch [[SparkResult]] holding either inlined arrow batches or cloud files
 */
trait HybridCloudStoreSparkResult
  extends SparkResult[BatchedResult] {

  /**
   * Decides which form the result takes; resultsType and most totals below switch on it.
   */
  def isCloudResult: Boolean

  /**
   * Final, so the reported element class always follows isCloudResult and cannot drift from it.
   */
  final def resultsType: Class[_] = if (!isCloudResult) classOf[ArrowBatch] else classOf[CloudFile]

  /**
   * Only valid for the inline form; see the implementing requires.
   */
  def getAsArrowResults: ArrowBatchSparkResult

  /**
   * Only valid for the cloud form.
   */
  def getAsCloudResults: CloudStoreSparkResult

  // Number of files collected
  def totalFilesCollected: Long

  // Total (uncompressed) bytes collected in the driver
  def totalUncompressedBytesCollected: Long

  // Total (compressed) bytes collected in the driver
  def totalCompressedBytesCollected: Long

  /**
   * Counts addResults calls, the batches that stayed inline instead of becoming cloud files.
   */
  def numAvoidedCloudFetchFiles: Int

  def numAvoidedCloudFetchFilesOnDriver: Int

  /**
   * Sum of compressedBytes of the files uploaded by the driver during spill.
   */
  def totalRawBytesUploadedFromDriver: Long

  def numTaskUploadsFromDriver: Int

  def totalUploadDriverLatency: Long

  // Buckets of logically ordered partitions
  def partitionBuckets: Map[Long, Int]
}

/**
 * @param resultFormat                The format of the compressed data
 * @param inlineResultsCollector      The [[SparkResultBuilder]] for collecting arrow batches
 * @param hybridResultCollector       The [[HybridResultCollector]] for uploading inlined batches
 *                                    from the driver
 * @param c                           The [[CloudStoreCollectorArgs]] for the collection
 * @param conf                        The [[SparkConf]] for the collection
 * @param schema                      The [[StructType]] of the data
 * @param cloudPresignedUrlHandler    The [[CloudPresignedUrlHandler]] used for uploads
 * @param numPartitions               Number of partitions in the dataframe
 * @tparam T                          The type of [[InlinedBatch]] collected
 * @tparam R                          The type of [[SparkResultExtended]] returned by
 *                                    [[InlinedSparkResultBuilder]]
 */
class InMemoryHybridCloudStoreSparkResult[T <: InlinedBatch: ClassTag, R <: SparkResultExtended[T]](
    resultFormat: ResultFormatOptions,
    inlineResultsCollector: InlinedSparkResultBuilder[T, R],
    hybridResultCollector: HybridResultCollector[T],
    c: CloudStoreCollectorArgs,
    conf: SparkConf,
    schema: StructType,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    numPartitions: Int)
  extends HybridCloudStoreSparkResult
  with HybridCloudStoreResultBuilder
  with Logging {

  /**
   * Holds executor-produced cloud files, and later the files the driver uploads; it receives
   * c.limit so it can trim itself.
   */
  private val cloudResults = new InMemoryCloudStoreSparkResult[T](
    resultFormat, hybridResultCollector, numPartitions, c.limit)
  /**
   * Null until finalizeResults runs; close uses that null to choose between closing the finalized
   * result and discarding the collector.
   */
  private var inlineResults: R = _
  var closed: Boolean = false
  var finalized: Boolean = false
  var totalCompressedData: Long = 0
  var totalRowsCollected: Int = 0
  var hasSpilledToCloud: Boolean = false
  var numAvoidedCloudFiles: Int = 0
  var totalRawBytesUploadedFromDriver: Long = 0
  var numTaskUploadsFromDriver: Int = 0
  // Time spent on the driver uploading inlined batches to the cloud
  var totalUploadDriverLatency: Long = 0

  override def getTotalRowsCollected: Int = totalRowsCollected

  /**
   * Recomputed on every call rather than cached. Example: with driverUploadThreshold 100 and three
   * inline batches of 40 compressed bytes, the total of 120 is at least 100, so the result
   * switches to cloud.
   */
  override def isCloudResult: Boolean =
    cloudResults.getTotalRowsCollected > 0 || totalCompressedData >= c.driverUploadThreshold

  /**
   * Reported only for the cloud form, because spillToCloud decrements the private counter once per
   * file it uploads.
   */
  override def numAvoidedCloudFetchFilesOnDriver: Int = {
    if (isCloudResult) _numAvoidedCloudFetchFilesOnDriver
    else 0
  }

  private var _numAvoidedCloudFetchFilesOnDriver: Int = 0

  /**
   * Totals are updated before dispatch, so they cover both kinds. The match on T relies on the
   * ClassTag; a result that is neither T nor CloudFile throws a MatchError.
   */
  override def addResult(partition: Int)(taskResult: BatchedResult): Unit = {
    totalCompressedData += taskResult.compressedBytes
    totalRowsCollected += taskResult.rowCount
    taskResult match {
      case t: T => inlineResultsCollector.addResult(partition)(t)
      case r: CloudFile => cloudResults.addResult(partition)(r)
    }
  }

  /**
   * The counters grow once per call, not once per batch; the driver counter counts only calls
   * whose first element is inlined.
   */
  override def addResults(partition: Int)(taskResults: Array[BatchedResult]): Unit = {
    numAvoidedCloudFiles += 1
    if (taskResults.length > 0 && taskResults(0).isInstanceOf[InlinedBatch]) {
      _numAvoidedCloudFetchFilesOnDriver += 1
    }
    super.addResults(partition)(taskResults)
  }

  override def toArray: Array[BatchedResult] = scalaIterator.toArray

  /**
   * Groups arrow batches that can be written to the same cloud file
   * Currently, this is done by grouping batches in consecutive partitions (no shuffling needed)
   */
  private def groupedArrowIterator(iter: Iterator[(Int, T)])
    : Iterator[(Int, Iterator[T])] = {
    // The inner iterator shares bufIter with the outer one, so each group must be drained before
    // the outer next is called. Otherwise the next group would start partway through the previous
    // one.
    new Iterator[(Int, Iterator[T])] {
      val bufIter = iter.buffered

      override def hasNext: Boolean = bufIter.hasNext

      override def next(): (Int, Iterator[T]) = {
        val partitionIndex = bufIter.head._1
        val it = new Iterator[T] {
          override def hasNext: Boolean = {
            // Each candidate is compared with the group's first partition, not the previous one.
            // Example: with inline partitions 2 and 5 and a cloud file already at partition 4,
            // partitionExists(3, 4) is true, so 5 starts a new group.
            bufIter.hasNext && canMergePartitions(partitionIndex, bufIter.head._1)
          }

          override def next(): T = bufIter.next()._2
        }
        (partitionIndex, it)
      }

      /**
       * Whether or not two partitions can be uploaded into the same file
       * This is done by checking if no partitions have
       * yet been collected between these two partitions.
       */
      def canMergePartitions(p1: Int, p2: Int): Boolean = {
        // Exclusive
        !cloudResults.partitionExists(p1 + 1, p2 - 1)
      }
    }
  }

  /**
   * The guard makes the upload happen at most once. numAvoidedCloudFiles is reset because every
   * inlined batch becomes a file.
   */
  private def spillToCloud(): Unit = {
    if (!hasSpilledToCloud) {
      numAvoidedCloudFiles = 0
      // Convert arrow batches into CloudFiles
      groupedArrowIterator(inlineResultsCollector.scalaIteratorWithPartitionIndex(
          !c.trimBatchesToRowLimit))
        .map { case (partitionIndex, arrowIter) =>
          (partitionIndex, hybridResultCollector.driverSideUploadForExecutorCollect(
            cloudPresignedUrlHandler,
            schema,
            resultFormat,
            arrowIter,
            c.maxBytesPerFile,
            c.useCompression,
            c.timeZoneId,
            c.useCompression,
            c.resultExpiry))
        }.foreach { case (partitionIndex, cloudIter) =>
          // Each uploaded file is recorded under the group's first partition index, keeping the
          // order among the cloud files already collected.
          cloudIter.foreach { file =>
            _numAvoidedCloudFetchFilesOnDriver -= 1
            numTaskUploadsFromDriver += 1
            totalRawBytesUploadedFromDriver += file.compressedBytes
            cloudResults.addResult(partitionIndex)(file)
          }
        }
      hasSpilledToCloud = true
      // After the upload, the capped row count must equal what the cloud collector holds; a
      // mismatch means some rows were lost or duplicated.
      assert(length == cloudResults.length,
        s"Cloud result size = ${cloudResults.length} doesn't match total result size = $length")
    }
  }

  /**
   * Goes through the getAs methods, so it inherits their requirements: finalized and not closed.
   */
  def scalaIterator: Iterator[BatchedResult] = {
    if (!isCloudResult) {
      getAsArrowResults.iterator.asScala
    } else {
      getAsCloudResults.iterator.asScala
    }
  }

  /**
   * The upload happens before trimming, so trimToLimit works on the complete cloud set. The upload
   * time is added to totalUploadDriverLatency.
   */
  override def finalizeResults(): HybridCloudStoreSparkResult = {
    require(!finalized, "Result has already been finalized")
    if (isCloudResult) {
      val (_, timeMs) = Utils.timeTakenMs(spillToCloud())
      totalUploadDriverLatency += timeMs
    }
    if (c.trimBatchesToRowLimit) {
      if (isCloudResult) {
        cloudResults.trimToLimit(
          cloudPresignedUrlHandler, c.useCompression, c.resultExpiry)
      } else {
        inlineResultsCollector.trimToLimit(schema, c.timeZoneId, c.useCompression)
      }
    }

    // Both collectors are finalized whichever form won; inlineResults is assigned only here.
    cloudResults.finalizeResults()
    inlineResults = inlineResultsCollector.finalizeResults()

    // Only Arrow batches can be served inline; any other T must have gone to the cloud.
    if (!isCloudResult) {
      require(implicitly[ClassTag[T]].runtimeClass == classOf[ArrowBatch],
        "inlined results are not supported for " +
          s"${implicitly[ClassTag[T]].runtimeClass.getCanonicalName}")
    }

    finalized = true
    this
  }

  override def iterator: java.util.Iterator[BatchedResult] = scalaIterator.asJava

  /**
   * Returns a view that delegates to inlineResults; closing the view closes this whole result.
   */
  override def getAsArrowResults(): ArrowBatchSparkResult = {
    require(finalized, "Results need to be finalized before they can be accessed")
    require(resultsType == classOf[ArrowBatch], "Result format is not Arrow")
    require(!closed, "Cannot call getAsArrowResults on a closed result")
    assert(cloudResults.length == 0, "Cloud result set should have been empty")
    val arrowResults = inlineResults.asInstanceOf[ArrowBatchSparkResult]
    val base = this
    new ArrowBatchSparkResult {
      override def length: Int = arrowResults.length
      override def getTotalDataCollected: Long = arrowResults.getTotalDataCollected
      override def toArray: Array[ArrowBatch] = arrowResults.toArray
      // Built from toArray rather than from an iterator of arrowResults.
      override def iterator: java.util.Iterator[ArrowBatch] = arrowResults.toArray.iterator.asJava
      override def close(): Unit = base.close()
      override def totalUncompressedBytesCollected: Long = arrowResults.totalUncompressedBytesCollected
      override def totalCompressedBytesCollected: Long = arrowResults.totalCompressedBytesCollected
      override def partitionBuckets: Map[Long, Int] = base.partitionBuckets
    }
  }

  /**
   * Returns a view over cloudResults; its close likewise closes this whole result.
   */
  override def getAsCloudResults(): CloudStoreSparkResult = {
    require(finalized, "Results need to be finalized before they can be accessed")
    require(!closed, "Cannot call getAsCloudResults on a closed result")
    require(isCloudResult, "Cannot be converted to arrow results")
    val base = this
    new CloudStoreSparkResult {
      override def length: Int = cloudResults.length
      override def getTotalDataCollected: Long = cloudResults.getTotalDataCollected
      override def toArray: Array[CloudFile] = cloudResults.toArray
      override def iterator: java.util.Iterator[CloudFile] = cloudResults.iterator
      override def close(): Unit = base.close()
      override def totalUncompressedBytesCollected: Long = cloudResults.totalUncompressedBytesCollected
      override def totalCompressedBytesCollected: Long = cloudResults.totalCompressedBytesCollected
      override def totalFilesCollected: Int = cloudResults.totalFilesCollected
      override def totalUploadAttempts: Int = cloudResults.totalUploadAttempts
      override def partitionBuckets: Map[Long, Int] = base.partitionBuckets
    }
  }

  /**
   * Caps the count at c.limit when the limit is non-negative, for example limit 100 with 250 rows
   * gives 100; a negative limit means no cap.
   */
  override def length: Int = {
    if ((c.limit >= 0) && (totalRowsCollected > c.limit)) {
      c.limit
    } else {
      totalRowsCollected
    }
  }

  override def getTotalDataCollected: Long = totalCompressedData

  override def discard(): Unit = close()

  /**
   * Before finalization there is no inlineResults, so the collector is discarded instead of
   * closed.
   */
  override def close(): Unit = {
    if (closed) return
    if (inlineResults != null) {
      inlineResults.close()
    } else {
      inlineResultsCollector.discard()
    }
    cloudResults.close()
    closed = true
  }

  /**
   * Zero for the inline form, since no files exist.
   */
  override def totalFilesCollected: Long = {
    if (isCloudResult) cloudResults.totalFilesCollected else 0
  }

  /**
   * The inline branch reads inlineResults, which is set only by finalizeResults.
   */
  override def totalUncompressedBytesCollected: Long = {
    if (isCloudResult) cloudResults.totalUncompressedBytesCollected
    else inlineResults.totalUncompressedBytesCollected
  }

  override def totalCompressedBytesCollected: Long = {
    if (isCloudResult) cloudResults.totalCompressedBytesCollected
    else inlineResults.totalCompressedBytesCollected
  }

  /**
   * Zero once the result went to the cloud, because every avoided file was uploaded anyway.
   */
  override def numAvoidedCloudFetchFiles: Int = {
    if (isCloudResult) {
      0
    } else {
      numAvoidedCloudFiles
    }
  }

  override def partitionBuckets: Map[Long, Int] = super.partitionBuckets
}

/**
 * Narrows the builder's finalizeResults so callers get the hybrid result type back.
 */
trait HybridCloudStoreResultBuilder
  extends HybridSparkResultBuilder[BatchedResult, HybridCloudStoreSparkResult] {
  override def finalizeResults(): HybridCloudStoreSparkResult
}

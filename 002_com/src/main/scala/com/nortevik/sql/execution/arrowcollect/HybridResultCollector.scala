package com.nortevik.sql.execution.arrowcollect

import java.time.Instant

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler
import org.apache.spark.TaskContext
import org.apache.spark.SparkConf
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.arrow.{ArrowConvertersEdge => ArrowConverters}
import org.apache.spark.sql.types.StructType

/**
 * T is the batch type fed to driverSideUploadForExecutorCollect.
 */
trait HybridResultCollector[T <: InlinedBatch] {
  /**
   * driverCollect: Runs on the driver. Converts the rows into batches of T and collects them into a
   * HybridCloudStoreSparkResult, which holds either the computed results inline or metadata about where to find
   * the results in cloud storage.
   */
  def driverCollect(
    rowIter: Iterator[InternalRow],
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    conf: SparkConf,
    context: TaskContext,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    collectorArgs: CloudStoreCollectorArgs
  ): HybridCloudStoreSparkResult

  /**
   * mapPartitionsForExecutorCollect: Meant to be run from within a mapPartitions or equivalent call upon executors,
   * or within the driver itself. Returns an iterator over the batched results of the partition.
   */
  def mapPartitionsForExecutorCollect(
    rowIter: Iterator[InternalRow],
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    context: TaskContext,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    collectorArgs: CloudStoreCollectorArgs
  ): Iterator[BatchedResult]

  /**
   * taskAggregatorForExecutorCollect: This method returns an aggregator on the driver over the batched results
   * fetched from executors. Results are only included once HybridCloudStoreResultBuilder#addResults is called.
   */
  def taskAggregatorForExecutorCollect(
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    conf: SparkConf,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    numPartitions: Int,
    collectorArgs: CloudStoreCollectorArgs
  ): HybridCloudStoreResultBuilder

  /**
   * driverSideUploadForExecutorCollect: The implementation that uploads the result of
   * mapPartitionsForExecutorCollect to cloud storage from the driver.
   */
  def driverSideUploadForExecutorCollect(
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    batchIter: Iterator[T],
    maxBytesPerFile: Int,
    useCompression: Boolean,
    timeZoneId: String,
    compressedBatches: Boolean = false,
    resultExpiry: Option[Instant] = None
  ): Iterator[CloudFile]

  /**
   * trimCloudFileToRowLimit: updates a CloudFile checking its row count and removing rows if needed to match the
   * maxRows limit.
   */
  def trimCloudFileToRowLimit(
    cloudFile: CloudFile,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    maxRows: Int,
    compressed: Boolean,
    resultExpiry: Option[Instant]): CloudFile
}

object HybridArrowCollector extends HybridResultCollector[ArrowBatch] {

  override def driverCollect(
    rowIter: Iterator[InternalRow],
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    conf: SparkConf,
    context: TaskContext,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    c: CloudStoreCollectorArgs
  ): HybridCloudStoreSparkResult = {
      val batches: ArrowConverters.ArrowBatchIterator = ArrowConverters.toBatchIterator(
        rowIter,
        schema,
        c.maxRecordsPerBatch,
        c.maxBytesPerBatch,
        c.useCompression,
        c.timeZoneId,
        context,
        c.limit
      )

    // Lazy: nothing is converted or counted until the toArray call below drains it.
    val limitedBatches = takeWithByteLimit(batches, c.byteLimit)

    // The partition count of 1 here must stay equal to the one given to
    // InMemoryHybridCloudStoreSparkResult and to the index used in addResults.
    val inlineResultsBuilder = new SpillableArrowBatchSparkResult(
      conf, 1, c.spillThresholdBytes, decompressBatches = false, c.limit)

    // All batches are collected here as a single partition.
    val resultBuilder = new InMemoryHybridCloudStoreSparkResult(
      resultDataFormat,
      inlineResultsBuilder,
      HybridArrowCollector,
      c,
      conf,
      schema,
      cloudPresignedUrlHandler,
      1
    )

    // Partition index 0 is the only one, matching the partition count of 1 given to both builders.
    // toArray holds every kept batch in memory before the builder sees any of them.
    resultBuilder.addResults(0)(limitedBatches.toArray)
    // Must run after addResults, or the single partition has nothing to finalize.
    resultBuilder.finalizeResults()
  }

  override def mapPartitionsForExecutorCollect(
    rowIter: Iterator[InternalRow],
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    context: TaskContext,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    c: CloudStoreCollectorArgs
  ): Iterator[BatchedResult] = {
    // Batches are built uncompressed here, unlike the driver path. c.useCompression is passed only
    // to the result iterator below.
    val arrowBatches = ArrowConverters.toBatchIterator(
      rowIter,
      schema,
      c.maxRecordsPerBatch,
      c.maxBytesPerBatch,
      useCompression = false,
      c.timeZoneId,
      context,
      c.limit
    )

    ArrowConvertersEdge.toHybridCloudResultIterator(
      cloudPresignedUrlHandler,
      schema,
      arrowBatches,
      c.maxBytesPerFile,
      c.useCompression,
      c.executorUploadThreshold,
      c.timeZoneId,
      c.resultExpiry)
  }

  override def taskAggregatorForExecutorCollect(
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    conf: SparkConf,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    numPartitions: Int,
    c: CloudStoreCollectorArgs
  ): HybridCloudStoreResultBuilder = {
    // numPartitions is given to both builders so that their partition counts agree.
    val inlineResultsBuilder = new SpillableArrowBatchSparkResult(
      conf,
      numPartitions,
      c.spillThresholdBytes,
      decompressBatches = false,
      c.limit)

    // This object passes itself as the collector, so the builder's uploads and trims come back
    // through the methods below.
    new InMemoryHybridCloudStoreSparkResult(
      resultDataFormat,
      inlineResultsBuilder,
      HybridArrowCollector,
      c,
      conf,
      schema,
      cloudPresignedUrlHandler,
      numPartitions)
  }

  override def driverSideUploadForExecutorCollect(
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    schema: StructType,
    resultDataFormat: ResultFormatOptions,
    batchIter: Iterator[ArrowBatch],
    maxBytesPerFile: Int,
    useCompression: Boolean,
    timeZoneId: String,
    compressedBatches: Boolean = false,
    resultExpiry: Option[Instant] = None
  ): Iterator[CloudFile] = {
    ArrowConvertersEdge.toCloudIterator(cloudPresignedUrlHandler, schema, batchIter, maxBytesPerFile,
      useCompression, timeZoneId, compressedBatches, resultExpiry)
  }

  override def trimCloudFileToRowLimit(
    cloudFile: CloudFile,
    cloudPresignedUrlHandler: CloudPresignedUrlHandler,
    maxRows: Int,
    compressed: Boolean,
    resultExpiry: Option[Instant]): CloudFile = {
    ArrowConvertersEdge.sliceRows(cloudFile, cloudPresignedUrlHandler, maxRows, compressed, resultExpiry)
  }

  // Takes batches while the bytes collected so far are below the limit, so the batch crossing the limit is kept.
  private def takeWithByteLimit(batches: Iterator[ArrowBatch], byteLimit: Option[Long]): Iterator[ArrowBatch] = {
    if (byteLimit.isDefined) {
      val byteLimitVal = byteLimit.get
      // The counter is mutated inside takeWhile, so the result is single-pass and counts only the
      // batches actually consumed.
      var byteCount: Long = 0
      // Worked example: with a limit of 100 and batches of 60, 60 and 60 compressed bytes, the
      // first two are kept (120 bytes) and the third is dropped. A limit of 0 or below keeps no
      // batches, since the first check is 0 < limit.
      batches.takeWhile(b => {
        val before = byteCount
        byteCount += b.compressedBytes
        before < byteLimitVal
      })
    } else {
      batches
    }
  }
}

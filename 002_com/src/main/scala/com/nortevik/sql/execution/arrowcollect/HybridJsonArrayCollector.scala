/*
 * Turns Spark rows into JSON-array batches of string values for query results, sending data either
 * inline or to cloud storage through presigned URLs. On the driver path, one iterator of rows is
 * converted, batched and added to a single-partition result builder, which then produces the final
 * result. On the executor path, each partition converts its own rows with an upload threshold of
 * zero. The driver then gathers those partitions in a builder sized for the number of partitions.
 * Cloud files that go past a row limit are downloaded, cut down to a given number of rows and
 * uploaded again.
 */
package com.nortevik.sql.execution.arrowcollect

import java.time.Instant

import com.fasterxml.jackson.databind.ObjectMapper

import org.apache.spark.SparkConf
import org.apache.spark.TaskContext
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler

/**
 * Helper object for using hybrid json array for execution and Cloudfetch results appropriately.
 */
object HybridJsonArrayCollector
    extends HybridResultCollector[
      StringValuesRowBatch] {
  override def driverCollect(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      resultDataFormat: ResultFormatOptions,
      conf: SparkConf,
      context: TaskContext,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      c: CloudStoreCollectorArgs): HybridCloudStoreSparkResult = {

    // A negative limit means no row cap, so -1 becomes None and 100 becomes Some(100).
    val rowLimit = if (c.limit < 0) None else Some(c.limit)
    // Each row is converted to string values with the collector's time zone, and each batch gets a
    // fresh JsonArrayBatchWriter. The driver upload threshold decides when data goes to the cloud
    // instead of staying inline.
    val batches = RowBasedConverters.toHybridResultIterator(
      rows = rowIter,
      cloudPresignedUrlHandler = cloudPresignedUrlHandler,
      rowConverter =
        new InternalRowToStringValuesRow(schema, c.timeZoneId),
      batchWriterGen = () => new JsonArrayBatchWriter,
      batchCreator =
        (rowCount, uncompressedBytes, compressedBytes, batch) =>
          StringValuesRowBatch(rowCount, uncompressedBytes, compressedBytes, batch),
      maxBytesPerFile = c.maxBytesPerFile,
      cloudUploadThreshold = c.driverUploadThreshold,
      rowLimit = rowLimit,
      byteLimit = c.byteLimit,
      resultExpiry = c.resultExpiry)

    // The partition count is 1 because the driver collects the whole iterator as one partition.
    val inlineResultsBuilder = new InMemoryInlinedResultBuilder[StringValuesRowBatch](1, rowLimit)
    val resultBuilder = new InMemoryHybridCloudStoreSparkResult(
      resultDataFormat,
      inlineResultsBuilder,
      this,
      c,
      conf,
      schema,
      cloudPresignedUrlHandler,
      1)
    // toArray drains the whole batch iterator, and every batch is filed under partition 0.
    // finalizeResults must run only after this call.
    resultBuilder.addResults(0)(batches.toArray)
    resultBuilder.finalizeResults()
  }

  override def mapPartitionsForExecutorCollect(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      resultDataFormat: ResultFormatOptions,
      context: TaskContext,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      args: CloudStoreCollectorArgs): Iterator[BatchedResult] = {
    // override threshold so all results for executor-side collect are uploaded from executors
    val effectiveArgs = args.copy(executorUploadThreshold = 0);
    {
      val rowLimit = if (effectiveArgs.limit < 0) None else Some(effectiveArgs.limit)
      RowBasedConverters.toHybridResultIterator(
        rows = rowIter,
        cloudPresignedUrlHandler = cloudPresignedUrlHandler,
        rowConverter =
          new InternalRowToStringValuesRow(schema, effectiveArgs.timeZoneId),
        batchWriterGen = () => new JsonArrayBatchWriter,
        batchCreator = (rowCount, uncompressedBytes, compressedBytes, batch) =>
          StringValuesRowBatch(rowCount, uncompressedBytes, compressedBytes, batch),
        maxBytesPerFile = effectiveArgs.maxBytesPerFile,
        cloudUploadThreshold = effectiveArgs.executorUploadThreshold,
        rowLimit = rowLimit,
        byteLimit = effectiveArgs.byteLimit,
        resultExpiry = effectiveArgs.resultExpiry)
    }
  }

  /**
   * Builds an empty aggregator that takes results from numPartitions executor tasks, using the
   * same limit rule as the driver path.
   */
  override def taskAggregatorForExecutorCollect(
      schema: StructType,
      resultDataFormat: ResultFormatOptions,
      conf: SparkConf,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      numPartitions: Int,
      c: CloudStoreCollectorArgs):  HybridCloudStoreResultBuilder = {
    val rowLimit = if (c.limit < 0) None else Some(c.limit)
    val inlineResultsBuilder =
      new InMemoryInlinedResultBuilder[StringValuesRowBatch](numPartitions, rowLimit)
    new InMemoryHybridCloudStoreSparkResult(
      resultDataFormat,
      inlineResultsBuilder,
      this,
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
      batchIter: Iterator[StringValuesRowBatch],
      maxBytesPerFile: Int,
      useCompression: Boolean,
      timeZoneId: String,
      compressedBatches: Boolean,
      resultExpiry: Option[Instant]): Iterator[CloudFile] = {
    // The executor path sets the upload threshold to zero, so driver-side upload is not expected
    // here and throws.
    throw new IllegalStateException("all partitions should be uploaded from executors")
  }

  override def trimCloudFileToRowLimit(
      cloudFile: CloudFile,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      maxRows: Int,
      compressed: Boolean,
      resultExpiry: Option[Instant]): CloudFile = {
    // The second value returned by read is ignored.
    val (data, _) = cloudPresignedUrlHandler.read(cloudFile.batch)
    val (trimmedData, rowCount) = trimContents(data, maxRows)
    val (url, uploadCount) = cloudPresignedUrlHandler.write(trimmedData, resultExpiry)
    // The trimmed byte length is reported as both the uncompressed and the compressed size.
    CloudFile(rowCount, trimmedData.length, trimmedData.length, url, uploadCount)
  }

  def trimContents(data: Array[Byte], maxRows: Int): (Array[Byte], Int) = {
    val parser = new ObjectMapper
    // Jackson parses the bytes as a JSON array of string arrays, so input of any other shape
    // throws.
    val rows = parser.readValue(data, classOf[Array[Array[String]]])

    // For example, with 5 rows, maxRows 2 keeps the first 2 rows, while maxRows 10 keeps all 5.
    val limitedRows: Array[Array[String]] = if (maxRows < rows.length) {
      rows.take(maxRows)
    } else {
      rows
    }
    val writer = new JsonArrayBatchWriter
    limitedRows.foreach(row => writer.appendRow(row))
    // toByteArray is read only after close, and the returned count is the number of rows that were
    // kept.
    writer.close
    (writer.toByteArray, limitedRows.length)
  }
}

/*
 * Collects Spark query results as CSV files in cloud storage. Each InternalRow becomes a
 * StringValuesRow, RowBasedConverters groups the rows into CSV batches and uploads them through
 * the presigned URL handler, and a result builder assembles the files. On the driver path
 * everything is gathered under one partition. The executor path sets the executor upload threshold
 * to zero, and the driver-side upload hook throws, so executors are expected to upload their own
 * partitions. A requested header is added once, at finalization, by rewriting the first file. Row
 * limits are applied by cutting a file after a given count of unquoted newlines.
 */
package com.nortevik.sql.execution.arrowcollect

import java.nio.ByteBuffer
import java.time.Instant

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType
import org.apache.spark.{SparkConf, TaskContext}

import scala.collection.JavaConverters._

/**
 * The [[HybridResultCollector]] subclass for producing CSV files. The core task is transforming
 * Spark's [[InternalRow]]s into CSV rows, which are just [[StringValuesRow]]s. The rest of the
 * row-based transformation is provided by [[RowBasedConverters]].
 */
object HybridCsvCollector
  extends HybridResultCollector[StringValuesRowBatch]  {

  override def driverCollect(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      resultDataFormat: ResultFormatOptions,
      conf: SparkConf,
      context: TaskContext,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      c: CloudStoreCollectorArgs) = {
    // A negative limit means no row limit, so -1 gives None while 0 gives Some(0).
    val rowLimit = if (c.limit < 0) None else Some(c.limit)

    // Batch writers are built with the header flag off. The header, if requested, is written once
    // by CsvResultWithHeader rather than into every file.
    val batches = RowBasedConverters.toHybridResultIterator(
      rowIter,
      cloudPresignedUrlHandler,
      new InternalRowToStringValuesRow(schema, c.timeZoneId),
      () => new CsvBatchWriter(schema, false),
      StringValuesRowBatch.apply,
      c.maxBytesPerFile,
      c.driverUploadThreshold,
      rowLimit,
      c.byteLimit,
      c.resultExpiry)

    // The builder is sized for a single partition. The cast throws ClassCastException if the
    // format options passed in are not CSV options.
    val resultBuilder = new CsvResultBuilder(
      1, conf, resultDataFormat.asInstanceOf[CsvResultOptions], rowLimit, c, schema,
      cloudPresignedUrlHandler)

    // toArray drains the iterator, so row conversion and any uploads happen here, with all batches
    // recorded under partition index 0.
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
    // The upload threshold is overridden on a copy, so the caller's args are left unchanged.
    val effectiveArgs = args.copy(executorUploadThreshold = 0L)
    val rowLimit = if (effectiveArgs.limit < 0) None else Some(effectiveArgs.limit)
    RowBasedConverters.toHybridResultIterator(
      rowIter,
      cloudPresignedUrlHandler,
      new InternalRowToStringValuesRow(schema, effectiveArgs.timeZoneId),
      () => new CsvBatchWriter(schema, false),
      StringValuesRowBatch.apply,
      effectiveArgs.maxBytesPerFile,
      effectiveArgs.executorUploadThreshold,
      rowLimit,
      effectiveArgs.byteLimit,
      effectiveArgs.resultExpiry)
  }

  override def taskAggregatorForExecutorCollect(
      schema: StructType,
      resultDataFormat: ResultFormatOptions,
      conf: SparkConf,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      numPartitions: Int,
      c: CloudStoreCollectorArgs): HybridCloudStoreResultBuilder = {
    val rowLimit = if (c.limit < 0) None else Some(c.limit)
    // The result builder is sized to numPartitions, so it can combine the results that each
    // executor task returns.
    new CsvResultBuilder(numPartitions, conf, resultDataFormat.asInstanceOf[CsvResultOptions],
      rowLimit, c, schema, cloudPresignedUrlHandler)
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
    // Reaching this method means a partition came back without being uploaded, which this
    // collector rejects.
    throw new IllegalStateException("all partitions should be uploaded from executors")
  }

  override def trimCloudFileToRowLimit(
      cloudFile: CloudFile,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      maxRows: Int,
      compressed: Boolean,
      resultExpiry: Option[Instant]): CloudFile = {

    // The whole file is read into memory, and the second value returned by read is ignored.
    val (data, _) = cloudPresignedUrlHandler.read(cloudFile.batch)

    val buffer = ByteBuffer.wrap(data)
    // fastForwardToRow leaves the position just after the maxRows-th unquoted newline. flip then
    // makes the bytes before it the readable range: for "a\nb\nc\n" with maxRows 2, the position
    // is 4 and the output is "a\nb\n".
    val numLines = fastForwardToRow(maxRows, buffer)
    buffer.flip()

    val output = new Array[Byte](buffer.remaining())
    buffer.get(output)
    val (url, uploadCount) = cloudPresignedUrlHandler.write(output, resultExpiry)
    // numLines may be below maxRows when the file holds fewer rows. Both byte counts are the
    // output length, since the bytes are written back unchanged.
    CloudFile(numLines, output.length, output.length, url, uploadCount)
  }

  /**
   * Advance the buffer position past the first rowNum rows, taking account of newlines
   * embedded within quotes. Returns the number of rows actually skipped. If the
   * value returned is less than rowNum, then we ran out of data in the buffer.
   *
   * This only handles double-quoted elements, which we should be getting in Spark's CSV writer.
   */
  private[arrowcollect] def fastForwardToRow(rowNum: Int, buffer: ByteBuffer) = {
    // The flag flips on every double quote, so an escaped quote pair leaves it unchanged: in
    // "x""y" it flips four times and ends false.
    var inString = false
    var lineNo = 0

    while (lineNo < rowNum && buffer.remaining() > 0) {
      // The byte is masked to 0–255 so that it compares against the unsigned codes.
      val c = 0xff & buffer.get()
      c match {
        // A newline counts as a row end only outside quotes. In CRLF data the LF still ends the
        // row, and the CR stays with the row before it.
        case 0x0A =>
          if (!inString) { lineNo += 1  }
        case 0x22 => inString = !inString
        case _ =>
      }
    }
    lineNo
  }

  private class CsvResultBuilder(
      numPartitions: Int,
      conf: SparkConf,
      csvOptions: CsvResultOptions,
      rowLimit: Option[Int],
      args: CloudStoreCollectorArgs,
      schema: StructType,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler)
    extends InMemoryHybridCloudStoreSparkResult[StringValuesRowBatch,
    SparkResultExtended[StringValuesRowBatch]](
      csvOptions,
      new InMemoryInlinedResultBuilder(numPartitions, rowLimit),
      HybridCsvCollector,
      args,
      conf, schema, cloudPresignedUrlHandler, numPartitions) {

    /**
     * A header is added only when the CSV options ask for one. Otherwise the parent's result is
     * returned unchanged.
     */
    override def finalizeResults(): HybridCloudStoreSparkResult = {
      if (csvOptions.header) {
        new CsvResultWithHeader(super.finalizeResults(), schema, cloudPresignedUrlHandler,
          args.resultExpiry)
      } else {
        super.finalizeResults()
      }
    }
  }

  /**
   * Insert an extra cloud file at the beginning with the CSV header row.
   */
  private class CsvResultWithHeader(
      resultWithoutHeader: HybridCloudStoreSparkResult,
      schema: StructType,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      resultExpiry: Option[Instant])
      extends HybridCloudStoreSparkResult {

    /**
     * These vals run at construction, so building this object reads the first file and uploads its
     * replacement right away.
     */
    private val cloudSparkResult: CloudStoreSparkResult = resultWithoutHeader.getAsCloudResults
    private val firstPartition = {
      val cloudFiles = cloudSparkResult.iterator
      if (cloudFiles.hasNext) {
        Some(cloudFiles.next())
      } else {
        None
      }
    }

    /**
     * A writer closed with no rows gives just the header bytes. If there were no files, the header
     * alone becomes a new file with rowCount 0.
     */
    private val fileWithHeader = {
      val oldContents = firstPartition.map { cf =>
        val (contents, _) = cloudPresignedUrlHandler.read(cf.batch)
        contents
      }
      val writer = new CsvBatchWriter(schema, true)
      writer.close()
      val header = writer.toByteArray
      val contentsWithHeader = header ++ oldContents.getOrElse(Array[Byte]())
      val (filePath, writeAttempts) =
        cloudPresignedUrlHandler.write(contentsWithHeader, resultExpiry)

      CloudFile(
        rowCount = firstPartition.map(_.rowCount).getOrElse(0),
        uncompressedBytes = contentsWithHeader.length,
        compressedBytes = contentsWithHeader.length,
        batch = filePath,
        uploadCount = writeAttempts + firstPartition.map(_.uploadCount).getOrElse(0)
      )
    }

    private val newCloudResults = new CloudStoreSparkResult {

      // With no first file, the header file is one extra file. Otherwise it replaces one, so the
      // count stays the same.
      override def totalFilesCollected: Int = cloudSparkResult.totalFilesCollected +
        ( if (firstPartition.isDefined) 0 else 1)

      // The first file's uploads are taken out of the total and replaced by the header file's
      // count, which already includes them. The net change is the header upload's attempts.
      override def totalUploadAttempts: Int = cloudSparkResult.totalUploadAttempts +
        fileWithHeader.uploadCount - firstPartition.map(_.uploadCount).getOrElse(0)

      override def totalUncompressedBytesCollected: Long =
        // The header file's size replaces the first file's size in the total.
        cloudSparkResult.totalUncompressedBytesCollected +
        fileWithHeader.uncompressedBytes -
          firstPartition.map(_.uncompressedBytes).getOrElse(0L)

      // The header file is written uncompressed, so the compressed total is reported as the
      // uncompressed one.
      override def totalCompressedBytesCollected: Long = totalUncompressedBytesCollected

      override def partitionBuckets: Map[Long, Int] = cloudSparkResult.partitionBuckets

      override def length: Int = cloudSparkResult.length

      override def getTotalDataCollected: Long = cloudSparkResult.getTotalDataCollected

      override def toArray: Array[CloudFile] = iterator.asScala.toArray

      // The header file replaces the first partition's file
      override def iterator: java.util.Iterator[CloudFile] =
        (Iterator(fileWithHeader) ++ cloudSparkResult.iterator.asScala.drop(1)).asJava

      override def close(): Unit = resultWithoutHeader.close()
    }

    override def isCloudResult: Boolean = true

    override def getAsArrowResults: ArrowBatchSparkResult = resultWithoutHeader.getAsArrowResults

    override def getAsCloudResults: CloudStoreSparkResult = newCloudResults

    // Totals come from newCloudResults; driver-side metrics come from resultWithoutHeader,
    // plus the upload of the header file
    override def totalFilesCollected: Long = newCloudResults.totalFilesCollected

    override def totalUncompressedBytesCollected: Long =
      newCloudResults.totalUncompressedBytesCollected

    override def totalCompressedBytesCollected: Long =
      newCloudResults.totalCompressedBytesCollected
    override def numAvoidedCloudFetchFiles: Int = resultWithoutHeader.numAvoidedCloudFetchFiles
    override def numAvoidedCloudFetchFilesOnDriver: Int =
      resultWithoutHeader.numAvoidedCloudFetchFilesOnDriver
    override def totalRawBytesUploadedFromDriver: Long =
      resultWithoutHeader.totalRawBytesUploadedFromDriver + fileWithHeader.compressedBytes
    override def numTaskUploadsFromDriver: Int =
      // This is the same adjustment as for total upload attempts: only the header upload's
      // attempts are added to the driver task uploads.
      resultWithoutHeader.numTaskUploadsFromDriver + fileWithHeader.uploadCount -
        firstPartition.map(_.uploadCount).getOrElse(0)
    override def totalUploadDriverLatency: Long = resultWithoutHeader.totalUploadDriverLatency
    override def partitionBuckets: Map[Long, Int] = newCloudResults.partitionBuckets

    override def length: Int = newCloudResults.length

    override def getTotalDataCollected: Long = newCloudResults.getTotalDataCollected

    override def toArray: Array[BatchedResult] = iterator.asScala.toArray

    /**
     * The cloud files are widened to BatchedResult to match the element type of this result.
     */
    override def iterator: java.util.Iterator[BatchedResult] =
      (newCloudResults.iterator.asScala: Iterator[BatchedResult]).asJava

    override def close(): Unit = resultWithoutHeader.close()
  }
}

package com.nortevik.sql.execution.arrowcollect

import java.io._
import java.nio.channels.Channels
import java.time.Instant

import scala.util.control._

import net.jpountz.lz4._
import org.apache.arrow.vector._
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter, WriteChannel}
import org.apache.arrow.vector.ipc.message.{IpcOption, MessageSerializer}
import org.apache.commons.io.IOUtils
import org.apache.commons.io.output.CountingOutputStream

import org.apache.spark.sql.execution.arrow.{ArrowConvertersEdge => ArrowConverters}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.{ArrowUtilsEdge => ArrowUtils}

import com.nortevik.sql.cloudfetch.{CloudStoreHandlerException, CloudPresignedUrlHandler}

/**
 * LZ4ArrowBatchStreamWriter writes Arrow batches as a single Arrow stream. The schema prefix and
 * the end-of-stream suffix are LZ4 frame compressed when the batches are already compressed.
 * @param schema The StructType of the Spark DataFrame being written
 * @param out The OutputStream the stream is written to
 * @param compressedBatches Whether the batches we want to write are already compressed or not
 * @param timeZoneId Used for Arrow metadata
 */
class LZ4ArrowBatchStreamWriter(
    schema: StructType,
    out: OutputStream,
    compressedBatches: Boolean,
    timeZoneId: String) {

  // Channel over `out` that every part of the stream is written to
  val writeChannel = new WriteChannel(Channels.newChannel(out))

  // Write the prefix to the stream. This is the Arrow schema, a byte
  // representation of the StructType, along with any necessary metadata.
  val (prefixBytes, uncompressedPrefixSize) =
  // The schema is written at construction, so creating a writer already puts bytes on out.
  LZ4ArrowBatchStreamWriter.getPrefix(compressedBatches, schema, timeZoneId)
  writeChannel.write(prefixBytes)

  // Keep track of how many uncompressed metadata bytes we have written to our output stream.
  private var _uncompressedMetadataSize = uncompressedPrefixSize

  /**
   * How many bytes of the final file will be uncompressed
   */
  def uncompressedMetadataSize: Long = {
    // Holds only the prefix until end() is called, which adds the suffix.
    _uncompressedMetadataSize
  }

  /**
   * Writes the given bytes to the stream. bytes should represent a valid Arrow IPC Message
   * @param arrowBatch An array of bytes that is a valid Arrow IPC Message
   */
  def writeBatch(arrowBatch: Array[Byte]): Unit = {
    // Bytes are written unchanged, so the caller must match compressedBatches with how the batch
    // was encoded.
    writeChannel.write(arrowBatch)
  }

  /**
   * Writes all of the given bytes to the stream
   * @param arrowBatchIter An iterator of arrow batches. Every element of arrowBatchIter must be
   *                       a valid Arrow IPC Message
   */
  def writeBatches(arrowBatchIter: Iterator[Array[Byte]]): Unit = {
    arrowBatchIter.foreach(writeBatch)
  }

  /**
   * Indicate that we have no more data to send in our Arrow stream. After calling end the
   * total bytes written is a valid Arrow stream.
   */
  def end(): Unit = {
    val (suffixBytes, uncompressedSuffixSize) = LZ4ArrowBatchStreamWriter.getSuffix(compressedBatches)
    writeChannel.write(suffixBytes)
    this._uncompressedMetadataSize += uncompressedSuffixSize
  }
}

object LZ4ArrowBatchStreamWriter {

  /**
   * @return The prefix of all Arrow result files, which is the Arrow schema and any metadata,
   * along with how many uncompressed bytes it represents
   */
  def getPrefix(
                 compressedBatches: Boolean,
                 schema: StructType,
                 timeZoneId: String): (Array[Byte], Long) = {
    val arrowSchema = ArrowUtils.toArrowSchema(schema, timeZoneId)
    val prefixBos = new ByteArrayOutputStream()
    val prefixStream = new CountingOutputStream(
      if (compressedBatches) new LZ4FrameOutputStream(prefixBos) else prefixBos)
    val prefixChannel = new WriteChannel(Channels.newChannel(prefixStream))
    MessageSerializer.serialize(prefixChannel, arrowSchema)
    // Closing ends the LZ4 frame so the array holds a complete frame. getByteCount counts bytes
    // written before compression, which is the uncompressed size returned.
    prefixStream.close()
    (prefixBos.toByteArray, prefixStream.getByteCount)
  }

  /**
   * @return The suffix of all Arrow result files, which is the end-of-stream marker, and the
   * number of uncompressed bytes it represents
   */
  def getSuffix(compressedBatches: Boolean): (Array[Byte], Long) = {
    val suffixBos = new ByteArrayOutputStream()
    val suffixStream = new CountingOutputStream(
      if (compressedBatches) new LZ4FrameOutputStream(suffixBos) else suffixBos)
    val suffixChannel = new WriteChannel(Channels.newChannel(suffixStream))
    ArrowStreamWriter.writeEndOfStream(suffixChannel, new IpcOption)
    suffixStream.close()
    (suffixBos.toByteArray, suffixStream.getByteCount)
  }
}

object ArrowConvertersEdge {

  def toCloudIterator(
                       cloudPresignedUrlHandler: CloudPresignedUrlHandler,
                       schema: StructType,
                       batchIter: Iterator[ArrowBatch],
                       maxBytesPerFile: Int,
                       useCompression: Boolean,
                       timeZoneId: String,
                       compressedBatches: Boolean = false,
                       resultExpiry: Option[Instant] = None): Iterator[CloudFile] = {
    new Iterator[CloudFile] {
      override def hasNext: Boolean = batchIter.hasNext

      override def next(): CloudFile = {
        val bos = new ByteArrayOutputStream()

        // Once we combine multiple ArrowRecordBatches into a single file, the file is a
        // valid Arrow stream and must contain the Arrow metadata itself. It can be read by an
        // ArrowStreamReader.
        // This requires us to apply LZ4 compression at the frame level instead of at the
        // ArrowRecordBatch level.

        // If the batches are already compressed at the ArrowRecordBatch level, no compression
        // is applied at the frame level.

        val outputStream =
          // When the batches are already compressed, the prefix and suffix carry their own LZ4
          // frames from getPrefix and getSuffix, so no outer frame is added.
          if (useCompression && !compressedBatches) {
            // LZ4 Compression
            new CountingOutputStream(new LZ4FrameOutputStream(bos))
          } else {
            new CountingOutputStream(bos)
          }

        val streamWriter = new LZ4ArrowBatchStreamWriter(
          schema, outputStream, compressedBatches, timeZoneId)

        var totalRowCount: Int = 0
        var totalUncompressedSize: Long = 0L
        var fileSize: Long = 0L

        // Add batches to an output file until we hit the file size limit. Keep adding batches if
        // the limit is zero or negative for some reason.
        while (batchIter.hasNext && (maxBytesPerFile <= 0 || fileSize < maxBytesPerFile)) {
          val ArrowBatch(rowCount, uncompressedBytes, compressedBytes, batch) = batchIter.next()

          totalRowCount += rowCount
          fileSize += compressedBytes
          totalUncompressedSize += uncompressedBytes
          streamWriter.writeBatch(batch)
        }

        streamWriter.end()
        // Closing finishes the LZ4 frame when one is used, so this must happen before bos is read;
        // closing before end() would drop the end-of-stream marker.
        outputStream.close()

        // The metadata of the results is uncompressed, and must be counted.
        totalUncompressedSize += streamWriter.uncompressedMetadataSize

        try {
          val (secretFilePath, uploadCount) =
              cloudPresignedUrlHandler.write(bos.toByteArray, resultExpiry)
          // bos.size() is the number of bytes uploaded, after any frame compression, while
          // totalUncompressedSize is the batches' uncompressedBytes plus the prefix and suffix.
          CloudFile(totalRowCount, totalUncompressedSize, bos.size(), secretFilePath, uploadCount)
        } catch {
          case osErr: CloudStoreHandlerException =>
            throw new CloudStoreCollectorException(
              "QUERY_RESULT_WRITE_TO_CLOUD_STORE_FAILED", osErr)
        }
      }
    }
  }

  def toHybridCloudResultIterator(
                                   cloudPresignedUrlHandler: CloudPresignedUrlHandler,
                                   schema: StructType,
                                   arrowIter: Iterator[ArrowBatch],
                                   maxBytesPerFile: Int,
                                   useCompression: Boolean,
                                   cloudUploadThreshold: Long,
                                   timeZoneId: String,
                                   resultExpiry: Option[Instant] = None): Iterator[BatchedResult] = {
    new Iterator[BatchedResult] {
      // Figure out whether or not we want to use cloud results based on whether or not we
      // have more bytes than cloudUploadThreshold.
      private var cumCompressedBytes = 0L
      private val arrowBatches = scala.collection.mutable.ArrayBuffer[ArrowBatch]()
      // Batches are buffered until the threshold is reached or the input runs out. With a
      // threshold of zero or less nothing is buffered and cloud results are always chosen.
      while (cumCompressedBytes < cloudUploadThreshold && arrowIter.hasNext) {
        val nextBatch: ArrowBatch = arrowIter.next()
        cumCompressedBytes += nextBatch.compressedBytes
        arrowBatches += nextBatch
      }

      // Results go inline only when the whole input totals less than the threshold; reaching it
      // exactly selects the cloud path.
      private val cloudResults = cumCompressedBytes >= cloudUploadThreshold
      // Batches already pulled for the size check are replayed ahead of the rest, so none are
      // lost.
      private val finalArrowIter = arrowBatches.iterator ++ arrowIter

      // compressedBatches keeps its default of false here, so useCompression turns into a single
      // LZ4 frame over each whole file.
      private val iter = if (cloudResults) {
        toCloudIterator(cloudPresignedUrlHandler,
          schema,
          finalArrowIter,
          maxBytesPerFile,
          useCompression,
          timeZoneId,
          resultExpiry = resultExpiry)
      } else if (useCompression) {
        // The inline path compresses each batch separately, not at the frame level.
        finalArrowIter.map(_.toCompressed)
      } else {
        finalArrowIter
      }

      override def hasNext: Boolean = iter.hasNext

      override def next(): BatchedResult = iter.next()
    }
  }

  /**
   * Slice the given Arrow vector. Returns the sliced ArrowBatch.
   * If the input batch is compression-enabled then the sliced batch will be compression-enabled
   * as well.
   *
   * @param arrowBatch Input Arrow Batch.
   * @param schema Spark schema
   * @param timeZoneId timeZoneId Used for Arrow metadata
   * @param maxRows Maximum number of rows to keep in the sliced batch
   *
   */
  def sliceRows(
      arrowBatch: ArrowBatch,
      schema: StructType,
      timeZoneId: String,
      maxRows: Int,
      compressed: Boolean): ArrowBatch = {
    // Sits outside the try, so a negative maxRows throws IllegalArgumentException rather than the
    // wrapped parse error.
    require(maxRows >= 0)
    try {
      // Deserialize and load the input arrow batch.
      val arrowBatchDeserialized = if (compressed) arrowBatch.toDecompressed else arrowBatch

      val arrowSchema =
      ArrowUtils.toArrowSchema(schema, timeZoneId)
      val root = VectorSchemaRoot.create(arrowSchema, ArrowUtils.rootAllocator)
      try {
        val arrowRecordBatch =
          ArrowConverters.loadBatch(arrowBatchDeserialized.batch, ArrowUtils.rootAllocator)
        val vectorLoader = new VectorLoader(root)
        vectorLoader.load(arrowRecordBatch)
        // This closes the underlying buffer.
        arrowRecordBatch.close()

        // Slice the loaded Arrow vector.
        val newRowCount = Math.min(maxRows, root.getRowCount)
        // Lowering the row count makes the unloader emit only the first newRowCount rows; a
        // maxRows at or above the row count keeps them all.
        root.setRowCount(newRowCount)
        val vectorUnloader = new VectorUnloader(root)
        val newArrowRecordBatch = vectorUnloader.getRecordBatch
        // Serialize the sliced arrow batch and construct a new ArrowBatch object.
        val outputStream = new ByteArrayOutputStream()
        val writeChannel = new WriteChannel(Channels.newChannel(outputStream))
        MessageSerializer.serialize(writeChannel, newArrowRecordBatch)
        // This also closes the underlying buffer.
        newArrowRecordBatch.close()
        val serializedBatch = outputStream.toByteArray
        // The serialized batch is uncompressed, so both size fields take its length; toCompressed
        // below applies the original encoding.
        val newArrowBatch = ArrowBatch(
          newRowCount,
          serializedBatch.length,
          serializedBatch.length,
          serializedBatch)

        // The new ArrowBatch compression codec should be the same as the original one.
        if (compressed) newArrowBatch.toCompressed else newArrowBatch
      } finally {
        root.close()
      }
    } catch {
      // Decoding and serialization failures are reported as a parse failure rather than escaping
      // as raw Arrow errors.
      case NonFatal(t) =>
        throw new CloudStoreCollectorException("QUERY_RESULT_PARSE_AS_ARROW_FAILED", t)
    }
  }

  /**
   * Slice the given Arrow vector stored in a CloudFile. Returns the metadata (row count, byte
   * count, secret file path, etc) of the sliced file.
   * If the original file was compressed, the sliced file will be compressed as well.
   *
   * @param cloudFile CloudFile to be sliced
   * @param cloudPresignedUrlHandler A class used to either read from or write to cloud
   * @param maxRows Maximum number of rows to keep in the sliced file
   * @param compressed Whether or not the CloudFile is compressed or not
   * @param resultExpiry The instant after which the link to the file is no longer guaranteed to work.
   *                     None indicates we are not sure.
   */
  def sliceRows(
      cloudFile: CloudFile,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      maxRows: Int,
      compressed: Boolean,
      resultExpiry: Option[Instant]): CloudFile = {
    require(maxRows >= 0)

    // Read the cloud file
    val (data, _) = try {
      cloudPresignedUrlHandler.read(cloudFile.batch)
    } catch {
      case osErr: CloudStoreHandlerException =>
        throw new CloudStoreCollectorException("QUERY_RESULT_READ_FROM_CLOUD_STORE_FAILED", osErr)
    }

    // Slice the file. If it was compressed, decompress and recompress
    val (newRowCount, slicedData) = try {
      val decompressedData = if (compressed) {
        // A compressed cloud file is read as one LZ4 frame over the whole Arrow stream.
        IOUtils.toByteArray(new LZ4FrameInputStream(new ByteArrayInputStream(data)))
      } else {
        data
      }
      sliceRowsFromCloudFile(decompressedData, maxRows)
    } catch {
      case NonFatal(t) =>
        throw new CloudStoreCollectorException("QUERY_RESULT_PARSE_AS_ARROW_FAILED", t)
    }

    // Write the result back to the cloud store
    try {
      val compressedData = if (compressed) {
        val bos = new ByteArrayOutputStream()
        val lz4OutputStream = new LZ4FrameOutputStream(bos)
        lz4OutputStream.write(slicedData)
        lz4OutputStream.close()
        bos.toByteArray
      } else {
        slicedData
      }

      val (newSecretFilePath, uploadAttempts) =
          cloudPresignedUrlHandler.write(compressedData, resultExpiry)

      // Return some useful metadata about the new result we wrote to the cloud store
      CloudFile(newRowCount,
        slicedData.length,
        compressedData.length,
        newSecretFilePath,
        cloudFile.uploadCount + uploadAttempts)
    } catch {
      case osErr: CloudStoreHandlerException =>
        throw new CloudStoreCollectorException("QUERY_RESULT_WRITE_TO_CLOUD_STORE_FAILED", osErr)
    }
  }

  /**
   * Private function to slice CloudFile data, represented as a byte array.
   * Reads the Arrow stream and writes it back out, keeping at most `maxRows` rows.
   *
   * @param file byte array of a CloudFile
   * @param maxRows Maximum number of rows to keep in the sliced file
   * @return a tuple containing the current number of rows, and a bytearray representing the file
   */
  private def sliceRowsFromCloudFile(file: Array[Byte], maxRows: Int): (Int, Array[Byte]) = {

    val reader = new ArrowStreamReader(new ByteArrayInputStream(file), ArrowUtils.rootAllocator)
    try {
      val root = reader.getVectorSchemaRoot
      val out = new ByteArrayOutputStream
      val writer = new ArrowStreamWriter(root, null, out)
      // Writes the schema message, which must come before any batch.
      writer.start()

      var rowCount = 0
      Breaks.breakable {
        while(reader.loadNextBatch()) {
          // Whole batches are kept while they fit and the last one is cut to the remaining
          // capacity. With maxRows 10 and batches of 4, 4 and 4, the output holds 4, 4 and 2 rows.
          if (rowCount + root.getRowCount <= maxRows) {
            writer.writeBatch()
            rowCount += root.getRowCount
          } else {
            // If earlier batches filled maxRows exactly, this is zero and the next batch is
            // written with no rows before stopping.
            val remainingCapacity = maxRows - rowCount
            root.setRowCount(remainingCapacity)
            writer.writeBatch()
            rowCount += remainingCapacity
            Breaks.break
          }
        }
      }

      // Writes the end-of-stream marker, without which the output is not a complete Arrow stream.
      writer.end()
      writer.close()

      (rowCount, out.toByteArray)
    } finally {
      // Closing the reader also closes its root and releases the loaded buffers.
      reader.close()
    }
  }
}

package com.nortevik.sql.execution.arrowcollect

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import net.jpountz.lz4.{LZ4FrameInputStream, LZ4FrameOutputStream}
import org.apache.commons.io.IOUtils

/**
 * A serialized Arrow record batch (an Arrow IPC message), possibly LZ4 frame compressed.
 *
 * @param rowCount number of rows in the batch
 * @param uncompressedBytes size of the serialized batch before compression
 * @param compressedBytes size of `batch`
 * @param batch the bytes of the batch
 */
case class ArrowBatch(
    rowCount: Int,
    uncompressedBytes: Long,
    compressedBytes: Long,
    batch: Array[Byte]) extends InlinedBatch {

  /** This batch with its bytes compressed as one LZ4 frame. */
  def toCompressed: ArrowBatch = {
    val bos = new ByteArrayOutputStream()
    val lz4OutputStream = new LZ4FrameOutputStream(bos)
    lz4OutputStream.write(batch)
    lz4OutputStream.close()
    val compressed = bos.toByteArray
    ArrowBatch(rowCount, uncompressedBytes, compressed.length, compressed)
  }

  /** This batch with its LZ4 frame decompressed. */
  def toDecompressed: ArrowBatch = {
    val decompressed =
      IOUtils.toByteArray(new LZ4FrameInputStream(new ByteArrayInputStream(batch)))
    ArrowBatch(rowCount, uncompressedBytes, decompressed.length, decompressed)
  }
}

package com.nortevik.sql.execution.arrowcollect

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

/**
 * An [[ArrowBatch]] held by [[SpillableArrowBatchSparkResult]]: either in memory, or spilled to
 * the result's spill file at a byte offset.
 */
private[arrowcollect] sealed trait SpillableArrowBatch {
  def rowCount: Int

  def uncompressedBytes: Long

  def compressedBytes: Long

  /**
   * Reads the batch back. `openSpillFile` opens the spill file; it is only called for a spilled
   * batch.
   */
  def load(openSpillFile: () => SeekableByteChannel): ArrowBatch

  /** The batch held in memory. */
  def loadFromMemory: ArrowBatch
}

private[arrowcollect] object SpillableArrowBatch {

  private case class InMemory(arrowBatch: ArrowBatch) extends SpillableArrowBatch {
    override def rowCount: Int = arrowBatch.rowCount
    override def uncompressedBytes: Long = arrowBatch.uncompressedBytes
    override def compressedBytes: Long = arrowBatch.compressedBytes
    override def load(openSpillFile: () => SeekableByteChannel): ArrowBatch = arrowBatch
    override def loadFromMemory: ArrowBatch = arrowBatch
  }

  private case class Spilled(
      rowCount: Int,
      uncompressedBytes: Long,
      compressedBytes: Long,
      offset: Long,
      length: Int) extends SpillableArrowBatch {

    override def load(openSpillFile: () => SeekableByteChannel): ArrowBatch = {
      val channel = openSpillFile()
      try {
        channel.position(offset)
        val buffer = ByteBuffer.allocate(length)
        while (buffer.hasRemaining && channel.read(buffer) >= 0) {}
        ArrowBatch(rowCount, uncompressedBytes, compressedBytes, buffer.array())
      } finally {
        channel.close()
      }
    }

    override def loadFromMemory: ArrowBatch =
      throw new IllegalStateException("The batch was spilled to disk")
  }

  /** Keeps the batch in memory. */
  def asInMemory(arrowBatch: ArrowBatch): SpillableArrowBatch = InMemory(arrowBatch)

  /** Records a batch whose bytes are written to the spill file at `offset`. */
  def asSpilled(arrowBatch: ArrowBatch, offset: Long): SpillableArrowBatch =
    Spilled(arrowBatch.rowCount, arrowBatch.uncompressedBytes, arrowBatch.compressedBytes,
      offset, arrowBatch.batch.length)
}

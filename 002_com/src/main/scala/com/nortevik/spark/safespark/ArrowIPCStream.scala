package com.nortevik.spark.safespark

import java.io.ByteArrayOutputStream
import java.nio.channels.Channels

import scala.collection.mutable

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter}
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel

/** Batches of rows in the Arrow IPC stream format, as they pass to and from the sandbox. */
class ArrowIPCStream(val bytes: Array[Byte]) extends AutoCloseable {
  override def close(): Unit = {}
}

object ArrowIPCStream {

  /** The rows of `root` as one batch of an Arrow IPC stream. */
  def apply(root: VectorSchemaRoot): ArrowIPCStream = {
    val out = new ByteArrayOutputStream()
    val writer = new ArrowStreamWriter(root, null, Channels.newChannel(out))
    writer.start()
    writer.writeBatch()
    writer.end()
    writer.close()
    new ArrowIPCStream(out.toByteArray)
  }

  /**
   * Reads the batches of Arrow IPC streams into memory of `allocator`. The batches stay valid
   * until the loader is closed.
   */
  class Loader(allocator: BufferAllocator) extends AutoCloseable {
    private val readers = mutable.Buffer[ArrowStreamReader]()
    private val batches = mutable.Buffer[VectorSchemaRoot]()

    /** The batches of the stream, each in a root of its own. */
    def load(stream: ArrowIPCStream): Iterator[VectorSchemaRoot] = {
      val reader = new ArrowStreamReader(
        new ByteArrayReadableSeekableByteChannel(stream.bytes), allocator)
      readers += reader
      val roots = mutable.Buffer[VectorSchemaRoot]()
      while (reader.loadNextBatch()) {
        val root = reader.getVectorSchemaRoot
        // The reader loads every batch into the same root, so each batch is moved into its own.
        val batch = VectorSchemaRoot.create(root.getSchema, allocator)
        root.getFieldVectors.forEach { vector =>
          vector.makeTransferPair(batch.getVector(vector.getField.getName)).transfer()
        }
        batch.setRowCount(root.getRowCount)
        roots += batch
      }
      batches ++= roots
      roots.iterator
    }

    override def close(): Unit = {
      batches.foreach(_.close())
      readers.foreach(_.close())
    }
  }
}

// Stand-in for the private Spark fork's ArrowConverters (stock Spark 3.4 keeps the object
// private[sql]): its toBatchIterator cuts Arrow batches by records and by estimated bytes, takes at
// most `limit` rows, may compress each batch, and gives ArrowBatch values with their row counts
// and sizes. Callers import `org.apache.spark.sql.execution.arrow.{ArrowConvertersEdge =>
// ArrowConverters}`.
package org.apache.spark.sql.execution.arrow

import java.io.ByteArrayOutputStream
import java.nio.channels.Channels

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.ipc.WriteChannel
import org.apache.arrow.vector.ipc.message.{ArrowRecordBatch, MessageSerializer}

import org.apache.spark.TaskContext
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.ArrowUtils
import org.apache.spark.util.Utils

import com.nortevik.sql.execution.arrowcollect.ArrowBatch

object ArrowConvertersEdge {

  /**
   * Turns rows into serialized Arrow record batches of at most `maxRecordsPerBatch` rows and
   * about `maxBytesPerBatch` bytes (no bound when zero or negative), taking at most `limit` rows
   * (all when negative). Each batch is LZ4 compressed when `useCompression` is set.
   */
  class ArrowBatchIterator(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      maxRecordsPerBatch: Int,
      maxBytesPerBatch: Int,
      useCompression: Boolean,
      timeZoneId: String,
      context: TaskContext,
      limit: Int) extends Iterator[ArrowBatch] {

    private val arrowSchema = ArrowUtils.toArrowSchema(schema, timeZoneId)
    private val allocator =
      ArrowUtils.rootAllocator.newChildAllocator("toBatchIterator", 0, Long.MaxValue)
    private val root = VectorSchemaRoot.create(arrowSchema, allocator)
    private val unloader = new VectorUnloader(root)
    private val arrowWriter = ArrowWriter.create(root)
    private var rowsTaken = 0
    private var closed = false

    if (context != null) {
      context.addTaskCompletionListener[Unit] { _ => close() }
    }

    private def close(): Unit = {
      if (!closed) {
        root.close()
        allocator.close()
        closed = true
      }
    }

    private def belowLimit: Boolean = limit < 0 || rowsTaken < limit

    override def hasNext: Boolean = (belowLimit && rowIter.hasNext) || {
      close()
      false
    }

    override def next(): ArrowBatch = {
      val out = new ByteArrayOutputStream()
      val writeChannel = new WriteChannel(Channels.newChannel(out))
      var rowCount = 0
      var estimatedBytes = 0L
      Utils.tryWithSafeFinally {
        while (belowLimit && rowIter.hasNext &&
            (maxRecordsPerBatch <= 0 || rowCount < maxRecordsPerBatch) &&
            (maxBytesPerBatch <= 0 || estimatedBytes < maxBytesPerBatch)) {
          val row = rowIter.next()
          arrowWriter.write(row)
          estimatedBytes += (row match {
            case unsafeRow: UnsafeRow => unsafeRow.getSizeInBytes
            case _ => 0
          })
          rowCount += 1
          rowsTaken += 1
        }
        arrowWriter.finish()
        val batch = unloader.getRecordBatch()
        MessageSerializer.serialize(writeChannel, batch)
        batch.close()
      } {
        arrowWriter.reset()
      }
      val bytes = out.toByteArray
      val arrowBatch = ArrowBatch(rowCount, bytes.length, bytes.length, bytes)
      if (useCompression) arrowBatch.toCompressed else arrowBatch
    }
  }

  def toBatchIterator(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      maxRecordsPerBatch: Int,
      maxBytesPerBatch: Int,
      useCompression: Boolean,
      timeZoneId: String,
      context: TaskContext,
      limit: Int): ArrowBatchIterator = {
    new ArrowBatchIterator(rowIter, schema, maxRecordsPerBatch, maxBytesPerBatch, useCompression,
      timeZoneId, context, limit)
  }

  /**
   * Turns rows into serialized Arrow record batches of at most `maxRecordsPerBatch` rows, as stock
   * Spark does.
   */
  def toBatchIterator(
      rowIter: Iterator[InternalRow],
      schema: StructType,
      maxRecordsPerBatch: Long,
      timeZoneId: String,
      context: TaskContext): Iterator[Array[Byte]] =
    ArrowConverters.toBatchIterator(rowIter, schema, maxRecordsPerBatch, timeZoneId, context)

  /** Reads a serialized Arrow record batch. */
  def loadBatch(batchBytes: Array[Byte], allocator: BufferAllocator): ArrowRecordBatch =
    ArrowConverters.loadBatch(batchBytes, allocator)
}

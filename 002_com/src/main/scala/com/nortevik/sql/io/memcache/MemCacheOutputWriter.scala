/*
 * Fills fixed-size columnar batches row by row and publishes each full batch, plus a final partial
 * one on close, into the buffer shared through the cache entry.
 */
package com.nortevik.sql.io.memcache

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.TaskAttemptContext

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{CodecStreams, OutputWriter}
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.{ColumnarBatch}
import com.nortevik.sql.util.ColumnarBatchWriter

class MemCacheOutputWriter(
  val path: String,
  schema: StructType,
  batchSize: Int,
  buffer: ArrayBuffer[ColumnarBatch],
  context: TaskAttemptContext
) extends OutputWriter {

  private val numCols = schema.size
  private val columnBatchWriter = new ColumnarBatchWriter(schema, batchSize)
  private var currentBatch: ColumnarBatch = _
  private var currentRowCount = 0

  private def allocate(): Unit = {
    currentBatch = columnBatchWriter.allocateNewBatch
    currentRowCount = 0
  }

  private def saveCurrentBatch(): Unit = {
    currentBatch.setNumRows(currentRowCount)
    // Other task attempts for the same path append to this buffer at the same time.
    buffer.synchronized { buffer += currentBatch }
  }

  override def write(row: InternalRow): Unit = {
    if (currentBatch == null) {
      allocate()
    }
    // A full batch is flushed only when another row arrives: with batchSize 2, row 3 publishes
    // batch A with 2 rows and starts batch B.
    if (currentRowCount >= batchSize) {
      saveCurrentBatch()
      allocate()
    }
    columnBatchWriter.appendRow(row, currentBatch)
    currentRowCount += 1
  }

  override def close(): Unit = {
    // An empty writer adds no batch; the count below is the whole shared buffer's size, including
    // other writers' batches.
    if (currentRowCount > 0) {
      saveCurrentBatch()
    }
    // write a tiny output file holding the number of cached batches
    val writer = CodecStreams.createOutputStreamWriter(context, new Path(path))
    writer.write(buffer.synchronized(buffer.size).toString)
    writer.close()
  }
}

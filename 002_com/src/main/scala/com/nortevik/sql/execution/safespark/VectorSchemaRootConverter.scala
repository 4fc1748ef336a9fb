/*
 * Converts Spark internal rows into Arrow vector roots in bounded batches, and converts Arrow
 * vectors back into rows. rowToVector returns a lazy iterator. Each next() takes a root from the
 * factory, writes rows into it through an ArrowWriter until a limit stops it, then finishes the
 * writer. The fixed-root overload returns the same root object for every batch, so each batch must
 * be consumed before the next call. arrowToRow and vectorsToRow wrap the vectors in a
 * ColumnarBatch and iterate its rows.
 */
package com.nortevik.sql.execution.safespark

import scala.collection.JavaConverters._

import org.apache.arrow.vector.{FieldVector, VectorSchemaRoot}

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.arrow.ArrowWriter
import org.apache.spark.sql.execution.arrow.ArrowWriterEdge._
import org.apache.spark.sql.vectorized.{ArrowColumnVector, ColumnarBatch}

object VectorSchemaRootConverter {

  trait BufferRootFactory {
    def root(): VectorSchemaRoot
  }

  def rowToVector(
      rowIter: Iterator[InternalRow],
      bufferRoot: VectorSchemaRoot,
      maxRecordsPerBatch: Int,
      batchCutoffThresholdInBytes: Long): Iterator[VectorSchemaRoot] = {
    rowToVector(
      rowIter = rowIter,
      bufferRootFactory = new BufferRootFactory {
        override def root(): VectorSchemaRoot = bufferRoot
      },
      maxRecordsPerBatch = maxRecordsPerBatch,
      batchCutoffThresholdInBytes = batchCutoffThresholdInBytes)
  }

  def rowToVector(
      rowIter: Iterator[InternalRow],
      bufferRootFactory: BufferRootFactory,
      maxRecordsPerBatch: Int = Int.MaxValue,
      batchCutoffThresholdInBytes: Long = Long.MaxValue): Iterator[VectorSchemaRoot] = {
    // The default limits of Int.MaxValue and Long.MaxValue leave a batch unbounded; zero or
    // negative limits fail these assertions.
    assert(maxRecordsPerBatch > 0, "maxRecordsPerBatch should be greater than zero.")
    assert(batchCutoffThresholdInBytes > 0, "maxSizeInBytesPerBatch should be greater than zero.")
    // Each call to next() fills a fresh buffer root until a record or size limit is hit.
    new Iterator[VectorSchemaRoot] {
      override def hasNext: Boolean = {
        rowIter.hasNext
      }

      override def next(): VectorSchemaRoot = {
        if (!hasNext) {
          throw new SparkException("Cannot call next on the iterator of VectorSchemaRoots " +
            "when hasNext is false.")
        }
        val bufferRoot = bufferRootFactory.root()
        val arrowWriter = ArrowWriter.create(bufferRoot)
        var rowCount = 0
        // Size is checked before each write, so the last row can push a batch past the threshold.
        // For example, with maxRecordsPerBatch 2 and five rows, next() yields batches of 2, 2 and
        // 1 rows.
        while (hasNext &&
          rowCount < maxRecordsPerBatch &&
          arrowWriter.sizeInBytes() < batchCutoffThresholdInBytes) {
          val row = rowIter.next()
          arrowWriter.write(row)
          rowCount += 1
        }
        arrowWriter.finish()
        bufferRoot
      }
    }
  }

  def arrowToRow(root: VectorSchemaRoot): Iterator[InternalRow] = {
    vectorsToRow(root.getFieldVectors.asScala, root.getRowCount)
  }

  def vectorsToRow(vectors: Seq[FieldVector], rowCount: Int): Iterator[InternalRow] = {
    assert(vectors.length > 0, "Need at least one vector for conversion.")
    val columns = vectors.map(v => new ArrowColumnVector(v): org.apache.spark.sql.vectorized.ColumnVector).toArray
    val columnBatch = new ColumnarBatch(columns)
    // The ColumnarBatch constructor starts with zero rows, so without this call rowIterator yields
    // nothing.
    columnBatch.setNumRows(rowCount)
    columnBatch.rowIterator().asScala
  }
}

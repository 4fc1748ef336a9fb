// Stands in for UnsafeRowBatchUtils of the private Spark fork: reading back a batch of unsafe rows
// that was written as a stream of (size, bytes) records.
package org.apache.spark.sql.execution.collect

import java.io.{DataInputStream, EOFException, InputStream}

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow

object UnsafeRowBatchUtils {
  /**
   * Each row is its size as an int and then its bytes; the batch ends at a size of -1 or at the
   * end of the stream.
   */
  def decodeUnsafeRows(in: InputStream, numFields: Int): Iterator[InternalRow] = {
    val data = new DataInputStream(in)
    new Iterator[InternalRow] {
      private var rowSize = readSize()

      private def readSize(): Int = try data.readInt() catch { case _: EOFException => -1 }

      override def hasNext: Boolean = rowSize >= 0

      override def next(): InternalRow = {
        val bytes = new Array[Byte](rowSize)
        data.readFully(bytes)
        val row = new UnsafeRow(numFields)
        row.pointTo(bytes, rowSize)
        rowSize = readSize()
        row
      }
    }
  }
}

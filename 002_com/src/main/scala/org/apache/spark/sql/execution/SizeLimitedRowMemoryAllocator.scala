package org.apache.spark.sql.execution

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow

/**
 * Makes the copies of collected rows that a caller keeps, and fails once their total size
 * passes `maxBytes` (a negative limit means none).
 */
class SizeLimitedRowMemoryAllocator(maxBytes: Long) {

  private var bytesAllocated = 0L

  /** Bytes taken by the copies made so far. */
  def allocatedBytes: Long = bytesAllocated

  /** A copy of `row`, counted against the limit. */
  def copy(row: InternalRow): InternalRow = {
    val copied = row.copy()
    bytesAllocated += (copied match {
      case unsafe: UnsafeRow => unsafe.getSizeInBytes
      case _ => 0
    })
    if (maxBytes >= 0 && bytesAllocated > maxBytes) {
      throw new SparkException(
        s"Collected rows take $bytesAllocated bytes, more than the limit of $maxBytes bytes")
    }
    copied
  }
}

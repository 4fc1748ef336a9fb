package org.apache.spark.sql.execution.collect

import scala.collection.JavaConverters._

import org.apache.spark.SparkResult
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.SizeLimitedRowMemoryAllocator

/**
 * A query result collected on the driver as rows.
 */
trait InternalRowSparkResult extends SparkResult[InternalRow] {

  /**
   * The rows of the result, in order. With `copyRows` each row is a copy, made through
   * `allocator` when one is given, so the caller may keep it after the result is closed.
   */
  def scalaIterator(
      copyRows: Boolean,
      allocator: SizeLimitedRowMemoryAllocator): Iterator[InternalRow]

  override def iterator: java.util.Iterator[InternalRow] =
    scalaIterator(copyRows = false, allocator = null).asJava

  override def toArray: Array[InternalRow] =
    scalaIterator(copyRows = false, allocator = null).toArray
}

/**
 * The rows that [[Collector.collect]] brought to the driver.
 *
 * @param rows the rows
 * @param dataSize their size in bytes
 */
class CollectedInternalRowSparkResult(rows: Array[InternalRow], dataSize: Long)
  extends InternalRowSparkResult {

  override def length: Int = rows.length

  override def getTotalDataCollected: Long = dataSize

  override def scalaIterator(
      copyRows: Boolean,
      allocator: SizeLimitedRowMemoryAllocator): Iterator[InternalRow] = {
    if (!copyRows) {
      rows.iterator
    } else if (allocator != null) {
      rows.iterator.map(allocator.copy)
    } else {
      rows.iterator.map(_.copy())
    }
  }

  /** The rows are plain objects on the heap: there is nothing to release. */
  override def close(): Unit = {}
}

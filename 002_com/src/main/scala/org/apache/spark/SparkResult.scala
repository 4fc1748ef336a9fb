package org.apache.spark

/**
 * A query result collected on the driver, exposed as a Java Iterable of its elements (rows,
 * batches or files). It holds resources until it is closed.
 *
 * @tparam T the type of the elements
 */
trait SparkResult[T] extends java.lang.Iterable[T] with AutoCloseable {

  /** Number of rows in this result. */
  def length: Int

  /** Size of the data collected for this result, in bytes. */
  def getTotalDataCollected: Long

  /** All elements of this result, in order. */
  def toArray: Array[T]

  /** Releases what the result holds. */
  override def close(): Unit
}

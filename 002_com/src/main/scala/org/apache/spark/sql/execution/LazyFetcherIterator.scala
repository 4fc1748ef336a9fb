package org.apache.spark.sql.execution

/**
 * An iterator that wraps an existing iterator to provide a facility to fetch the data in `construct`
 * (as by-name parameter) lazily only when there is an invocation to fetch the element.
 * It implies that the time to initialize the iterator is lazy as well.
 */
class LazyFetcherIterator[T](construct: => Iterator[T]) extends Iterator[T] {
  /**
   * construct runs at most once, on the first hasNext or next call, not when the iterator is
   * created.
   */
  private lazy val iterator: Iterator[T] = construct

  override def hasNext: Boolean = iterator.hasNext

  override def next(): T = iterator.next()

}

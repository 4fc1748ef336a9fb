package com.nortevik.photon

/**
 * An iterator over resources that must be freed when the consumer is done with them, e.g. the
 * batches fed to a native plan: `close()` frees them, whether or not the iterator was drained.
 */
abstract class CloseableIterator[T] extends Iterator[T] with AutoCloseable { self =>

  /** Frees the resources of this iterator. */
  override def close(): Unit

  /** Maps the elements; closing the result closes this iterator. */
  override def map[U](f: T => U): CloseableIterator[U] = new CloseableIterator[U] {
    override def hasNext: Boolean = self.hasNext
    override def next(): U = f(self.next())
    override def close(): Unit = self.close()
  }

  /** Runs `f` after this iterator is closed. */
  def onClose(f: => Unit): CloseableIterator[T] = new CloseableIterator[T] {
    override def hasNext: Boolean = self.hasNext
    override def next(): T = self.next()
    override def close(): Unit = {
      try {
        self.close()
      } finally {
        f
      }
    }
  }

  /** This iterator's elements, then `other`'s; closing the result closes both. */
  def concat(other: CloseableIterator[T]): CloseableIterator[T] = new CloseableIterator[T] {
    override def hasNext: Boolean = self.hasNext || other.hasNext
    override def next(): T = if (self.hasNext) self.next() else other.next()
    override def close(): Unit = {
      try {
        self.close()
      } finally {
        other.close()
      }
    }
  }
}

object CloseableIterator {

  /** Wraps an iterator that holds nothing to free: closing it does nothing. */
  def fromIterator[T](iter: Iterator[T]): CloseableIterator[T] = new CloseableIterator[T] {
    override def hasNext: Boolean = iter.hasNext
    override def next(): T = iter.next()
    override def close(): Unit = {}
  }

  /** As above, for a Java iterator. */
  def fromIterator[T](iter: java.util.Iterator[T]): CloseableIterator[T] = {
    new CloseableIterator[T] {
      override def hasNext: Boolean = iter.hasNext
      override def next(): T = iter.next()
      override def close(): Unit = {}
    }
  }
}

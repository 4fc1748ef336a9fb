package com.nortevik.sql.transaction.tahoe.storage

import java.io.Closeable

/** An iterator over a resource, such as an open file, that `close` releases. */
trait ClosableIterator[T] extends Iterator[T] with Closeable

object ClosableIterator {
  implicit class IteratorCloseOps[T](iterator: Iterator[T]) {
    /** The iterator as a [[ClosableIterator]]; closing it closes `iterator` when that is one. */
    def toClosable: ClosableIterator[T] = new ClosableIterator[T] {
      override def hasNext: Boolean = iterator.hasNext
      override def next(): T = iterator.next()
      override def close(): Unit = iterator match {
        case c: Closeable => c.close()
        case _ =>
      }
    }
  }
}

package com.nortevik.sql.transaction.tahoe.storage

import java.io.Closeable

/** An iterator over a resource, such as an open file, that `close` releases. */
trait ClosableIterator[T] extends Iterator[T] with Closeable

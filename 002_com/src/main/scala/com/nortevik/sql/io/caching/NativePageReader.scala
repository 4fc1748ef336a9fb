package com.nortevik.sql.io.caching

import java.nio.ByteBuffer

import com.nortevik.sql.io.caching.DiskCache.PageReader.Page

private object NativePageReader {

  /** Create a page reader on the given input buffer. */
  @native def create(data: ByteBuffer): Long

  /** Cleanup the page reader created by create. */
  @native def dispose(ptr: Long): Unit

  /** Returns the next page or null. */
  @native def readPage(ptr: Long): Page

  /**
   * Called after peeking at a non-dictionary first page, so that the next readPage returns that
   * page again.
   */
  @native def reset(ptr: Long): Unit
}

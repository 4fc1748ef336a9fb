package com.nortevik.sql.io.caching

private object NativePageWriter {
  /**
   * writerPtr is a Writer's native pointer; codec is the Parquet codec value of the column.
   */
  @native def create(writerPtr: Long, codec: Int, min_compression_ratio: Double): Long
  @native def dispose(ptr: Long): Unit
  // return false if the page was compressed
  @native def addPage(ptr: Long, header: Array[Byte], data: Array[Byte]): Boolean
}

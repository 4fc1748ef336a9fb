/*
 * Native entry point that appends a slice of an array to a cache writer.
 */
package com.nortevik.sql.io.caching

private object NativeWriter {
  @native def append(writer: Long, data: Array[Byte], offset: Int, length: Int): Unit
}

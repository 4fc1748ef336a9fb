/*
 * Declares one abstract method that takes path bytes and two longs and returns native column
 * batches.
 */
package com.nortevik.aether.experimental

import com.nortevik.photon.NativeColumnBatchIterator

trait NativeFileListingBroker {
  def listFiles(
    fileSystemPaths: Array[Byte], cache_hit_size: Long, discovered_files: Long
  ): NativeColumnBatchIterator
}

package com.nortevik.sql.transaction.tahoe.storage

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

/**
 * Reads and writes the files of a table's log on one kind of storage.
 */
trait LogStore {

  /**
   * Resolves a path to the path that the storage itself uses for it. Stores that cannot resolve
   * physical paths throw UnsupportedOperationException.
   */
  def resolvePathOnPhysicalStorage(path: Path, hadoopConf: Configuration): Path = {
    throw new UnsupportedOperationException(
      s"resolvePathOnPhysicalStorage is not supported by ${getClass.getName}")
  }
}

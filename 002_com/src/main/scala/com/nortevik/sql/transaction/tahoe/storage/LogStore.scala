package com.nortevik.sql.transaction.tahoe.storage

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * Reads and writes the files of a table's log on one kind of storage.
 */
trait LogStore {

  /** The lines of the file at `path`. Throws FileNotFoundException when it does not exist. */
  def read(path: Path, hadoopConf: Configuration): Seq[String]

  /**
   * Writes `actions`, one a line, to `path`. Without `overwrite`, throws
   * FileAlreadyExistsException when `path` exists.
   */
  def write(
      path: Path,
      actions: Iterator[String],
      overwrite: Boolean,
      hadoopConf: Configuration): Unit

  /** The files of `path`'s directory whose names sort at or after `path`'s, in name order. */
  def listFrom(path: Path, hadoopConf: Configuration): Iterator[FileStatus]

  /**
   * Whether a reader may see a file at `path` before its writer finished it; when so, writers
   * write to a temporary file and rename it into place.
   */
  def isPartialWriteVisible(path: Path, hadoopConf: Configuration): Boolean = true

  /**
   * Resolves a path to the path that the storage itself uses for it. Stores that cannot resolve
   * physical paths throw UnsupportedOperationException.
   */
  def resolvePathOnPhysicalStorage(path: Path, hadoopConf: Configuration): Path = {
    throw new UnsupportedOperationException(
      s"resolvePathOnPhysicalStorage is not supported by ${getClass.getName}")
  }
}

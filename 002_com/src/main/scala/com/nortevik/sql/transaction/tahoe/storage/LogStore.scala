package com.nortevik.sql.transaction.tahoe.storage

import java.nio.charset.StandardCharsets

import scala.io.Source

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * Reads and writes the files of a table's log on one kind of storage.
 */
trait LogStore {

  /** The lines of the file at `path`. Throws FileNotFoundException when it does not exist. */
  def read(path: Path, hadoopConf: Configuration): Seq[String]

  /**
   * The lines of the file at `path`, read as the iterator goes; closing it closes the file.
   * Throws FileNotFoundException when it does not exist.
   */
  def readAsIterator(path: Path, hadoopConf: Configuration): ClosableIterator[String] = {
    val in = path.getFileSystem(hadoopConf).open(path)
    val lines = Source.fromInputStream(in, StandardCharsets.UTF_8.name).getLines()
    new ClosableIterator[String] {
      override def hasNext: Boolean = lines.hasNext
      override def next(): String = lines.next()
      override def close(): Unit = in.close()
    }
  }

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

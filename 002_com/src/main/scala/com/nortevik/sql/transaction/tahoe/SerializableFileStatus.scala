package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * A file status that can be serialized, also as JSON: the path as a string, the length, whether it
 * is a directory and the modification time.
 */
case class SerializableFileStatus(
    path: String,
    length: Long,
    isDir: Boolean,
    modificationTime: Long) {

  /** The Hadoop file status of the same file. */
  def toFileStatus: FileStatus =
    new FileStatus(length, isDir, 0, 0, modificationTime, new Path(path))
}

object SerializableFileStatus {
  def fromStatus(status: FileStatus): SerializableFileStatus =
    SerializableFileStatus(
      status.getPath.toString,
      status.getLen,
      status.isDirectory,
      status.getModificationTime)
}

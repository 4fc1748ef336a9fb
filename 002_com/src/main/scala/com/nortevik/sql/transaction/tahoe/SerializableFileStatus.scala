package com.nortevik.sql.transaction.tahoe

import com.fasterxml.jackson.annotation.JsonIgnore
import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * The parts of a Hadoop [[FileStatus]] that the log keeps, in a form that serializes to JSON and
 * travels to executors. `path` is kept as a string; it may be relative to a directory its holder
 * knows.
 */
case class SerializableFileStatus(
    path: String,
    length: Long,
    isDir: Boolean,
    modificationTime: Long) {

  @JsonIgnore
  def getHadoopPath: Path = new Path(path)

  @JsonIgnore
  def toFileStatus: FileStatus =
    new FileStatus(length, isDir, 0, 0, modificationTime, getHadoopPath)
}

object SerializableFileStatus {

  def fromStatus(status: FileStatus): SerializableFileStatus = SerializableFileStatus(
    status.getPath.toString,
    status.getLen,
    status.isDirectory,
    status.getModificationTime)
}

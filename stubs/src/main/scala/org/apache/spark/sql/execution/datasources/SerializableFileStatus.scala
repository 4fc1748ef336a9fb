// Stand-in for the file status that the private Spark fork added to this package: a Hadoop
// FileStatus that also gives its path as a string, its modification time and a plain FileStatus
// copy, made from any FileStatus with `SerializableFileStatus.fromStatus`.
package org.apache.spark.sql.execution.datasources

import org.apache.hadoop.fs.FileStatus

class SerializableFileStatus(status: FileStatus)
  extends FileStatus(
    status.getLen,
    status.isDirectory,
    status.getReplication,
    status.getBlockSize,
    status.getModificationTime,
    status.getPath) {

  def path: String = getPath.toString

  def modificationTime: Long = getModificationTime

  def toFileStatus: FileStatus = new FileStatus(
    getLen, isDirectory, getReplication, getBlockSize, getModificationTime, getPath)
}

object SerializableFileStatus {
  def fromStatus(status: FileStatus): SerializableFileStatus = new SerializableFileStatus(status)
}

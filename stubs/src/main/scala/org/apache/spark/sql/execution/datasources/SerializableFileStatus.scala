// Stand-in for SerializableFileStatus, a class of the private Spark fork: the parts of a Hadoop
// FileStatus that a file split carries to executors, from which the status is built again there.
package org.apache.spark.sql.execution.datasources

import org.apache.hadoop.fs.{FileStatus, Path}

case class SerializableFileStatus(
    path: String,
    length: Long,
    isDir: Boolean,
    modificationTime: Long) {

  /** A new FileStatus with these values; the block size, replication and the rest are unset. */
  def toFileStatus: FileStatus =
    new FileStatus(length, isDir, 0, 0, modificationTime, new Path(path))
}

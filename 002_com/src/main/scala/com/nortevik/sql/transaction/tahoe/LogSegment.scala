package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * The files of the log that make up the table as of `version`: the checkpoint it starts from (one
 * file, or all parts of a multi-part checkpoint; empty when the log has none) and the commit files
 * after it, in version order.
 *
 * @param lastCommitTimestamp the modification time of the commit file of `version`.
 */
case class LogSegment(
    logPath: Path,
    version: Long,
    deltas: Seq[FileStatus],
    checkpoint: Seq[FileStatus],
    checkpointVersionOpt: Option[Long],
    lastCommitTimestamp: Long)

object LogSegment {
  /** The segment of a table whose log holds no commit yet. */
  def empty(logPath: Path): LogSegment = LogSegment(logPath, -1L, Nil, Nil, None, -1L)
}

package com.nortevik.sql.transaction.tahoe.storage

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

/**
 * A log store that keeps, beside the commit and `_last_checkpoint` files, the attributes of a
 * table's latest commit and checkpoint, as the commit service does.
 */
trait LogStoreEdge extends LogStore {

  /**
   * Writes the commit file `commitFilePath` from `actions`, failing when it exists, and keeps
   * the commit's and checkpoint's attributes. Returns the status of the written file.
   */
  def writeCommit(
      commitFilePath: Path,
      hadoopConf: Configuration,
      actions: Iterator[String],
      commitAttributesOpt: Option[DeltaCommitAttributes],
      checkpointAttributesOpt: Option[DeltaCheckpointAttributes]): Option[FileStatus]

  /** Writes the `_last_checkpoint` file and keeps the checkpoint's attributes. */
  def writeLastCheckpoint(
      lastCheckpointPath: Path,
      checkpointInfo: DeltaCheckpointAttributes,
      hadoopConf: Configuration): Unit

  /** Lists the files of `path`'s directory from `path` on, without consistency checks. */
  def listFromUnsafe(path: Path, hadoopConf: Configuration): Iterator[FileStatus]

  /** Lists the keys that start with `path` from `marker` on. */
  def listKeysWithPrefix(path: Path, marker: Path, hadoopConf: Configuration): Iterator[FileStatus]
}

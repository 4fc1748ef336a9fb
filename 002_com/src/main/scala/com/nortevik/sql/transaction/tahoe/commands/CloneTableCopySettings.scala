package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperationsEdge
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.execution.streaming.CheckpointFileManager
import org.apache.hadoop.conf.Configuration

/**
 * Settings used when copying files from a clone source to its target.
 */
case class CloneTableCopySettings(
    qualifiedSource: String,
    qualifiedTarget: String,
    randomizedPrefixLength: Option[Int],
    partitionColumns: Seq[String],
    sourceFs: FileSystem,
    targetFs: FileSystem,
    hdpConf: Configuration,
    ignoreMissingFiles: Boolean,
    checkWrite: Boolean,
    fileManager: CheckpointFileManager,
    fnfErrorMessage: String
) {

  /**
   * Wrapper over `DeltaFileOperationsEdge.copyFromSourceToTarget` with target-specific info needed
   * for copying the file.
   */
  def copyFromSourceToTarget(
      source: Path,
      target: Path,
      expectedFileSize: Option[Long]): Unit = {
    // The stored fnfErrorMessage is always passed as Some, never None.
    DeltaFileOperationsEdge.copyFromSourceToTarget(
      sourceFs,
      source,
      targetFs,
      target,
      hdpConf,
      ignoreMissingFiles,
      expectedFileSize,
      checkWrite,
      fileManager,
      Some(fnfErrorMessage))
  }

  /**
   * Same as `copyFromSourceToTarget`, but reads the source through the given file system.
   */
  def copyFromSourceToTargetWithSourceFs(
      realSourceFs: FileSystem,
      source: Path,
      target: Path,
      expectedFileSize: Option[Long]): Unit = {
    // Only the source file system differs from copyFromSourceToTarget. Target, configuration, the
    // missing-file and write-check flags and the error message are identical, so a change to
    // either argument list must be mirrored in the other.
    DeltaFileOperationsEdge.copyFromSourceToTarget(
      realSourceFs,
      source,
      targetFs,
      target,
      hdpConf,
      ignoreMissingFiles,
      expectedFileSize,
      checkWrite,
      fileManager,
      Some(fnfErrorMessage))
  }
}

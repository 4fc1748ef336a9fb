package com.nortevik.sql.transaction.tahoe

import scala.concurrent.ExecutionContext

import com.nortevik.sql.transaction.tahoe.util.FileNames

import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * The snapshot management that [[DeltaLog]] adds to the base log through [[DeltaLogEdge]]; its
 * shared helpers are in the companion object.
 */
trait SnapshotManagementEdge { self: DeltaLog => }

/**
 * Helpers of the snapshot management of [[DeltaLog]]: the shared thread pool for log reads in the
 * background and the check of a log segment built from outside the log.
 */
object SnapshotManagementEdge {

  /** The daemon threads that read the log in the background. */
  lazy val deltaLogThreadPool: ExecutionContext =
    ExecutionContext.fromExecutorService(ThreadUtils.newDaemonCachedThreadPool("delta-state-update"))

  /**
   * Whether the versions of `logSegment` hold together: the commits follow one another from the
   * version after the checkpoint (or from 0 without one), and the segment's version is the last
   * commit's, or the checkpoint's when no commit follows it.
   */
  def verifyLogSegmentVersions(spark: SparkSession, logSegment: LogSegment): Boolean = {
    val deltaVersions = logSegment.deltas.map(f => FileNames.deltaVersion(f.getPath))
    val checkpointVersion = logSegment.checkpointVersionOpt.getOrElse(-1L)
    val contiguous = deltaVersions.isEmpty ||
      deltaVersions == (checkpointVersion + 1 to deltaVersions.last)
    val checkpointFilesMatch = logSegment.checkpointVersionOpt.isDefined ==
      logSegment.checkpoint.nonEmpty
    contiguous && checkpointFilesMatch &&
      logSegment.version == deltaVersions.lastOption.getOrElse(checkpointVersion)
  }
}

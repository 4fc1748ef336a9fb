package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.Semaphore

import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.SparkSession

/**
 * Caps how many file entries of a table a command holds on the driver at once. Each file taken
 * from the table's file list takes a permit, given back once the batch holding the file is done.
 * When no permit is left, the file is still taken, as an over-allocation, so that the command
 * makes progress, and [[executeBatchEarly]] asks the command to run the files it holds before it
 * takes more.
 *
 * @param maxMaterializedFiles the permits; None for no cap.
 */
class FileMetadataMaterializationTracker(maxMaterializedFiles: Option[Int]) extends DeltaLogging {

  private val permits = maxMaterializedFiles.map(new Semaphore(_))

  /** Files taken beyond the cap and not given back yet. */
  private var overAllocatedFiles = 0

  /** Files taken within the cap and not given back yet. */
  private var allocatedFiles = 0

  /** Takes a permit for one file, over the cap when none is left. */
  def materializeOneFile(): Unit = synchronized {
    if (permits.forall(_.tryAcquire())) {
      allocatedFiles += 1
    } else {
      overAllocatedFiles += 1
    }
  }

  /** Gives back the permits of `numFiles` files, over-allocated ones first. */
  def releasePermits(numFiles: Int): Unit = synchronized {
    val fromOverAllocation = math.min(numFiles, overAllocatedFiles)
    overAllocatedFiles -= fromOverAllocation
    val fromPermits = math.min(numFiles - fromOverAllocation, allocatedFiles)
    allocatedFiles -= fromPermits
    permits.foreach(_.release(fromPermits))
  }

  /** Whether files were taken over the cap, so the command should run what it holds now. */
  def executeBatchEarly(): Boolean = synchronized { overAllocatedFiles > 0 }

  /** Takes the permits of the files of one task. */
  def createTaskLevelPermitAllocator(): TaskLevelPermitAllocator =
    new TaskLevelPermitAllocator(this)

  /** Gives back every permit still held. */
  def releaseAllPermits(): Unit = synchronized {
    releasePermits(overAllocatedFiles + allocatedFiles)
  }
}

/** Takes, for one task, the permit of each file it adds. */
class TaskLevelPermitAllocator(tracker: FileMetadataMaterializationTracker) {
  def acquirePermit(): Unit = tracker.materializeOneFile()
}

object FileMetadataMaterializationTracker extends DeltaLogging {

  /** A tracker with no cap. */
  def noopTracker: FileMetadataMaterializationTracker = new FileMetadataMaterializationTracker(None)

  /**
   * Runs `f` with a tracker capped at the session's `optimize.fileMaterializationLimit`, and gives
   * back the permits still held once `f` is done.
   */
  def withTracker[T](txn: OptimisticTransaction, spark: SparkSession)(
      f: FileMetadataMaterializationTracker => T): T = {
    val limit =
      spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_FILE_MATERIALIZATION_LIMIT)
    val tracker = new FileMetadataMaterializationTracker(
      if (limit >= Int.MaxValue) None else Some(limit.toInt))
    try {
      f(tracker)
    } finally {
      tracker.releaseAllPermits()
    }
  }
}

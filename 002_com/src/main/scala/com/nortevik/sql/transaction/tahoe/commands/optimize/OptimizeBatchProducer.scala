package com.nortevik.sql.transaction.tahoe.commands.optimize

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.DeltaOperations.OptimizeOrReorg
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.FileMetadataMaterializationTracker
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.util.TestBarrier.waitIfEnabled

import org.apache.spark.util.ClockEdge.ClockEdgeOps

/**
 * A Producer to generate batches of OptimizeTask for rewriting small files.
 *
 * Usage:
 *
 * while(batchProducer.hasNext) // Fetch batches
 *   val batch = batchProducer.next() // A batch containing tasks that can be executed in parallel
 *
 *   // Methods to calculate statistics for the current batch
 *   val startFileIndex = batchProducer.recordBatchStart(batch)
 *
 *   batchProducer.disposeBatch(batch, batchStats)
 *
 * batchProducer.close() // Need to be called at the end
 */
class OptimizeBatchProducer(
    operation: OptimizeOrReorg,
    binPackingIterator: Iterator[Seq[AddFile]],
    optimizeSpec: OptimizeSpec,
    optimizeStats: OptimizeStats,
    tracker: FileMetadataMaterializationTracker)
  extends Iterator[OptimizeBatch]
  with java.io.Closeable
  with DeltaLogging {

  /** Upper bound on the number of tasks allowed to be active. */
  private final val maxActiveOptimizeTasks = optimizeSpec.maxParallelism
  /** Cache the batch for the `hasNext` call */
  private var cachedOptimizeBatch: Option[OptimizeBatch] = None

  /** the used clock */
  private val clock = optimizeSpec.optimizeClock

  /** Used to exert backpressure when number of active tasks goes over `maxActiveOptimizeTasks`. */
  private val activeParallelTaskLimiter = new AutoCompactActiveTaskLimiter(
      maxActiveOptimizeTasks, optimizeSpec, clock)

  /**
   * To generate batches for Spark jobs, we give first preference to filling up each bin in
   * binPackingIterator, and as much as possible avoid splitting one bin across multiple jobs.
   * Next preference is given to the available parallelism in the cluster, i.e.
   * `maxActiveOptimizeTasks`.
   */
  private val numTasksPerBatch: Int = {
    // Fills each Spark job with whole bins where possible, up to the available parallelism. For
    // example, maxParallelism 10 and filesPerBatch 4 give ceil(10/4) = 3 batches, so ceil(10/3.0)
    // = 4 tasks per batch. maxParallelism 3 gives 3.
    if (maxActiveOptimizeTasks < optimizeSpec.filesPerBatch) {
      maxActiveOptimizeTasks
    } else {
      val numBatches = math.ceil(maxActiveOptimizeTasks.toDouble / optimizeSpec.filesPerBatch)
      math.ceil(maxActiveOptimizeTasks / numBatches).toInt
    }
  }

  /** Build-in time capping mechanism in producer so we can break early. */
  private def optimizeNeedStop(): Boolean = {
    // Capacity is checked before expiry so that hasNext can log which condition ended production.
    if (exhaustOptimizeTaskCapacity()) return true
    isExpired
  }

  /** A boolean variable to indicate whether we have obtained one batch, which will be used in
   * IsExpired to determine if timeout occur */
  private var isFirstBatchConsumed: Boolean = false

  /** Whether our time budget has expired. */
  private def isExpired: Boolean = {
    // The time cap is ignored until recordBatchStart has run once, so at least one batch always
    // gets executed.
    if (!isFirstBatchConsumed || optimizeSpec.optimizeExpireTimeMs.isEmpty) {
      return false
    }
    optimizeSpec.optimizeExpireTimeMs.get <= clock.getTimeMillis()
  }

  private def waitForSlotIfNeeded(): Unit = {
    assert(cachedOptimizeBatch.isEmpty)
    activeParallelTaskLimiter.waitForCommandPermitIfNeeded()
  }

  /** Whether there are no more elements to be consumed. */
  override def isEmpty: Boolean = !hasNext

  /** Whether there are more elements to be consumed. */
  override def hasNext: Boolean = {
    // A cached batch already holds its permits, so repeated hasNext calls return it without
    // waiting for another slot.
    if (cachedOptimizeBatch.nonEmpty) return true
    // This wait must happen only when nothing is cached; the assert enforces that.
    waitForSlotIfNeeded()
    if (optimizeNeedStop()) {
      if (exhaustOptimizeTaskCapacity()) {
        logInfo("OptimizeBatchProducer: all optimize task are consumed.")
      } else {
        logInfo("OptimizeBatchProducer: stop creating new task due to time expiration")
      }
      return false
    }
    if (cachedOptimizeBatch.isEmpty) {
      cachedOptimizeBatch = produceOneBatch
      waitIfEnabled(OptimizeBatchProducer.TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_PRODUCED_BATCH)
      // Expiry can pass while the batch is being built. Nobody will execute that batch, so its
      // limiter and tracker permits are returned here.
      if (isExpired) {
        // we return the batch, but release it immediately
        releaseBatch(cachedOptimizeBatch)
        cachedOptimizeBatch = None
        logInfo("OptimizeBatchProducer: time expiration after producing one optimize batch.")
        return false
      }
    }
    cachedOptimizeBatch.nonEmpty
  }

  /** Return the next batch to be executed. */
  override def next(): OptimizeBatch = {
    if (hasNext) {
      assert(cachedOptimizeBatch.nonEmpty)
      val ret = cachedOptimizeBatch
      // Mark cache empty
      cachedOptimizeBatch = None
      ret.get
    } else {
      // An exhausted producer returns null rather than throwing, so callers must check the result
      // or drive the loop with hasNext.
      null
    }
  }

  /**
   * Releases the permits of a batch that hasNext fetched but next() never handed out.
   */
  override def close(): Unit = {
    releaseBatch(cachedOptimizeBatch)
    cachedOptimizeBatch = None
  }

  private def produceOneBatch: Option[OptimizeBatch] = {
    val taskBuffer = new ArrayBuffer[OptimizeTask]()
    // Each iteration takes one limiter permit. Only the first task of a batch waits with the
    // normal timeout; later tasks use the short one, so a partial batch is returned rather than
    // held back.
    while (binPackingIterator.hasNext &&
      !exhaustOptimizeTaskCapacity() &&
      !hasReachedBatchSize(taskBuffer.length) &&
      activeParallelTaskLimiter.tryAcquire(1, useShortTimeout = taskBuffer.nonEmpty)) {

      val filesBin = binPackingIterator.next()
      optimizeStats.totalConsideredFiles += filesBin.size
      waitIfEnabled(OptimizeBatchProducer.TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_ACQUIRED_TASK)

      // A single-file bin is rewritten only if its deleted rows justify it. Otherwise nothing will
      // hold its permits, so they are returned at once.
      if (filesBin.size > 1 || (filesBin.size == 1 &&
          OptimizeRunner.shouldCompactBecauseOfDeletedRows(filesBin.head, optimizeSpec))) {
        // Only real compaction tasks count toward maxCompactionTasksAllowed; skipped bins do not.
        totalConsumedTasks += 1
        taskBuffer.append(CompactionTask(
          filesBin,
          optimizeSpec = Some(optimizeSpec),
          bypassDeltaCacheOnMiss = optimizeSpec.bypassDeltaCacheOnMiss))
      } else {
        tracker.releasePermits(filesBin.size)
        activeParallelTaskLimiter.release()
        optimizeStats.totalFilesSkipped += filesBin.size
      }
      waitIfEnabled(OptimizeBatchProducer.TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_CONSUMED_TASK)

      // We may need to execute a batch early due to a tracker's request if we cannot materialize
      // more files.
      if (tracker.executeBatchEarly() && taskBuffer.nonEmpty) {
        optimizeStats.autoCompactParallelismStats.update(
            AutoCompactActiveTaskLimiter.numUsedClusterPermits,
            activeParallelTaskLimiter.numCommandActiveTask)
        return Some(OptimizeBatch(taskBuffer.toVector, Map.empty, Map.empty, operation))
      }
    }

    // None makes hasNext return false and ends iteration. This also happens when the first
    // tryAcquire fails while bins remain.
    if (taskBuffer.nonEmpty) {
      optimizeStats.autoCompactParallelismStats.update(
        AutoCompactActiveTaskLimiter.numUsedClusterPermits,
        activeParallelTaskLimiter.numCommandActiveTask)
      Some(OptimizeBatch(taskBuffer.toVector, Map.empty, Map.empty, operation))
    } else {
      None
    }
  }

  /** Record the start of a new batch. Returns the starting global index of the file in the job. */
  def recordBatchStart(batch: OptimizeBatch): Long = {
    optimizeStats.numBatches += 1

    if (tracker != null) {
      batch.tasks.foreach { task => optimizeStats.removedFilesSizeStats.merge(task.files) }
    }

    // The count of files skipped or removed before this batch is this batch's starting file index.
    val endFileIndex = optimizeStats.numFilesSkippedOrRemoved
    isFirstBatchConsumed = true
    clock.proceedTime()
    endFileIndex
  }

  /**
   * Release the permits for the given batch, which allows new batches to be written.
   */
  private def releaseBatch(optimizeBatch: Option[OptimizeBatch]): Unit = {
    // This mirrors what produceOneBatch took: one limiter permit per task and one tracker permit
    // per file. For example, tasks with 4, 2 and 5 files release 3 limiter permits and 11 tracker
    // permits.
    optimizeBatch.map { batch =>
      activeParallelTaskLimiter.release(batch.tasks.size)
      // Release the permits so new batches can be materialized.
      if (tracker != null) {
        tracker.releasePermits(batch.tasks.foldLeft(0)(_ + _.files.length))
      }
    }
  }

  /**
   * Release the permits for the given batch, and update the appropriate statistics.
   */
  def disposeBatch(batch: OptimizeBatch, batchStats: OptimizeBatchStats): Unit = {
    // Null stats skip only the statistics; the permits are still released.
    if (batchStats != null) {
      optimizeStats.totalTaskExecutionTimeMs += batchStats.totalTaskDurationsMs
      optimizeStats.addedFilesSizeStats.merge(batchStats)
      optimizeStats.deletionVectorStats.map(_.merge(batchStats))
    }
    releaseBatch(Some(batch))
  }

  /** Total number of tasks processed so far */
  private var totalConsumedTasks = 0
  /**
   * None means no cap on the number of compaction tasks.
   */
  private def exhaustOptimizeTaskCapacity(): Boolean = {
    optimizeSpec.maxCompactionTasksAllowed.map(_ <= totalConsumedTasks).getOrElse(false)
  }

  private def hasReachedBatchSize(batchSize: Long): Boolean = {
    batchSize >= numTasksPerBatch
  }
}

object OptimizeBatchProducer {
  private[nortevik] final val TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_ACQUIRED_TASK =
    "barrier.optimize.batch.producer.acquiredTask"

  private[nortevik] final val TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_CONSUMED_TASK =
    "barrier.optimize.batch.producer.consumedTask"

  private[nortevik] final val TEST_BARRIER_OPTIMIZE_BATCH_PRODUCER_PRODUCED_BATCH =
    "barrier.optimize.batch.producer.producedBatch"
}

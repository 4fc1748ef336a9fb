/*
 * Runs OPTIMIZE batches concurrently on one JVM-wide daemon thread pool and commits each batch as
 * its own transaction. Two entry points exist: one takes an iterator of batches and throttles
 * submission with a semaphore, merging per-batch statistics into `optimizeStats` afterwards; the
 * other pulls batches from a producer, prunes finished futures as it goes and hands each result to
 * the producer's `disposeBatch`. Both drive the transaction observer through prepare, begin-commit
 * and then committed or aborted, and cancel every outstanding batch on the first failure.
 * `executeBatch` rewrites one batch, tags its files, folds in clustering metadata and commits
 * unless a concurrent OPTIMIZE conflicts.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import java.util.concurrent.{Callable, Semaphore, ThreadPoolExecutor}

import scala.collection.mutable.ArrayBuffer

import com.nortevik.spark.util.FrameProfiler
import com.nortevik.sql.io.skipping.KdTreeMetadataSerializer
import com.nortevik.sql.io.skipping.SimpleClassifier
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, FileAction, RemoveFile}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils, UtilsEdge => Utils}

/**
 * Optimize job which compacts small files into larger files to reduce
 * the number of files and potentially allow more efficient reads.
 *
 * @param optimizeStats accumulators to keep the statistics of the optimize operation.
 * @param tracker metadata file materialization tracker.
 * @param maxOptimizeBatchesInParallel maximum number of optimize batches that we can submit.
 * @param tagWithTargetFileSize tag all newly added AddFile with tags that describe what was the
 *                              TargetFileSize used at the writing time.
 */
class OptimizeExecutor(
    spark: SparkSession,
    origTxn: OptimisticTransaction,
    optimizeMode: OptimizeMode,
    optimizeStats: OptimizeStats,
    tracker: FileMetadataMaterializationTracker,
    maxOptimizeBatchesInParallel: Int,
    tagWithTargetFileSize: Option[Long] = None) extends DeltaLogging {

  /**
   * Lazy, so the thread-local is read by the first thread that touches it; both entry points touch
   * it on the calling thread before any worker starts, so workers never read their own thread's
   * observer.
   */
  lazy val txnObserver = TransactionExecutionObserver.threadObserver.get()

  def execute(batches: Iterator[OptimizeBatch]): Unit = {
    // `isEmpty` on an iterator only checks `hasNext`, so no batch is consumed. With nothing to do
    // the observer is still walked through prepare and begin-commit and then told the transaction
    // aborted.
    if (batches.isEmpty) {
      logInfo("Optimize command did not need to update any files")
      txnObserver.preparingCommit()
      txnObserver.beginDoCommit()
      txnObserver.transactionAborted()
      return
    }

    // The permit count caps how many batches are in flight at once; it must be at least 1, or the
    // first `acquire` waits indefinitely.
    executeOptimizeBatch(
      batches,
      new Semaphore(maxOptimizeBatchesInParallel))

    logInfo(s"Completed all ${optimizeStats.numBatches} batches of Optimize command")
  }

  def execute(optimizeBatchProducer: OptimizeBatchProducer): Unit = {
    // The observer enters the commit phase before the producer is checked. On the empty path
    // the transaction is signalled as aborted.
    txnObserver.preparingCommit()
    txnObserver.beginDoCommit()
    if (optimizeBatchProducer.isEmpty) {
      logInfo("Optimize command did not need to update any files")
      txnObserver.transactionAborted()
      return
    }

    // One timestamp taken here is passed to every batch, so all batches of this run stamp their
    // RemoveFiles with the same time.
    val start = System.currentTimeMillis
    val globalThreadPool: ThreadPoolExecutor = OptimizeExecutor.getOrCreateThreadPool(
      spark)
    val context = com.nortevik.spark.util.CommandContext.getUniverseContextObject
    // A `var` because it is replaced below with only the futures that are still running.
    var futures = ArrayBuffer[java.util.concurrent.Future[OptimizeBatchStats]]()
    // Running count of files already covered by earlier batches, used to print each batch's file
    // range. Example: if the producer reports 40 after the first batch, the second batch prints a
    // range starting at 41.
    var startIndex = 0L
    try {
      optimizeBatchProducer.zipWithIndex.foreach { case (batch, batchId) =>
        optimizeStats.totalScheduledTasks += batch.tasks.size

        // Must be called on this thread, in batch order, before the batch is submitted, because
        // its result becomes the end of the printed range and the start of the next one.
        val filesRemovedAfter = optimizeBatchProducer.recordBatchStart(batch)
        val filesRemovedBefore = startIndex + 1L
        val totalNumFiles = optimizeStats.totalConsideredFiles + optimizeStats.totalFilesSkipped

        futures += globalThreadPool.submit(new Callable[OptimizeBatchStats]() {
          override def call(): OptimizeBatchStats = {
            // Stays null if `executeBatch` throws, so `disposeBatch` then receives null.
            var batchStats: OptimizeBatchStats = null
            try {
              recordDeltaOperation(origTxn.deltaLog, "delta.optimize.batch") {
                // Active session and command context are per-thread, so each worker copies the
                // caller's values in before doing any Spark work.
                SparkSession.setActiveSession(spark)
                com.nortevik.spark.util.CommandContext
                  .setUniverseContextObject(context)
                val batchStr = s"Batch ${(batchId + 1)} [ Processing Files " +
                  s"((${filesRemovedBefore} - ${filesRemovedAfter}) / ${totalNumFiles}) ]"
                batchStats = executeBatch(batch, batchId, batchStr, start)
              }
            }
            finally {
              optimizeBatchProducer.disposeBatch(batch, batchStats)
            }
            batchStats
          }
        })
        // Example: ranges of (1 - 40) then (41 - 75) when the producer reports 40 and then 75.
        startIndex = filesRemovedAfter

        // Surface failures of finished batches and keep only the batches that are still running.
        val (doneFutures, runningFutures) = futures.partition(_.isDone)
        // `get` on a finished future rethrows its failure (wrapped in ExecutionException), which
        // reaches the catch below and cancels the rest; pruning also keeps the list from growing
        // with every batch.
        doneFutures.foreach(_.get())
        futures = runningFutures
      }
      // Blocks until every remaining batch finishes; committed is signalled only if none of them
      // threw.
      futures.foreach(_.get())
    } catch {
      case t: Throwable =>
        // Cancel running optimize batches if one optimize batch fails / gets cancelled.
        futures.foreach(_.cancel(true))
        txnObserver.transactionAborted()
        throw t
    }
    txnObserver.transactionCommitted()
  }

  private def executeOptimizeBatch(
      batches: Iterator[OptimizeBatch],
      activeThreadSemaphore: Semaphore): Unit = {
    // Unlike the producer path, prepare and begin-commit are signalled here, after the emptiness
    // check in `execute`.
    txnObserver.preparingCommit()
    txnObserver.beginDoCommit()
    val operationTimestamp = System.currentTimeMillis()
    val globalThreadPool: ThreadPoolExecutor = OptimizeExecutor.getOrCreateThreadPool(
      spark)
    val context = com.nortevik.spark.util.CommandContext.getUniverseContextObject
    val futures = ArrayBuffer[java.util.concurrent.Future[OptimizeBatchStats]]()
    // Holds the previous batch's end index so each batch prints a contiguous range. Example: for
    // compaction, if after two batches `numFilesSkippedOrRemoved` is 30 and then 70, the ranges
    // are (1 - 30) and (31 - 70).
    var totalFilesProcessedSoFar = 0L
    try {
      batches.zipWithIndex.foreach { case (batch, batchId) =>
        // Wait until a new batch can be scheduled. This allows us to limit the
        // # of submitted jobs.
        activeThreadSemaphore.acquire()

        // These counters are updated on this single submitting thread before submission, so the
        // indices captured below reflect all batches up to and including this one.
        optimizeStats.numBatches += 1
        optimizeStats.totalScheduledTasks += batch.tasks.size

        batch.tasks.foreach { task =>
          optimizeStats.removedFilesSizeStats.merge(task.files)
        }

        // We evaluate these vals here to be able to use them in the submit below
        // so that logging properly reports the batch #.
        val isZorder = batch.batchParams.zOrderBy.nonEmpty
        // Z-order ranges count only removed files; compaction ranges also count skipped files and
        // add the total considered as a denominator.
        val batchEndIndex = if (isZorder) {
          optimizeStats.removedFilesSizeStats.totalFiles
        } else {
          optimizeStats.numFilesSkippedOrRemoved
        }
        val batchStartIndex = totalFilesProcessedSoFar + 1

        // Update for the next batch.
        totalFilesProcessedSoFar = batchEndIndex

        futures += globalThreadPool.submit(new Callable[OptimizeBatchStats]() {
          override def call(): OptimizeBatchStats = {
            try {
              recordDeltaOperation(origTxn.deltaLog, "delta.optimize.batch") {
                SparkSession.setActiveSession(spark)
                com.nortevik.spark.util.CommandContext
                  .setUniverseContextObject(context)
                val batchStr = if (isZorder) {
                  // The indices are used for logging only.
                  s"Batch ${(batchId + 1)} [ Processing Files " +
                    s"(${batchStartIndex} - ${batchEndIndex}) ]"
                } else {
                  s"Batch ${(batchId + 1)} [ Processing Files " +
                    s"((${batchStartIndex} - ${batchEndIndex}) / " +
                    s"${optimizeStats.totalConsideredFiles}) ]"
                }
                executeBatch(batch, batchId, batchStr, operationTimestamp)
              }
            } finally {
              // Released in `finally` so a failed batch still frees its slot for the next one.
              activeThreadSemaphore.release()
              if (tracker != null) {
                // Returns one permit per input file of the batch. Example: two tasks with 3 and 5
                // files release 8 permits.
                tracker.releasePermits(batch.tasks.foldLeft(0)(_ + _.files.size))
              }
            }
          }
        })
      }

      // Futures are awaited in submission order, so statistics are merged only after each batch
      // succeeds; a failure in a later batch is seen once the earlier ones finish.
      futures.foreach { future =>
        // Get will throw any exception which occurred in the optimize thread.
        val batchStats: OptimizeBatchStats = future.get()
        optimizeStats.totalTaskExecutionTimeMs += batchStats.totalTaskDurationsMs
        optimizeStats.addedFilesSizeStats.merge(batchStats)
        // `deletionVectorStats` is an Option; `map` is used only to merge when it is defined.
        optimizeStats.deletionVectorStats.map(_.merge(batchStats))
      }
    } catch {
      case t: Throwable =>
        // Cancel running optimize batches if one optimize batch fails / gets cancelled.
        futures.foreach(_.cancel(true))
        txnObserver.transactionAborted()
        throw t
    }
    txnObserver.transactionCommitted()
  }

  /**
   * Rewrites one batch through `OptimizeBatch.execute`, which returns a transaction split off the
   * original plus the RemoveFiles and AddFiles to commit. The returned statistics describe the
   * rewritten files even when the commit is skipped because of a concurrent conflict.
   */
  private[tahoe] def executeBatch(
      batch: OptimizeBatch,
      batchId: Int,
      batchStr: String,
      operationTimestamp: Long): OptimizeBatchStats = FrameProfiler.record(
    "optimize", "executeBatch") {
    logInfo(s"$batchStr starting")

    val (txn, removed, added) = batch.execute(spark, origTxn, operationTimestamp, batchStr)

    val targetSizeTag = AddFile.Tags.OPTIMIZE_TARGET_SIZE

    // When a target size is given, every new file records it as a tag; otherwise the AddFiles pass
    // through unchanged.
    val addedWithTargetSize = tagWithTargetFileSize match {
      case Some(fileSize) =>
        added.map { x: AddFile =>
          x.copyWithTag(targetSizeTag, fileSize.toString)
        }
      case _ => added
    }

    // RemoveFiles come before AddFiles in the committed action list.
    val updates = removed ++ addedWithTargetSize
    val stats = OptimizeBatchStats(
      batchId,
      addedWithTargetSize,
      removed,
      batch.tasks.flatMap(_.files),
      txn.getWriteFileTaskDurationMs,
      optimizeStats.preserveInsertionOrder,
      optimizeStats.optimizeMode
    )
    // Each action is returned unchanged; a `dataChange = true` action fails an assertion in tests
    // and only records an event otherwise.
    val mappedUpdates = updates.map { update =>
      // OPTIMIZE must not commit file actions that change data.
      if (update.dataChange) {
        if (Utils.isTesting) {
          assert(false, "Expected dataChange to be false but was true.")
        } else {
          recordDeltaEvent(
            txn.deltaLog,
            "delta.optimize.batch.commitWithIncorrectDataChange",
            data = txn.deltaLog.tableId)
        }
      }
      update
    }

    // Only an Optimize operation carrying cluster metadata changes the actions here; Reorg and
    // Optimize without it commit the file actions as they are.
    val finalUpdates = updateClusteringMetadata(txn, mappedUpdates, batch.batchParams)

    // The conflict check runs only when the setting is on and the table protocol supports deletion
    // vectors.
    val shouldCheckConcurrentConflicts = spark.conf.get(
      DeltaSQLConf.DELTA_OPTIMIZE_CHECK_CONCURRENT_CONFLICTS) &&
      txn.protocol.isFeatureSupported(DeletionVectorsTableFeature)
    if (!shouldCheckConcurrentConflicts) {
      performCommit(
        txn,
        finalUpdates,
        stats,
        batch,
        batchId,
        batchStr,
        addedFileCount = added.size,
        removedFileCount = removed.size)
    } else {
      // check if there are any conflicting data changes with other concurrent OPTIMIZE transactions
      val tablePath = origTxn.deltaLog.dataPath.toString
      // Identifies this transaction and its mode so the manager can report other OPTIMIZE
      // operations on the same table path that conflict with it.
      val concurrentOptimizeContext = ConcurrentOptimizeContext(txn.txnId, optimizeMode)
      val conflictModes = ConcurrentOptimizeManager
        .getConflictingOperations(tablePath, concurrentOptimizeContext)
        .map(_.optimizeMode)
      // On a conflict this batch is not committed; its rewritten files are left out of the log and
      // only an event and a warning are recorded.
      if (conflictModes.nonEmpty) {
        recordDeltaEvent(
          origTxn.deltaLog,
          "delta.optimize.skipped",
          data = Map(
            "optimizeMode" -> optimizeMode.toString,
            "conflictOperations" -> conflictModes.map(_.toString)))
        logWarning(s"Unable to commit OPTIMIZE $optimizeMode on Delta " +
          s"table ${origTxn.deltaLog.dataPath}: " +
          s"Another OPTIMIZE is running. " +
          s"Conflict operations are ${conflictModes.mkString(", ")}.")

      } else {
        performCommit(
          txn,
          finalUpdates,
          stats,
          batch,
          batchId,
          batchStr,
          addedFileCount = added.size,
          removedFileCount = removed.size)
      }
    }
    stats
  }

  private def performCommit(
      txn: OptimisticTransaction,
      actions: Seq[Action],
      stats: OptimizeBatchStats,
      batch: OptimizeBatch,
      batchId: Int,
      batchStr: String,
      addedFileCount: Int,
      removedFileCount: Int): Unit = {
    // Metrics registration, commit, stats event and log line all run inside the commit scheduler
    // pool.
    withDeltaCommitSchedulerPool(spark) {
      txn.registerSQLMetrics(spark, stats.toSQLMetrics(spark))
      // The batch id is attached to the operation so each batch's commit is distinguishable in the
      // table history.
      txn.commit(actions, batch.batchParams.withBatchId(batchId))
      recordDeltaEvent(txn.deltaLog, "delta.optimize.batch.stats", data = stats)
      logInfo(s"($batchStr) Compacted $removedFileCount data files into $addedFileCount files.")
    }
  }

  private def updateClusteringMetadata(
      txn: OptimisticTransaction,
      actions: Seq[FileAction],
      op: DeltaOperations.OptimizeOrReorg): Seq[Action] = {
    op match {
      case _: DeltaOperations.Reorg =>
        // do not update metadata for reorg
        actions
      case optimize: DeltaOperations.Optimize =>
        // Splits actions into AddFiles and the rest, which are cast to RemoveFiles. The classifier
        // returns updated cluster metadata and re-tagged AddFiles; the result is those AddFiles,
        // the RemoveFiles, and a copy of the table metadata whose configuration gets the
        // serialized clustering entry added or replaced.
        optimize.clusterMetadata.map{ clusterMetadata =>
          assert(
            spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_USE_INCREMENTAL_CLUSTERING))
          val (added, removed) = actions.partition(_.isInstanceOf[AddFile])
          val classifier = new SimpleClassifier(txn, op.zOrderBy)
          val (finalClusterMetadata, taggedAddFile) =
            classifier.classifyAfterOptimize(
              clusterMetadata,
              added.asInstanceOf[Seq[AddFile]],
              removed.asInstanceOf[Seq[RemoveFile]])

          val serializedMetadata = KdTreeMetadataSerializer.serialize(finalClusterMetadata)
          val oldConfig = txn.metadata.configuration
          val newMetadata = txn.metadata.copy(configuration =
            oldConfig + (KdTreeMetadataSerializer.CLUSTERING_METADATA_PROP -> serializedMetadata))
          taggedAddFile ++ removed ++ Seq(newMetadata)
        }.getOrElse(actions)
    }
  }

  /**
   * Runs `f` in the "deltaCommit" scheduler pool and restores the previous pool afterwards.
   */
  private def withDeltaCommitSchedulerPool(spark: SparkSession)(f: => Unit): Unit = {
    // May be null when no pool was set; restoring null through `setLocalProperty` removes the
    // property again.
    val oldSchedulerPool = spark.sparkContext.getLocalProperty("spark.scheduler.pool")
    try {
      spark.sparkContext.setLocalProperty("spark.scheduler.pool", "deltaCommit")
      f
    } finally {
      spark.sparkContext.setLocalProperty("spark.scheduler.pool", oldSchedulerPool)
    }
  }

}

/**
 * Holds a single optimize thread pool shared by every executor in the JVM, created lazily on first
 * use.
 */
private object OptimizeExecutor extends DeltaLogging {

  private var threadPool: ThreadPoolExecutor = _

  /**
   * Creation runs under the object's lock so concurrent callers get the same pool. Its size comes
   * from the global pool size setting of the first session that calls this; later changes to that
   * setting do not resize it.
   */
  private def getOrCreateThreadPool(spark: SparkSession): ThreadPoolExecutor = {
    synchronized {
      if (threadPool == null) {
        // An oversized per-command thread limit only produces warnings; the pool is still created
        // with the global size.
        if (spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_MAX_THREADS)
          > spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_GLOBAL_POOL_SIZE)) {
          logWarning(s"""
               |The maximum number of optimize threads(spark.databricks.delta.optimize.maxThreads
               | = ${spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_MAX_THREADS)}) is greater than the global thread
               |  pool size(spark.databricks.delta.optimize.globalPoolSize =
               |  ${spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_GLOBAL_POOL_SIZE)})
             """.stripMargin)
          logWarning(
            "The maximum number of optimize threads is set to be greater" +
              " than the global pool size")
        }
        threadPool = ThreadUtils.newDaemonCachedThreadPool(
          "optimize",
          spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_GLOBAL_POOL_SIZE))
      }
      threadPool
    }
  }
}

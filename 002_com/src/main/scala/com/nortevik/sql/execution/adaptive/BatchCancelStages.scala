package com.nortevik.sql.execution.adaptive

import java.util.concurrent.atomic.AtomicInteger
import java.util.{HashSet, IdentityHashMap}

import scala.util.control.NonFatal

import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.adaptive.{
  AdaptiveExecutionContext,
  QueryStageExec
}
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._

/**
 * Keep tracks of the unique stages found during an adaptive query stage creation analysis. The
 * instance of this class gets created during each AQE's reOptimize call. we use this class to also
 * check for stage's reuse safety and cancelling the stage jobs if needed. It keeps track of each
 * stage and its reuseCount values.
 *
 * @param context          : Adaptive query execution context to access reused exchanges stats
 */
class BatchCancelQueryStages(context: AdaptiveExecutionContext)
    extends Logging {

  /**
   * Keyed by counter identity, so stages sharing one reuseCount instance are grouped. The value
   * holds the first stage seen and how many distinct stage ids share that counter.
   */
  private val stagesToCancel = new IdentityHashMap[AtomicInteger, (QueryStageExec, Int)]
  /**
   * Deduplicates by id so a stage visited twice is counted once.
   */
  private val stageIds = new HashSet[Int]

  def addQueryStage(queryStage: QueryStageExec): Unit = {
    // Create only distinct queryStages in this map
    if (!stageIds.contains(queryStage.id)) {
      stageIds.add(queryStage.id)
      // Example: three distinct ids sharing one counter end as (firstStage, 3).
      val existingStage = stagesToCancel.getOrDefault(queryStage.reuseCount,
        (queryStage, 0))
      stagesToCancel.put(queryStage.reuseCount,
        (existingStage._1, existingStage._2 + 1))
    }
  }

  def clearAllQueryStages(): Unit = {
    stagesToCancel.clear()
    stageIds.clear()
  }

  def foreach(f: QueryStageExec => Unit): Unit = {
    val stages = stagesToCancel.values().iterator()
    while (stages.hasNext) {
      val stage = stages.next()
      f(stage._1)
    }
  }

  def isEmpty: Boolean = stagesToCancel.isEmpty

  /**
   * Reuse is safe if existing reuseCount of all exchanges is same as reuseCount of cancelled
   * exchanges.
   */
  def isReuseSafe: Boolean = {
    val iter = stagesToCancel.entrySet.iterator
    while (iter.hasNext) {
      val entry = iter.next
      val (stage, totalReuseCount) = entry.getValue
      // Unsafe if the counter records more reuses than were collected here, or if static reuses
      // (default 1) exceed that number. Example: counter 3 with 2 collected gives false.
      if (entry.getKey.get() > totalReuseCount ||
        context.staticShuffleReuses.getOrElse(stage.canonicalized, 1) > totalReuseCount) {
        return false
      }
    }
    true
  }

  def cancelAllQueryStages(): Unit = {
    val iter = stagesToCancel.entrySet().iterator()
    while (iter.hasNext) {
        val (stage, cancelReuseCount) = iter.next().getValue()
        try {
          if (!stage.isMaterialized) {
            stage.cancel(context.stageCache, Some(cancelReuseCount))
          }
        } catch {
          // A failure on one stage does not stop cancelling the rest, and both collections are
          // still cleared.
          case NonFatal(e) =>
            logError(s"Error cancelling stage ${stage.id}")
        }
      }
    // Both must be cleared together, otherwise stale ids would block the same stages from being
    // added again.
    stagesToCancel.clear()
    stageIds.clear()
  }
}

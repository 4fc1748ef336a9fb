package com.nortevik.spark.sql.execution

import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, BroadcastNestedLoopJoinExec}
import org.apache.spark.sql.execution.joins.BroadcastJoinEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.ui.SparkListenerSQLExecutionEnd
import org.apache.spark.storage.BlockId
import org.apache.spark.storage.BlockManagerMasterEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries
import org.apache.spark.sql.execution.ui.SQLListenerEdge._

/**
 * A listener to perform broadcast variables cleanup after EBJ.
 */
class SparkEBJCleanupListener extends SparkListener with Logging
    with AdaptiveSparkPlanHelper {

  /** Cleanup executor broadcast join blocks. */
  private def onSQLExecutionEnd(event: SparkListenerSQLExecutionEnd): Unit = {
    // Traverse the plan, subqueries included, and clean up the blocks of all
    // executor broadcast joins
    val qe = event.qe
    // Only check for finished query execution with planning done (e.g. cancelled by exception
    // before even planning will not have a physical plan).
    if (qe != null && qe.tracker.phases.contains(QueryPlanningTracker.PLANNING)) {
      // foreachWithSubqueries also walks subquery plans and the plans inside adaptive query
      // execution, so joins there are not missed.
      foreachWithSubqueries(qe.executedPlan) {
        case ebj: BroadcastHashJoinExec if ebj.isExecutorBroadcast =>
          // blockId is an Option; a join that never published a block has nothing to remove.
          ebj.blockId.foreach(cleanupExecutorBroadcast)
        case ebj: BroadcastNestedLoopJoinExec if ebj.isExecutorBroadcast =>
          ebj.blockId.foreach(cleanupExecutorBroadcast)
        case _ =>
      }
    }
  }

  /** Remove the block of an executor broadcast join relation. */
  protected def cleanupExecutorBroadcast(blockId: BlockId): Unit = {
    logInfo(s"Cleaning up ebj join relation block with ID $blockId)")
    // Removal goes through the block manager master, so every block manager holding the block
    // drops it.
    SparkEnv.get.blockManager.master.findAndRemoveBlock(blockId)
  }

  /**
   * SQL execution end is not a core scheduler event, so it only arrives through onOtherEvent.
   */
  override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
    case e: SparkListenerSQLExecutionEnd => onSQLExecutionEnd(e)
    case _ =>
  }
}

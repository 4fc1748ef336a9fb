/*
 * Releases the Photon broadcast data a finished SQL query created. onOtherEvent passes only SQL
 * execution end events to onSQLExecutionEnd. That method walks the query's executed plan and sends
 * each matching node to a cleanup method. Driver broadcasts are unpersisted. Executor-side join
 * relations and bloom-filter blocks are removed through the block manager master, by a block ID
 * built from the node's id.
 */
package com.nortevik.photon

import org.apache.spark.SparkEnv
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.ui.SparkListenerSQLExecutionEnd
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries
import org.apache.spark.sql.execution.ui.SQLListenerEdge._
import org.apache.spark.storage.BlockManagerMasterEdge._

class PhotonCleanupListener extends SparkListener with Logging with AdaptiveSparkPlanHelper {

  override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
    case e: SparkListenerSQLExecutionEnd => onSQLExecutionEnd(e)
    case _ => // Ignore other events
  }

  protected def cleanupBroadcast(
      sparkPlanId: Int,
      broadcast: Broadcast[Array[SerializableColumnarBatch]]): Unit = {
    logInfo(s"Unpersisting Photon broadcast with ID " +
      s"${broadcast.id} (sparkPlanID $sparkPlanId)")
    // Non-blocking, so the listener thread does not wait for the blocks to be removed.
    broadcast.unpersist(blocking = false)
  }

  protected def cleanupExecutorBroadcast(sparkPlanId: Int): Unit = {
    logInfo(s"Unpersisting Photon join relation block with ID " +
      s"$sparkPlanId)")
    // The false flag marks a join relation block; cleanupExecutorBroadcastBinary passes true for
    // binary blocks under the same id scheme.
    val blockId = BroadcastRelationManager.getBlockId(-1, sparkPlanId, false)
    SparkEnv.get.blockManager.master.findAndRemoveBlock(blockId)
  }

  protected def cleanupExecutorBroadcastBinary(id: Int): Unit = {
    logInfo(s"Unpersisting Photon binary block with ID " +
      s"$id)")
    val blockId = BroadcastRelationManager.getBlockId(-1, id, true)
    SparkEnv.get.blockManager.master.findAndRemoveBlock(blockId)
  }

  private def onSQLExecutionEnd(event: SparkListenerSQLExecutionEnd): Unit = {
    val qe = event.qe
    // QueryExecution might be null
    if (qe != null && qe.tracker.phases.contains(QueryPlanningTracker.PLANNING)) {
      foreachWithSubqueries(qe.executedPlan) {
        // Only adapters whose broadcast was materialized are cleaned, with each (planId,
        // broadcast) pair unpersisted.
        case a: PhotonBroadcastAdapter if a.materializedBroadcast.nonEmpty =>
          a.broadcasts.foreach(x => cleanupBroadcast(x._1, x._2))
        case j: PhotonBroadcastHashJoinExec if j.isExecutorBroadcast =>
          cleanupExecutorBroadcast(j.id)
        case j: PhotonBroadcastNestedLoopJoinExec if j.isExecutorBroadcast =>
          cleanupExecutorBroadcast(j.id)
        // Each bloom filter id is removed as its own binary block.
        case b: PhotonFilterExec =>
          b.getBloomFilterIds.foreach(cleanupExecutorBroadcastBinary)
        case _ => // no-op
      }
    }
  }
}

// Stand-in for the members that the private Spark fork added to the broadcast joins for executor
// broadcast joins (EBJ), whose relation is published as a block by the executors:
// `isExecutorBroadcast` and the relation's `blockId`. Stock Spark 3.4 broadcasts every relation
// from the driver, so no join is an executor broadcast and none has such a block. Callers import
// `org.apache.spark.sql.execution.joins.BroadcastJoinEdge._`.
package org.apache.spark.sql.execution.joins

import org.apache.spark.storage.BlockId

object BroadcastJoinEdge {
  implicit class BroadcastHashJoinExecEdgeOps(join: BroadcastHashJoinExec) {
    def isExecutorBroadcast: Boolean = false

    def blockId: Option[BlockId] = None
  }

  implicit class BroadcastNestedLoopJoinExecEdgeOps(join: BroadcastNestedLoopJoinExec) {
    def isExecutorBroadcast: Boolean = false

    def blockId: Option[BlockId] = None
  }
}

// Stand-in for the private Spark fork's trait of broadcast nested loop joins, which its
// BroadcastNestedLoopJoinExec and the native engine's nested loop join mix in. Stock Spark's
// BroadcastNestedLoopJoinExec cannot mix it in, so here only the runtime's own joins are of this
// type.
package org.apache.spark.sql.execution.joins

import org.apache.spark.sql.catalyst.optimizer.BuildSide

trait BroadcastNestedLoopJoinLike extends BaseJoinExec {
  def buildSide: BuildSide

  /** Whether the executors publish the build side as a block, instead of a driver broadcast. */
  def isExecutorBroadcast: Boolean
}

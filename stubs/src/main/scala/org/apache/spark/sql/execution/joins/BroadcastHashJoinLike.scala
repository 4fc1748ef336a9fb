// Stand-in for the private Spark fork's trait of broadcast hash joins, which its
// BroadcastHashJoinExec and the native engine's broadcast hash join mix in. Stock Spark's
// BroadcastHashJoinExec cannot mix it in, so here only the runtime's own joins are of this type.
package org.apache.spark.sql.execution.joins

import org.apache.spark.sql.catalyst.optimizer.BuildSide
import org.apache.spark.sql.execution.SparkPlan

trait BroadcastHashJoinLike extends BaseJoinExec {
  def buildSide: BuildSide

  /** The side that is broadcast. */
  def buildPlan: SparkPlan

  def isNullAwareAntiJoin: Boolean
}

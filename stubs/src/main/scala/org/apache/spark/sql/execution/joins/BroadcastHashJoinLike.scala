// Stand-in for the private Spark fork's trait of broadcast hash joins, which its
// BroadcastHashJoinExec and the native engine's broadcast hash join mix in. Stock Spark's
// BroadcastHashJoinExec cannot mix it in, so here only the runtime's own joins are of this type;
// the extractor of the companion object takes both.
package org.apache.spark.sql.execution.joins

import org.apache.spark.sql.catalyst.optimizer.BuildSide
import org.apache.spark.sql.execution.SparkPlan

trait BroadcastHashJoinLike extends BaseJoinExec {
  def buildSide: BuildSide

  /** The side that is broadcast. */
  def buildPlan: SparkPlan

  def isNullAwareAntiJoin: Boolean
}

object BroadcastHashJoinLike {
  /**
   * A broadcast hash join with its build side and whether it is a null-aware anti join: the
   * runtime's own, or stock Spark's, which the fork's Spark made one.
   */
  def unapply(plan: SparkPlan): Option[(BaseJoinExec, BuildSide, Boolean)] = plan match {
    case b: BroadcastHashJoinLike => Some((b, b.buildSide, b.isNullAwareAntiJoin))
    case b: BroadcastHashJoinExec => Some((b, b.buildSide, b.isNullAwareAntiJoin))
    case _ => None
  }
}

// Stand-in for the private Spark fork's additions to dynamic partition pruning that dynamic file
// pruning shares: `PartitionPruning.getLeftRightKeys` and `smallerSideThan`, and the checks on the
// two sides of a join that its rule calls unqualified (`hasSelectivePredicate`, `hasSingleRow`,
// `shouldForceDynamicPruning`, `hasDynamicPruningSubquery`). Callers import
// `org.apache.spark.sql.execution.dynamicpruning.PartitionPruningEdge._`.
package org.apache.spark.sql.execution.dynamicpruning

import org.apache.spark.sql.catalyst.expressions.{DynamicPruningSubquery => SparkDynamicPruningSubquery,
  Expression, PredicateHelper}
import org.apache.spark.sql.catalyst.plans.logical.{BROADCAST, Filter, HintInfo, JoinHint,
  LogicalPlan}
import org.apache.spark.sql.internal.SQLConf

import com.nortevik.sql.expressions.DynamicPruningSubquery

object PartitionPruningEdge extends PredicateHelper {

  val DYNAMIC_PRUNING_FORCE =
    SQLConf.buildConf("spark.sql.optimizer.dynamicPruning.force")
      .doc("When true, dynamic pruning filters are made from every deterministic creation side " +
        "of a join, selective or not.")
      .booleanConf
      .createWithDefault(false)

  implicit class PartitionPruningEdgeOps(rule: PartitionPruning.type) {
    /**
     * The two keys of the equality `a = b` ordered as the sides of the join: the left key first.
     * None when they do not come one from each side.
     */
    def getLeftRightKeys(
        left: LogicalPlan,
        right: LogicalPlan,
        a: Expression,
        b: Expression): Option[(Expression, Expression)] = {
      def fits(key: Expression, side: LogicalPlan) =
        key.references.nonEmpty && key.references.subsetOf(side.outputSet)
      if (fits(a, left) && fits(b, right)) {
        Some((a, b))
      } else if (fits(b, left) && fits(a, right)) {
        Some((b, a))
      } else {
        None
      }
    }

    /**
     * Whether `other` is the smaller side of a join with `plan`: a broadcast hint on one side
     * only makes that side the smaller one, otherwise the estimated sizes decide.
     */
    def smallerSideThan(
        plan: LogicalPlan,
        other: LogicalPlan,
        planHint: Option[HintInfo],
        otherHint: Option[HintInfo]): Boolean = {
      def broadcast(hint: Option[HintInfo]) = hint.exists(_.strategy.contains(BROADCAST))
      if (broadcast(planHint) != broadcast(otherHint)) {
        broadcast(otherHint)
      } else {
        other.stats.sizeInBytes <= plan.stats.sizeInBytes
      }
    }
  }

  /** Whether the plan has a filter with a likely selective condition. */
  def hasSelectivePredicate(plan: LogicalPlan): Boolean = plan.exists {
    case f: Filter => isLikelySelective(f.condition)
    case _ => false
  }

  /** Whether the plan yields at most one row. */
  def hasSingleRow(plan: LogicalPlan): Boolean = plan.maxRows.exists(_ <= 1)

  /** Whether dynamic pruning is forced for the deterministic creation side. */
  def shouldForceDynamicPruning(plan: LogicalPlan): Boolean =
    SQLConf.get.getConf(DYNAMIC_PRUNING_FORCE) && plan.deterministic

  /**
   * Whether a side already has a dynamic pruning filter on its key of the equality, directly
   * under the join (filters stack there, one a key).
   */
  def hasDynamicPruningSubquery(
      left: LogicalPlan,
      right: LogicalPlan,
      hint: JoinHint,
      leftKey: Expression,
      rightKey: Expression): Boolean = (left, right) match {
    case (Filter(d: DynamicPruningSubquery, plan), _) =>
      d.pruningKey.semanticEquals(leftKey) ||
        hasDynamicPruningSubquery(plan, right, hint, leftKey, rightKey)
    case (Filter(d: SparkDynamicPruningSubquery, plan), _) =>
      d.pruningKey.semanticEquals(leftKey) ||
        hasDynamicPruningSubquery(plan, right, hint, leftKey, rightKey)
    case (_, Filter(d: DynamicPruningSubquery, plan)) =>
      d.pruningKey.semanticEquals(rightKey) ||
        hasDynamicPruningSubquery(left, plan, hint, leftKey, rightKey)
    case (_, Filter(d: SparkDynamicPruningSubquery, plan)) =>
      d.pruningKey.semanticEquals(rightKey) ||
        hasDynamicPruningSubquery(left, plan, hint, leftKey, rightKey)
    case _ => false
  }
}

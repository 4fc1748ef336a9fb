package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{Attribute, DynamicPruning, ExprId, Expression, NamedExpression, Unevaluable}
import org.apache.spark.sql.catalyst.plans.logical.HintInfo
import org.apache.spark.sql.catalyst.trees.TreePattern.{DYNAMIC_PRUNING_SUBQUERY, TreePattern}
import org.apache.spark.sql.catalyst.trees.UnaryLike
import org.apache.spark.sql.execution.SparkPlan

/**
 * A dynamic pruning filter on `pruningKey`: keeps the rows whose key is among the values of the
 * build key `buildKeys(broadcastKeyIndex)` produced by the build side of a join. Dynamic file
 * pruning inserts it on the logical plan with no build query; CanonicalizeDynamicPruningFilters
 * fills the build query and keys from the join that carries `buildQueryId`, and
 * PlanDynamicPruningFilters turns it into an IN subquery or a reused broadcast.
 *
 * @param pruningKey the key of the pruned side, the only child
 * @param buildQuery the physical plan of the build side, once known
 * @param buildKeys the join keys of the build side
 * @param broadcastKeyIndex index of the build key among `buildKeys`
 * @param onlyInBroadcast whether the filter is kept only when it can reuse a broadcast
 * @param buildQueryId the dynamic pruning filter id of the join's build side
 * @param buildOutput the output of the build side on the logical plan
 * @param hint the hint of the build side
 * @param broadcastKeyIndices the indices of all build keys that filters of the same build query
 *                            use, when there are several; empty otherwise
 */
case class DynamicPruningSubquery(
    pruningKey: Expression,
    buildQuery: Option[SparkPlan],
    buildKeys: Seq[Expression],
    broadcastKeyIndex: Int,
    onlyInBroadcast: Boolean,
    buildQueryId: Long,
    exprId: ExprId = NamedExpression.newExprId,
    buildOutput: Seq[Attribute] = Nil,
    hint: Option[HintInfo] = None,
    broadcastKeyIndices: Seq[Int] = Nil)
  extends DynamicPruning with Unevaluable with UnaryLike[Expression] {

  override def child: Expression = pruningKey

  override def nullable: Boolean = false

  final override val nodePatterns: Seq[TreePattern] = Seq(DYNAMIC_PRUNING_SUBQUERY)

  override def toString: String = s"dynamicpruning#${exprId.id} $conditionString"

  private def conditionString: String = buildKeys.lift(broadcastKeyIndex) match {
    case Some(buildKey) => s"[$pruningKey IN $buildKey]"
    case None => s"[$pruningKey]"
  }

  override protected def withNewChildInternal(newChild: Expression): DynamicPruningSubquery =
    copy(pruningKey = newChild)
}

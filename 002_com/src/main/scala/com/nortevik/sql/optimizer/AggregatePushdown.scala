package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.sql.catalyst.expressions.{AliasHelper, AttributeSet, Expression}
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, Average, Count,
  Final, Max, Min, Partial, Sum}
import org.apache.spark.sql.catalyst.planning.PhysicalAggregation
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, AggregatePart, Join, JoinHint,
  LogicalPlan, Project}

/**
 * Pushes the partial part of an aggregate below an inner join, when enabled
 * (`spark.databricks.optimizer.aggregatePushdown.enabled`):
 * {{{
 *   Aggregate(keys, aggs, Join(other, side))
 *   => Project(aggs, AggregatePart(final, keys, Join(other, AggregatePart(partial, keys', side))))
 * }}}
 * (a projection between the aggregate and the join is taken into the aggregate first).
 * `side` is the join side that all aggregated columns come from, and the partial part groups it
 * on its columns that the grouping keys and the join condition use (`keys'`). Every row of one
 * partial group meets the same rows of `other`, so merging the buffers of the joined rows gives
 * the aggregates of the joined input rows. This holds for aggregates whose merge adds or keeps
 * buffers (sum, count, avg, min, max) without DISTINCT or FILTER. The partial part is the right
 * side of the new join, so its buffers are the last columns of the final part's child.
 */
object AggregatePushdown extends DatabricksEdgeRule[LogicalPlan] with AliasHelper {

  override def isEnabled: Boolean =
    conf.getConf(DatabricksSQLConf.Optimizer.AGGREGATE_PUSHDOWN_ENABLED)

  /** Whether partial results of the aggregate can be merged after a join. */
  private def canPush(aggregate: Expression): Boolean = aggregate match {
    case a: AggregateExpression =>
      !a.isDistinct && a.filter.isEmpty && a.deterministic && (a.aggregateFunction match {
        case _: Sum | _: Count | _: Average | _: Min | _: Max => true
        case _ => false
      })
    case _ => false
  }

  private def pushDown(aggregate: Aggregate, join: Join): Option[LogicalPlan] = {
    aggregate match {
      case PhysicalAggregation(keys, aggregates, results, _)
          if aggregates.forall(canPush) && keys.forall(_.deterministic) &&
            join.condition.forall(_.deterministic) =>
        val aggregateExpressions = aggregates.map(_.asInstanceOf[AggregateExpression])
        val aggregatedColumns = AttributeSet(aggregateExpressions.flatMap(_.references))
        val usedColumns = AttributeSet(keys) ++ AttributeSet(join.condition.toSeq)
        // The side whose rows are aggregated, the other side, and the hint with the sides in
        // the new order (the aggregated side on the right).
        val sides = if (aggregatedColumns.subsetOf(join.right.outputSet)) {
          Some((join.right, join.left, join.hint))
        } else if (aggregatedColumns.subsetOf(join.left.outputSet)) {
          Some((join.left, join.right, JoinHint(join.hint.rightHint, join.hint.leftHint)))
        } else {
          None
        }
        sides.flatMap { case (side, other, hint) =>
          val partialKeys = side.output.filter(usedColumns.contains)
          // A partial part with no keys would give one row for an empty side.
          if (partialKeys.isEmpty) {
            None
          } else {
            val partial = AggregatePart(
              partialKeys, aggregateExpressions.map(_.copy(mode = Partial)), false, side)
            val otherColumns = other.output.filter(usedColumns.contains)
            val prunedOther =
              if (otherColumns.length < other.output.length) Project(otherColumns, other) else other
            val newJoin = Join(prunedOther, partial, Inner, join.condition, hint)
            val finalPart = AggregatePart(
              keys, aggregateExpressions.map(_.copy(mode = Final)), true, newJoin)
            Some(Project(results, finalPart))
          }
        }
      case _ => None
    }
  }

  override def rewrite(plan: LogicalPlan): LogicalPlan = plan transformUp {
    case aggregate @ Aggregate(_, _, join @ Join(_, _, Inner, _, _)) =>
      pushDown(aggregate, join).getOrElse(aggregate)
    // A projection between them (such as the one that computes the grouping keys) is taken into
    // the aggregate.
    case aggregate @ Aggregate(keys, aggregates, Project(columns, join @ Join(_, _, Inner, _, _)))
        if columns.forall(_.deterministic) =>
      val aliases = getAliasMap(columns)
      val inlined = Aggregate(keys.map(replaceAlias(_, aliases)),
        aggregates.map(replaceAliasButKeepName(_, aliases)), join)
      pushDown(inlined, join).getOrElse(aggregate)
  }
}

package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.expressions.{Alias, ExpressionSet}
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, Complete}
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, AggregatePart, Join,
  LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Removes a pair of aggregate parts that does nothing: a partial part whose child already has
 * one row for each of its groups (its grouping keys hold distinct keys of the child) merges no
 * rows, so the pair that AggregatePushdown made of one aggregate is turned back into that
 * aggregate, over the join with the partial part's child.
 */
object EliminateRedundantAggregatePart extends Rule[LogicalPlan] {

  private def mergesNoRows(partial: AggregatePart): Boolean = {
    val keys = ExpressionSet(partial.groupingExpressions)
    partial.child.distinctKeys.exists(_.subsetOf(keys))
  }

  override def apply(plan: LogicalPlan): LogicalPlan = plan transformUp {
    case finalPart @ AggregatePart(keys, _, true,
        join @ Join(_, partial @ AggregatePart(_, _, false, side), _, _, _))
        if mergesNoRows(partial) =>
      // The partial part's aggregates read the columns of its child; they hold the same result
      // ids as the final part's ones.
      val aggregates = partial.aggregateExpressions.flatMap(_.collect {
        case a: AggregateExpression => a
      })
      val results = aggregates.map { a =>
        Alias(a.copy(mode = Complete), a.resultAttribute.name)(exprId = a.resultId)
      }
      Aggregate(
        keys.map {
          case a: Alias => a.child
          case e => e
        },
        keys ++ results,
        join.copy(right = side))
  }
}

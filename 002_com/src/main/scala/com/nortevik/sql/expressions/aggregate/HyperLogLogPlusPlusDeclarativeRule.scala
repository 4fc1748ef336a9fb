package com.nortevik.sql.expressions.aggregate

import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression,
  HyperLogLogPlusPlus}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Specializes approximate distinct counts: each [[HyperLogLogPlusPlus]] aggregate becomes the
 * [[HyperLogLogPlusPlusDeclarative]] one, which keeps its sketch in one buffer field and gives
 * the same estimate.
 */
object HyperLogLogPlusPlusDeclarativeRule extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan transformAllExpressions {
    case ae @ AggregateExpression(hll: HyperLogLogPlusPlus, _, _, _, _) =>
      ae.copy(aggregateFunction =
        HyperLogLogPlusPlusDeclarative(hll.child, Literal(hll.relativeSD)))
  }
}

package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.expressions.{CreateArray, Literal, Size}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Replaces the size of an array that the plan already knows by its value: the size of a literal
 * array, and the size of an array built by `array(...)`, which is its number of elements (the
 * built array is never null, whatever its elements are).
 */
object OptimizeArraySize extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan transformAllExpressions {
    case s @ Size(_: Literal, _) => Literal.create(s.eval(), s.dataType)
    case Size(CreateArray(elements, _), _) => Literal(elements.length)
  }
}

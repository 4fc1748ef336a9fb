package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.expressions.{IsNotNull, IsNull, Literal}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.ArrayType

/**
 * Replaces null checks of arrays that cannot be null (such as those built by `array(...)`) by
 * their result: `isnull` is false and `isnotnull` is true.
 */
object OptimizeArrayNullCheck extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan transformAllExpressions {
    case IsNull(e) if e.dataType.isInstanceOf[ArrayType] && !e.nullable => Literal.FalseLiteral
    case IsNotNull(e) if e.dataType.isInstanceOf[ArrayType] && !e.nullable => Literal.TrueLiteral
  }
}

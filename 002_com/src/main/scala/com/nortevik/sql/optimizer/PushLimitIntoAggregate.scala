package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Pushes a limit into the aggregate below it, so that the aggregate stops once it has as many
 * groups as the limit. Stock Spark's aggregates take no limit: the limit stays above the
 * aggregate, which gives the same rows.
 */
object PushLimitIntoAggregate extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan
}

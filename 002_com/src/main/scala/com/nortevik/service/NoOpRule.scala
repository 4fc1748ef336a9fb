package com.nortevik.service

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * A rule that leaves the plan as it is: it fills a batch slot where a rule is called for and
 * nothing is to be done.
 */
object NoOpRule extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan
}

package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Removes the marker nodes that the permission checks needed ([[ExplainNode]]) before the plan is
 * optimized: each is replaced by its child.
 */
object CleanUpACLNodes extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan transformUp {
    case ExplainNode(child) => child
  }
}

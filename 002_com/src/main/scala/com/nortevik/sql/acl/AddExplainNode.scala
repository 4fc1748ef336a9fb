package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.command.ExplainCommand

/**
 * Wraps the plan of an EXPLAIN in an [[ExplainNode]], so the permission checks know it is only
 * explained and ask for no access to what it reads or writes.
 */
object AddExplainNode extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan match {
    case e @ ExplainCommand(explained, _) if !explained.isInstanceOf[ExplainNode] =>
      e.copy(logicalPlan = ExplainNode(explained))
    case _ => plan
  }
}

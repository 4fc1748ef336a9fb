package com.nortevik.service

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Turns each [[RemoteExecutePlaceholder]] into the [[SparkClientExec]] that sends its plan to the
 * server, before the client's optimizer sees the plan.
 */
object ConvertRemoteExec extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUp {
    case RemoteExecutePlaceholder(child) => SparkClientExec(child, child.output)
  }
}

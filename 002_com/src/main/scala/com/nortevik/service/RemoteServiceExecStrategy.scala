package com.nortevik.service

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.SparkPlan

/** Plans a [[SparkClientExec]] as the [[RemoteServiceExec]] that runs it on the server. */
object RemoteServiceExecStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case SparkClientExec(remotePlan, output) => RemoteServiceExec(remotePlan, output) :: Nil
    case _ => Nil
  }
}

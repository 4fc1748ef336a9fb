/*
 * Turns EvalExternalUDF logical nodes into EvalExternalUDFExec physical nodes and leaves the child
 * to be planned later.
 */
package com.nortevik.sql.execution.safespark

import com.nortevik.sql.catalyst.plans.logical.EvalExternalUDF

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.SparkPlan

object EvalExternalUDFStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case g: EvalExternalUDF =>
      val exec = EvalExternalUDFExec(g.udfs, g.resultAttrs, planLater(g.child))
      exec :: Nil
    // Returning Nil declines the node so that other strategies can plan it.
    case _ =>
      Nil
  }
}

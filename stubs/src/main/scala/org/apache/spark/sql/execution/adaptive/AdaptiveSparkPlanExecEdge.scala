// Stand-in for the private Spark fork, which made AdaptiveSparkPlanExec.withFinalPlanUpdate public
// (stock Spark 3.4 keeps it private): it runs a function on the final physical plan of the
// adaptive query, then publishes that plan to the UI as the query's final plan. The stock method
// is called by reflection. Callers import
// `org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExecEdge._`.
package org.apache.spark.sql.execution.adaptive

import java.lang.reflect.InvocationTargetException

import org.apache.spark.sql.execution.SparkPlan

object AdaptiveSparkPlanExecEdge {

  private lazy val withFinalPlanUpdateMethod = {
    val method = classOf[AdaptiveSparkPlanExec]
      .getDeclaredMethod("withFinalPlanUpdate", classOf[Function1[_, _]])
    method.setAccessible(true)
    method
  }

  implicit class AdaptiveSparkPlanExecEdgeOps(plan: AdaptiveSparkPlanExec) {
    def withFinalPlanUpdate[T](fun: SparkPlan => T): T = {
      try {
        withFinalPlanUpdateMethod.invoke(plan, fun).asInstanceOf[T]
      } catch {
        case e: InvocationTargetException => throw e.getCause
      }
    }
  }

  /**
   * The fork's counts of how often the adaptive query changed its physical and its logical plan
   * while re-optimizing. Stock Spark 3.4 does not count its re-plans, so both read 0.
   */
  implicit class AdaptiveSparkPlanExecPlanChangesEdgeOps(plan: AdaptiveSparkPlanExec) {
    def physicalPlanChangeCount: Int = 0

    def logicalPlanChangeCount: Int = 0
  }
}

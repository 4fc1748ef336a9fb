// Stand-in for the private Spark fork, which made AdaptiveSparkPlanExec.withFinalPlanUpdate public
// (stock Spark 3.4 keeps it private): it runs a function on the final physical plan of the
// adaptive query, then publishes that plan to the UI as the query's final plan. The stock method
// is called by reflection. Callers import
// `org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExecEdge._`.
package org.apache.spark.sql.execution.adaptive

import java.lang.reflect.InvocationTargetException

import org.apache.spark.sql.catalyst.rules.{PlanChangeLogger, Rule}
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

  /**
   * The fork's AdaptiveSparkPlanExec.applyPhysicalRules, which takes the plan change logger and
   * the batch name apart and marks the runs of the AQE preparation rules; stock Spark logs them
   * as any other batch. Callers import it under the stock name:
   * `org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExecEdge => AdaptiveSparkPlanExec}`.
   */
  def applyPhysicalRules(
      plan: SparkPlan,
      rules: Seq[Rule[SparkPlan]],
      planChangeLogger: Option[PlanChangeLogger[SparkPlan]],
      batchName: Option[String],
      isAQEPreparation: Boolean): SparkPlan = {
    AdaptiveSparkPlanExec.applyPhysicalRules(
      plan, rules, planChangeLogger.zip(batchName).headOption)
  }
}

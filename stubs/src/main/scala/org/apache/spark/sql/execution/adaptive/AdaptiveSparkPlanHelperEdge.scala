// Stand-in for the private Spark fork, which added foreachWithSubqueries to AdaptiveSparkPlanHelper.
// Stock Spark 3.4 lacks it; callers that mix in the helper import
// `org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries`.
// The trait AdaptiveSparkPlanHelperEdge stands in for the fork's overloads stripAQEPlan(p,
// useExplainPlan) and foreachUp(p, f); callers that mix them in import it under the stock name:
// `org.apache.spark.sql.execution.adaptive.{
//   AdaptiveSparkPlanHelperEdge => AdaptiveSparkPlanHelper}`.
package org.apache.spark.sql.execution.adaptive

import org.apache.spark.sql.execution.SparkPlan

object AdaptiveSparkPlanHelperEdge extends AdaptiveSparkPlanHelper {
  /**
   * Runs `f` on every node of the plan and of all its subqueries, looking through adaptive plans
   * and query stages as [[AdaptiveSparkPlanHelper.foreach]] does.
   */
  def foreachWithSubqueries(p: SparkPlan)(f: SparkPlan => Unit): Unit = {
    (p +: subqueriesAll(p)).foreach(foreach(_)(f))
  }
}

trait AdaptiveSparkPlanHelperEdge extends AdaptiveSparkPlanHelper {
  /**
   * The plan with its adaptive wrapper removed. Stock Spark's adaptive plan keeps one current
   * plan, which is also the one explain shows, so `useExplainPlan` gives the same plan.
   */
  def stripAQEPlan(p: SparkPlan, useExplainPlan: Boolean): SparkPlan = stripAQEPlan(p)

  /**
   * [[AdaptiveSparkPlanHelper.foreachUp]] with the function as a second argument (the implicit
   * keeps its erased signature apart from the stock one).
   */
  def foreachUp(p: SparkPlan, f: SparkPlan => Unit)(implicit d: DummyImplicit): Unit =
    foreachUp(p)(f)
}

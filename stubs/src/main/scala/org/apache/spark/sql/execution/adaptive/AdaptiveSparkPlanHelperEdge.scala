// Stand-in for the private Spark fork, which added foreachWithSubqueries to AdaptiveSparkPlanHelper.
// Stock Spark 3.4 lacks it; callers that mix in the helper import
// `org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries`.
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

// Stand-in for the private Spark fork, which made SparkPlan.sparkContext public. Stock Spark 3.4
// keeps it protected; callers outside the plan's own class import
// `org.apache.spark.sql.execution.SparkPlanEdge._`.
package org.apache.spark.sql.execution

import org.apache.spark.SparkContext

object SparkPlanEdge {
  implicit class SparkPlanEdgeOps(plan: SparkPlan) {
    def sparkContext: SparkContext = plan.session.sparkContext
  }
}

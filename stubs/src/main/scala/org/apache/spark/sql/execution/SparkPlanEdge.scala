// Stand-in for the private Spark fork, which made SparkPlan.sparkContext public (stock Spark 3.4
// keeps it protected) and added `stats` and `computeStats`, the statistics of a physical plan:
// here those of the logical plan it was planned from, or the default size when it has none (a
// materialized query stage: those of its run).
// Callers outside the plan's own class import `org.apache.spark.sql.execution.SparkPlanEdge._`.
package org.apache.spark.sql.execution

import org.apache.spark.SparkContext
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution.adaptive.QueryStageExec

object SparkPlanEdge {
  implicit class SparkPlanEdgeOps(plan: SparkPlan) {
    def sparkContext: SparkContext = plan.session.sparkContext

    def stats: Statistics = plan match {
      // A materialized query stage has the statistics of its run.
      case stage: QueryStageExec if stage.computeStats().isDefined => stage.computeStats().get
      case _ => plan.logicalLink.map(_.stats)
        .getOrElse(Statistics(sizeInBytes = plan.conf.defaultSizeInBytes))
    }

    /** The fork's own estimate of the plan's statistics: here the same as `stats`. */
    def computeStats(): Statistics = stats
  }
}

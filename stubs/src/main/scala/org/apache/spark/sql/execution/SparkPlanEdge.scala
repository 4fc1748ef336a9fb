// Stand-in for the private Spark fork, which made SparkPlan.sparkContext public (stock Spark 3.4
// keeps it protected) and added `stats` and `computeStats`, the statistics of a physical plan:
// here those of the logical plan it was planned from, or the default size when it has none (a
// materialized query stage: those of its run).
// Callers outside the plan's own class import `org.apache.spark.sql.execution.SparkPlanEdge._`.
package org.apache.spark.sql.execution

import org.apache.spark.SparkContext
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.adaptive.QueryStageExec
import org.apache.spark.sql.execution.metric.SQLMetric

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

  /** The statistics of a profiled plan node. */
  val PROFILING_STATISTICS_TAG: TreeNodeTag[Statistics] =
    TreeNodeTag[Statistics]("profilingStatistics")

  /**
   * The fork's tags of profiled plan nodes on the SparkPlan companion: their SQL metrics (the tag
   * the profiles' marshalling reads) and their statistics.
   */
  implicit class SparkPlanObjectProfilingEdgeOps(obj: SparkPlan.type) {
    def PROFILING_SQL_METRICS_TAG
        : TreeNodeTag[Seq[com.nortevik.sql.serialization.marshalling.SQLMetric]] =
      com.nortevik.sql.serialization.marshalling.SQLMetric.PROFILING_SQL_METRICS_TAG

    def PROFILING_STATISTICS_TAG: TreeNodeTag[Statistics] = SparkPlanEdge.PROFILING_STATISTICS_TAG
  }

  /**
   * `SparkPlan.commonMetrics` of the fork: metrics that every node of the fork's plans has beside
   * its own. Stock plan nodes have only their own metrics.
   */
  implicit class SparkPlanCommonMetricsEdgeOps(plan: SparkPlan) {
    def commonMetrics: Map[String, SQLMetric] = Map.empty
  }
}

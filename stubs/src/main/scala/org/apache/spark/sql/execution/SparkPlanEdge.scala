// Stand-in for the private Spark fork, which made SparkPlan.sparkContext public (stock Spark 3.4
// keeps it protected) and added `stats` and `computeStats`, the statistics of a physical plan
// (the runtime's `SparkPlanStats`): estimated by the runtime's plan visitors from the statistics
// of the children, with column statistics when cost-based optimization is on. A node that
// declares its own `computeStats` (the fork's overrides) has those; a materialized query stage
// has those of its run; a leaf node of stock Spark, which the fork gave its own estimate, has
// those of the logical plan it was planned from, or the default size when it has none.
// Callers outside the plan's own class import `org.apache.spark.sql.execution.SparkPlanEdge._`.
package org.apache.spark.sql.execution

import com.nortevik.sql.optimizer.statsEstimation.{BasicStatsSparkPlanVisitor,
  SizeInBytesOnlyStatsSparkPlanVisitor}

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
      case _ => ownComputeStats(plan).getOrElse(computeStats())
    }

    /** The fork's estimate of the plan's statistics, as `SparkPlanStats.computeStats` makes it. */
    def computeStats(): Statistics = plan match {
      case _: LeafExecNode => plan.logicalLink.map(_.stats)
        .getOrElse(Statistics(sizeInBytes = plan.conf.defaultSizeInBytes))
      case _ if plan.conf.cboEnabled => BasicStatsSparkPlanVisitor.visit(plan)
      case _ => SizeInBytesOnlyStatsSparkPlanVisitor.visit(plan)
    }
  }

  /** The statistics of a node whose class declares its own `computeStats`, the fork's override. */
  private def ownComputeStats(plan: SparkPlan): Option[Statistics] =
    try {
      Some(plan.getClass.getMethod("computeStats"))
        .filter(_.getReturnType == classOf[Statistics])
        .map(_.invoke(plan).asInstanceOf[Statistics])
    } catch {
      case _: NoSuchMethodException => None
      case e: java.lang.reflect.InvocationTargetException => throw e.getCause
    }

  /** The ids of the stages a plan node ran in. Stock runs record none. */
  val TREE_NODE_TAG_STAGES: TreeNodeTag[Set[Int]] = TreeNodeTag[Set[Int]]("stages")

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

    /** The ids of the stages a plan node ran in, when the run recorded them. */
    def TREE_NODE_TAG_STAGES: TreeNodeTag[Set[Int]] = SparkPlanEdge.TREE_NODE_TAG_STAGES
  }

  /**
   * `SparkPlan.commonMetrics` of the fork: metrics that every node of the fork's plans has beside
   * its own. Stock plan nodes have only their own metrics.
   */
  implicit class SparkPlanCommonMetricsEdgeOps(plan: SparkPlan) {
    def commonMetrics: Map[String, SQLMetric] = Map.empty
  }
}

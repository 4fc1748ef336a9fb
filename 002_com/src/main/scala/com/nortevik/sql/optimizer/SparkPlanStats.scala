/*
 * Estimates statistics for a physical plan node: leaf nodes get the configured default size, and
 * other nodes go to a visitor chosen by whether cost-based optimization is enabled.
 */
package com.nortevik.sql.optimizer

import com.nortevik.sql.optimizer.statsEstimation.{BasicStatsSparkPlanVisitor, SizeInBytesOnlyStatsSparkPlanVisitor}
import org.apache.spark.sql.catalyst.plans.QueryPlanStats
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution.{LeafExecNode, SparkPlan}

trait SparkPlanStats extends QueryPlanStats[SparkPlan] {
  // The self-type allows this trait only on SparkPlan nodes, so the match below can test the node
  // itself against LeafExecNode.
  self: SparkPlan =>
  def computeStats(): Statistics = {
    self match {
      case _: LeafExecNode =>
        Statistics(sizeInBytes = conf.defaultSizeInBytes)
      case _ if conf.cboEnabled =>
        BasicStatsSparkPlanVisitor.visit(self)
      case _ =>
        SizeInBytesOnlyStatsSparkPlanVisitor.visit(self)
    }
  }
}

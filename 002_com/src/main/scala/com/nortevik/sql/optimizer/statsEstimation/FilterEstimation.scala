package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.photon.{PhotonFilterExec, SparkOrAetherPhotonParquetFileScanLike}

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LeafNode, Statistics}
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{FilterEstimation => LogicalFilterEstimation}
import org.apache.spark.sql.execution.{FilterExec, SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.SparkPlanEdge._

/** Estimates the statistics and the selectivity of filters. */
object FilterEstimation {

  /** The estimation of a logical filter, from the statistics of its child. */
  def apply(plan: Filter): LogicalFilterEstimation = LogicalFilterEstimation(plan)

  /**
   * The estimation of the condition of a physical filter (a filter node, or a scan that filters
   * its rows) over rows of `childStats`.
   */
  def apply(plan: SparkPlan, childStats: Statistics): LogicalFilterEstimation = {
    val condition: Expression = plan match {
      case f: FilterExec => f.condition
      case f: PhotonFilterExec => f.condition
      case s: SparkOrAetherPhotonParquetFileScanLike => s.condition
    }
    LogicalFilterEstimation(Filter(condition, StatsLeaf(plan.output, childStats)))
  }

  /** The estimation of a physical filter over rows of the statistics of its child. */
  def apply(plan: UnaryExecNode): LogicalFilterEstimation = apply(plan, plan.child.stats)

  /** Rows of `output` with the statistics `childStats`, as the child of an estimated filter. */
  private case class StatsLeaf(output: Seq[Attribute], childStats: Statistics) extends LeafNode {
    override def computeStats(): Statistics = childStats
  }
}

/*
 * A leaf physical node that stands in for a shuffle exchange by running a previously built
 * exchange while reporting the output properties of the one it replaces. Execution, statistics,
 * columnar support and vector types come from the reused plan; schema, ordering, partitioning and
 * canonical form come from the original.
 */
package com.nortevik.sql.transaction.tahoe.perf

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.SortOrder
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.LeafExecNode
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
 * Only use this when ShuffleExchangeExec can be shared between two different parts of query
 * plan, not for other usages.
 *
 * @param originalPlan ShuffleExchangeExec from current batch
 * @param reusedPlan   ShuffleExchangeExec from previous batch
 */
case class ReusedStaticSubplan(
    originalPlan: ShuffleExchangeExec,
    reusedPlan: ShuffleExchangeExec)
  extends SparkPlan with LeafExecNode {
  /**
   * Delegates to the reused exchange, so the rows come from that earlier plan object rather than
   * from the original shuffle.
   */
  override def doExecute(): RDD[InternalRow] = {
    reusedPlan.execute()
  }

  override def doExecuteColumnar(): RDD[ColumnarBatch] = {
    reusedPlan.executeColumnar()
  }

  /**
   * Parent operators were planned against the original shuffle, so its properties are reported.
   */
  override def output: Seq[Attribute] = originalPlan.output
  override def outputOrdering: Seq[SortOrder] = originalPlan.outputOrdering
  override def outputPartitioning: Partitioning = originalPlan.outputPartitioning

  /**
   * Canonicalizing to the original's form keeps this node equal to the replaced shuffle in plan
   * comparisons.
   */
  override def doCanonicalize(): SparkPlan = {
    originalPlan.canonicalized
  }

  def computeStats(): Statistics = reusedPlan.computeStats()

  /**
   * Must match the reused plan, because columnar execution delegates to it.
   */
  override def supportsColumnar: Boolean = {
    reusedPlan.supportsColumnar
  }

  override def vectorTypes: Option[Seq[String]] = {
    reusedPlan.vectorTypes
  }
}

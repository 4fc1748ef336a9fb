/*
 * A single-child logical node that leaves its child's rows and columns as they are and records a
 * hash partitioning over the given expressions.
 */
package com.nortevik.sql.transaction.tahoe.perf

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.UnaryNode
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning

case class DeltaOptimizedWriteRepartition(partitionExpressions: Seq[Expression], child: LogicalPlan)
  extends LogicalPlan
  with UnaryNode {

  // Hash partitioning on the given expressions with the unplanned partition count.
  lazy val partitioning = HashPartitioning(
    partitionExpressions,
    UnplannedDeltaOptimizedWriteRepartition.NUM_PARTITIONS)

  /**
   * The row bound is taken from the child unchanged, as is the output below.
   */
  override def maxRows: Option[Long] = child.maxRows

  override def output: Seq[Attribute] = child.output

  /**
   * Copying keeps the partition expressions when the plan tree swaps in a rewritten child.
   */
  override protected def withNewChildInternal(newChild: LogicalPlan): DeltaOptimizedWriteRepartition = copy(child = newChild)
}

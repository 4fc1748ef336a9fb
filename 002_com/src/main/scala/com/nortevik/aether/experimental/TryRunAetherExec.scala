package com.nortevik.aether.experimental

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution.BinaryExecNode
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.rdd.RDD

/**
 * A physical plan node that holds an Aether plan together with an equivalent Spark plan. It cannot
 * be executed itself and must be replaced by ChooseAetherOrSparkPlan before execution.
 */
case class TryRunAetherExec(aetherPlan: SparkPlan, sparkPlan: SparkPlan)
  extends BinaryExecNode {

  /**
   * The Aether plan is always the left child and the Spark plan the right; withNewChildrenInternal
   * depends on this order.
   */
  override def left: SparkPlan = aetherPlan

  override def right: SparkPlan = sparkPlan

  override def output: Seq[org.apache.spark.sql.catalyst.expressions.Attribute] = {
    // Both plans must produce semantically equal attributes in the same order.
    assert(
      aetherPlan.output.size == sparkPlan.output.size &&
      aetherPlan.output.zip(sparkPlan.output).forall(p => p._1.semanticEquals(p._2)),
      s"${aetherPlan.output} != ${sparkPlan.output}")
    // Once the check passes, either side's attributes match; the Aether side's are the ones
    // exposed.
    aetherPlan.output
  }

  /**
   * Both children's outputs, so every column of each side counts as referenced by this node.
   */
  override lazy val references: AttributeSet =
    AttributeSet(aetherPlan.output ++ sparkPlan.output)

  override protected def withNewChildrenInternal(
      newLeft: SparkPlan,
      newRight: SparkPlan): TryRunAetherExec =
    copy(newLeft, newRight)

  // Since this node is rewritten before actual execution,
  // we simply report the statistics as that of the Spark plan.
  def computeStats(): Statistics = {
    sparkPlan.stats
  }

  override protected def doExecute(): RDD[InternalRow] = {
    throw new UnsupportedOperationException(
      "Cannot execute a TryRunAetherExec node. It should have been removed by " +
      "ChooseAetherOrSparkPlan."
    )
  }
}

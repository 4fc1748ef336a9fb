package com.nortevik.aether.experimental

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet}
import org.apache.spark.sql.catalyst.plans.logical.{BinaryNode, LogicalPlan}

/**
 * Internal plan node holding an Aether plan and the equivalent Spark plan, which must
 * produce the same output. For internal use only.
 */
case class TryRunAether(
    aetherPlan: LogicalPlan,
    sparkPlan: LogicalPlan) extends BinaryNode {

  override def left: LogicalPlan = aetherPlan
  override def right: LogicalPlan = sparkPlan

  override def output: Seq[Attribute] = {
    // Seq equality requires the same attributes in the same order; any mismatch fails the
    // assertion whenever output is read.
    assert(aetherPlan.output == sparkPlan.output)
    aetherPlan.output
  }

  /**
   * Computed once per instance from the shared output of both children.
   */
  override lazy val references: AttributeSet = AttributeSet(output)

  override protected def withNewChildrenInternal(newLeft: LogicalPlan, newRight: LogicalPlan): TryRunAether =
    copy(aetherPlan = newLeft, sparkPlan = newRight)
}

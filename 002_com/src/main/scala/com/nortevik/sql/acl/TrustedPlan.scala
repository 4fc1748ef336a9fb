package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Marks a subtree that the runtime built for itself: permission and gateway checks do not look
 * into it. It passes its child's rows through unchanged.
 */
case class TrustedPlan(child: LogicalPlan) extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): TrustedPlan =
    copy(child = newChild)
}

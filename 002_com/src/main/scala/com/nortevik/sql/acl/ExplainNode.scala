package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Marks a plan that is only explained, not run: permission checks ask for no access to what it
 * reads or writes. It passes its child's rows through unchanged.
 */
case class ExplainNode(child: LogicalPlan) extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): ExplainNode =
    copy(child = newChild)
}

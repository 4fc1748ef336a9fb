package com.nortevik.sql.execution

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Marks its child's result to be materialized once, so that the operators above read the
 * computed rows instead of running the child again. The rows pass through unchanged.
 */
case class Materialize(child: LogicalPlan) extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): Materialize =
    copy(child = newChild)
}

package com.nortevik.service

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Marks a plan of a Spark Service client session that runs on the server: it reads tables that
 * only the server can read. The child stays in the tree so the analyzer's checks see it; the
 * optimizer's first batches turn the mark into a [[SparkClientExec]].
 */
case class RemoteExecutePlaceholder(child: LogicalPlan) extends UnaryNode {
  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): RemoteExecutePlaceholder =
    copy(child = newChild)
}

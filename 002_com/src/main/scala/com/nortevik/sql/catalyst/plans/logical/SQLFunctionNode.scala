package com.nortevik.sql.catalyst.plans.logical

import com.nortevik.sql.catalyst.catalog.SQLFunction

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * The body of a SQL function in a plan: the plan of a call of a SQL table function, or, while the
 * function is being created (`isCreate`), the plan its definition is analyzed as. The function and
 * the flag name the node; the body is its child.
 */
case class SQLFunctionNode(function: SQLFunction, isCreate: Boolean)(val child: LogicalPlan)
  extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def otherCopyArgs: Seq[AnyRef] = child :: Nil

  override protected def withNewChildInternal(newChild: LogicalPlan): SQLFunctionNode =
    copy()(newChild)

  override def equals(other: Any): Boolean = other match {
    case node: SQLFunctionNode =>
      function == node.function && isCreate == node.isCreate && child == node.child
    case _ => false
  }

  override def hashCode(): Int = (function, isCreate, child).hashCode()
}

package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * A secure view in a logical plan: the view's plan is its child, so the analyzer and planner see
 * it. It is planned by SecureViewStrategy into a SecureViewUnaryExecNode.
 *
 * @param child the view's plan
 * @param name name of the securable view
 */
case class SecureViewUnaryNode(child: LogicalPlan)(val name: String) extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def otherCopyArgs: Seq[AnyRef] = name :: Nil

  override protected def withNewChildInternal(newChild: LogicalPlan): SecureViewUnaryNode =
    copy(child = newChild)(name)
}

/**
 * Leaf form of a secure view: the view's plan is held but is not a tree child, so the optimizer's
 * rules do not reach into it.
 *
 * @param plan the view's plan
 * @param name name of the securable view
 */
case class SecureViewLeafNode(plan: LogicalPlan)(val name: String) extends LeafNode {

  override def output: Seq[Attribute] = plan.output

  override protected def otherCopyArgs: Seq[AnyRef] = name :: Nil

  override def simpleString(maxFields: Int): String = s"SecureView($name)"
}

/**
 * Turns each secure view into its leaf form, so that later rules leave the view's plan as it is.
 */
object ConvertSecureViewUnaryNodeToLeafNode extends Rule[LogicalPlan] {
  // Also run by the optimizer and on commands' analyzed plans, so it walks every node.
  override def apply(plan: LogicalPlan): LogicalPlan =
    AnalysisHelper.allowInvokingTransformsInAnalyzer(plan.transform {
      case s: SecureViewUnaryNode => SecureViewLeafNode(s.child)(s.name)
    })
}

/**
 * Inverse of the rule above: turns each secure view back into its unary form for planning.
 */
object ConvertSecureViewLeafNodeToUnaryNode extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan.transform {
    case s: SecureViewLeafNode => SecureViewUnaryNode(s.plan)(s.name)
  }
}

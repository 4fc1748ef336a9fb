package org.apache.spark.sql.execution

import com.nortevik.sql.DatabricksStaticSQLConf

import org.apache.spark.SparkException
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{SparkSession, Strategy}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.{ConvertSecureViewLeafNodeToUnaryNode, ConvertSecureViewUnaryNodeToLeafNode, LogicalPlan, SecureViewLeafNode, SecureViewUnaryNode}
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.{SECURE_VIEW_LEAF_EXEC_NODE, SECURE_VIEW_UNARY_EXEC_NODE}
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.command.{ExecutedCommandExec, RunnableCommand}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
 * Physical plan node for a secure view. It is translated from {@link SecureViewUnaryNode} by
 * {@link SecureViewStrategy} and only exists for planning.
 *
 * @param name
 *   Name of the securable view.
 * @param child
 *   The translated secure view plan.
 */
case class SecureViewUnaryExecNode(name: String, child: SparkPlan)
  extends SparkPlan
  with UnaryExecNode {

  override val nodePatterns: Seq[TreePattern] = Seq(SECURE_VIEW_UNARY_EXEC_NODE)

  override val output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def outputPartitioning: Partitioning = child.outputPartitioning

  def computeStats(): Statistics = child.computeStats()

  override protected def doExecute(): RDD[InternalRow] = {
    // Must be turned into SecureViewLeafExecNode before execution; reaching this is an internal
    // error.
    throw SparkException.internalError("This node only exists for planning and should not execute")
  }

  override protected def withNewChildInternal(newChild: SparkPlan): SecureViewUnaryExecNode = {
    copy(child = newChild)
  }
}

/**
 * Leaf form of a secure view: the wrapped plan is not a tree child, but is executed and
 * optionally printed through this node.
 */
private[sql] case class SecureViewLeafExecNode(name: String, private[sql] val plan: SparkPlan)
  extends SparkPlan
  with LeafExecNode {

  override val nodePatterns: Seq[TreePattern] = Seq(SECURE_VIEW_LEAF_EXEC_NODE)

  override val output: Seq[Attribute] = plan.output

  /**
   * The wrapped plan is a constructor field, so the default argument string would print it inline;
   * only the name is shown.
   */
  override def argString(maxFields: Int): String = this.toString

  def computeStats(): Statistics = plan.computeStats()

  override def outputOrdering: Seq[SortOrder] = plan.outputOrdering

  override def outputPartitioning: Partitioning = plan.outputPartitioning

  override def simpleString(maxFields: Int): String = this.toString

  override def toString(): String = s"SecureView($name)"

  // Marked as protected in parent class
  override def doExecute(): RDD[InternalRow] = plan.execute()

  override def supportsColumnar: Boolean = plan.supportsColumnar

  // Marked as protected in parent class
  override def doExecuteColumnar(): RDD[ColumnarBatch] = plan.executeColumnar()

  override def generateTreeString(
      depth: Int,
      lastChildren: Seq[Boolean],
      append: String => Unit,
      verbose: Boolean,
      prefix: String,
      addSuffix: Boolean,
      maxFields: Int,
      printNodeId: Boolean,
      indent: Int): Unit = {
    super.generateTreeString(
      depth,
      lastChildren,
      append,
      verbose,
      prefix,
      addSuffix,
      maxFields,
      printNodeId,
      indent
    )
    // The wrapped plan is printed only when this static conf is on; otherwise explain shows just
    // SecureView(name).
    if (SQLConf.get.getConf(DatabricksStaticSQLConf.ROW_COLUMN_SECURE_VIEW_PLAN_EXPLAIN_ENABLED)) {
      // Print the wrapped plan as the last child of this node.
      plan.generateTreeString(
        depth + 1,
        lastChildren :+ true,
        append,
        verbose,
        prefix = "",
        addSuffix = false,
        maxFields,
        printNodeId,
        indent
      )
    }
  }
}

/**
 * A leaf has no children, so later tree transforms never descend into the wrapped plan.
 */
private[sql] object ConvertSecureViewUnaryExecNodeToLeafExecNode extends Rule[SparkPlan] {
  override def apply(plan: SparkPlan): SparkPlan = plan.transform {
    case s: SecureViewUnaryExecNode => SecureViewLeafExecNode(s.name, s.child)
    // The command held here is a logical plan, so its secure views are converted with the
    // logical-plan rule.
    case r: ExecutedCommandExec =>
      r.copy(ConvertSecureViewUnaryNodeToLeafNode(r.cmd).asInstanceOf[RunnableCommand])
  }
}

/**
 * Inverse of the rule above; name and plan carry over unchanged.
 */
private[sql] object ConvertSecureViewLeafExecNodeToUnaryExecNode extends Rule[SparkPlan] {
  override def apply(plan: SparkPlan): SparkPlan = plan.transform {
    case s: SecureViewLeafExecNode => SecureViewUnaryExecNode(s.name, s.plan)
    case r: ExecutedCommandExec =>
      r.copy(ConvertSecureViewLeafNodeToUnaryNode(r.cmd).asInstanceOf[RunnableCommand])
  }
}

private[sql] object SecureViewStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case view: SecureViewLeafNode =>
      // Leaf logical nodes must be turned back into unary nodes before physical planning.
      throw new IllegalStateException(
        s"Secure view leaf node should not exist at this point: $view")
    case view: SecureViewUnaryNode =>
      // The view's plan, which its leaf form kept from the optimizer, is optimized on its own;
      // the other strategies plan it, and it is wrapped unchanged.
      val child = SparkSession.active.sessionState.optimizer.execute(view.child)
      SecureViewUnaryExecNode(view.name, planLater(child)) :: Nil
    case _ => Nil
  }
}

package com.nortevik.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Wraps the target table of a DML command on a Delta table while the command is analyzed, so that
 * the secure views in the target's plan are not planned: the target is written, not read, and the
 * command checks its own permissions on it.
 */
case class SkipSecureViewPlanningWhenAnalyzingDMLTargetTableForDelta(child: LogicalPlan)
  extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(
      newChild: LogicalPlan): SkipSecureViewPlanningWhenAnalyzingDMLTargetTableForDelta =
    copy(child = newChild)
}

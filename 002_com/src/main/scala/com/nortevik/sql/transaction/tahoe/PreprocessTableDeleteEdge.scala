package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.commands.DeleteCommandEdge

import org.apache.spark.sql.catalyst.analysis.EliminateSubqueryAliases
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{DeleteFromTable, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.LogicalRelation

/**
 * Turns a resolved DELETE FROM a table of the format (its V1 relation, or its V2 relation read as
 * the V1 one) into a [[DeleteCommandEdge]]; a condition that is always true (DELETE without WHERE)
 * becomes no condition.
 */
object PreprocessTableDeleteEdge extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperators {
    case d @ DeleteFromTable(v2Table, condition) if d.resolved =>
      val table = DeltaFullTable.withV1Relations(v2Table)
      EliminateSubqueryAliases(table) match {
        case relation @ DeltaFullTable(index) =>
          DeleteCommandEdge(
            index.deltaLog,
            relation.asInstanceOf[LogicalRelation].catalogTable,
            table,
            Some(condition).filterNot(_ == Literal.TrueLiteral))
        case _ => d
      }
  }
}

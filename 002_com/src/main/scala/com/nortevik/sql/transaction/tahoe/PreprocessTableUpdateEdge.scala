package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.commands.UpdateCommandEdge

import org.apache.spark.sql.catalyst.analysis.EliminateSubqueryAliases
import org.apache.spark.sql.catalyst.expressions.{Attribute, Cast}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UpdateTable}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.LogicalRelation

/**
 * Turns a resolved UPDATE of a table of the format (its V1 relation, or its V2 relation read as
 * the V1 one) into an [[UpdateCommandEdge]] with one update expression for each column of the
 * table: the value assigned to it, cast to the column's type, or the column itself. Only
 * top-level columns can be assigned.
 */
object PreprocessTableUpdateEdge extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperators {
    case u @ UpdateTable(v2Table, assignments, condition) if u.resolved =>
      val table = DeltaFullTable.withV1Relations(v2Table)
      EliminateSubqueryAliases(table) match {
        case relation @ DeltaFullTable(index) =>
          val assigned = assignments.map { a =>
            a.key match {
              case attr: Attribute => attr -> a.value
              case other => throw new DeltaAnalysisException(
                s"Updating nested fields is only supported for top-level columns: ${other.sql}")
            }
          }
          val timeZone = Some(conf.sessionLocalTimeZone)
          val updateExpressions = table.output.map { column =>
            assigned.find(_._1.semanticEquals(column)).map {
              case (_, value) if value.dataType == column.dataType => value
              case (_, value) => Cast(value, column.dataType, timeZone)
            }.getOrElse(column)
          }
          UpdateCommandEdge(
            index.deltaLog,
            relation.asInstanceOf[LogicalRelation].catalogTable,
            table,
            updateExpressions,
            condition)
        case _ => u
      }
  }
}

package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.commands.MergeIntoCommandEdge
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex

import org.apache.spark.sql.catalyst.plans.logical.{DeleteAction, DeltaMergeIntoMatchedDeleteClause,
  DeltaMergeIntoMatchedUpdateClause, DeltaMergeIntoNotMatchedBySourceDeleteClause,
  DeltaMergeIntoNotMatchedBySourceUpdateClause, DeltaMergeIntoNotMatchedInsertClause, InsertAction,
  LogicalPlan, MergeIntoTable, UpdateAction}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/**
 * Turns a resolved MERGE INTO whose target reads one table of the format into a
 * [[MergeIntoCommandEdge]], its actions into the clauses of the command.
 */
object PreprocessTableMergeEdge extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperators {
    case m @ MergeIntoTable(target, source, condition, matched, notMatched, notMatchedBySource)
        if m.resolved && targetFileIndex(target).isDefined =>
      MergeIntoCommandEdge(
        source,
        target,
        targetFileIndex(target).get,
        condition,
        matched.map {
          case UpdateAction(c, assignments) => DeltaMergeIntoMatchedUpdateClause(c, assignments)
          case DeleteAction(c) => DeltaMergeIntoMatchedDeleteClause(c)
        },
        notMatched.map {
          case InsertAction(c, assignments) => DeltaMergeIntoNotMatchedInsertClause(c, assignments)
        },
        notMatchedBySource.map {
          case UpdateAction(c, assignments) =>
            DeltaMergeIntoNotMatchedBySourceUpdateClause(c, assignments)
          case DeleteAction(c) => DeltaMergeIntoNotMatchedBySourceDeleteClause(c)
        },
        migratedSchema = None)
  }

  /** The file index of the table that `target` reads, when it reads exactly one of the format. */
  private def targetFileIndex(target: LogicalPlan): Option[TahoeFileIndex] = target.collect {
    case LogicalRelation(HadoopFsRelation(index: TahoeFileIndex, _, _, _, _, _), _, _, _) => index
  } match {
    case Seq(index) => Some(index)
    case _ => None
  }
}

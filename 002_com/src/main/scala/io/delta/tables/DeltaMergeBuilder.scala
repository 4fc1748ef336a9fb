package io.delta.tables

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, DeleteAction, InsertAction,
  InsertStarAction, MergeAction, MergeIntoTable, UpdateAction}
import org.apache.spark.sql.functions.expr

/**
 * Builds a merge of `source` into `targetTable`: the clauses for matched and not matched rows are
 * added in order (the first whose condition holds applies to a row), and [[execute]] runs the
 * MERGE INTO they make through the session of the target, as the SQL statement would.
 */
class DeltaMergeBuilder private(
    targetTable: DeltaTable,
    source: DataFrame,
    onCondition: Column,
    matchedActions: Seq[MergeAction],
    notMatchedActions: Seq[MergeAction]) {

  /** Starts a clause for the target rows that a source row matches. */
  def whenMatched(): DeltaMergeMatchedActionBuilder =
    new DeltaMergeMatchedActionBuilder(this, None)

  /** Starts a clause for the matched rows for which `condition` holds. */
  def whenMatched(condition: String): DeltaMergeMatchedActionBuilder =
    new DeltaMergeMatchedActionBuilder(this, Some(expr(condition)))

  /** [[whenMatched]] with the condition given as a column. */
  def whenMatched(condition: Column): DeltaMergeMatchedActionBuilder =
    new DeltaMergeMatchedActionBuilder(this, Some(condition))

  /** Starts a clause for the source rows that match no target row. */
  def whenNotMatched(): DeltaMergeNotMatchedActionBuilder =
    new DeltaMergeNotMatchedActionBuilder(this, None)

  /** Starts a clause for the unmatched source rows for which `condition` holds. */
  def whenNotMatched(condition: String): DeltaMergeNotMatchedActionBuilder =
    new DeltaMergeNotMatchedActionBuilder(this, Some(expr(condition)))

  /** Runs the merge. */
  def execute(): Unit = {
    val target = targetTable.df
    val merge = MergeIntoTable(
      target.queryExecution.analyzed,
      source.queryExecution.analyzed,
      onCondition.expr,
      matchedActions,
      notMatchedActions,
      Nil)
    Dataset.ofRows(target.sparkSession, merge)
  }

  private[tables] def withMatchedAction(action: MergeAction): DeltaMergeBuilder =
    new DeltaMergeBuilder(
      targetTable, source, onCondition, matchedActions :+ action, notMatchedActions)

  private[tables] def withNotMatchedAction(action: MergeAction): DeltaMergeBuilder =
    new DeltaMergeBuilder(
      targetTable, source, onCondition, matchedActions, notMatchedActions :+ action)
}

object DeltaMergeBuilder {
  private[tables] def apply(
      targetTable: DeltaTable,
      source: DataFrame,
      onCondition: Column): DeltaMergeBuilder =
    new DeltaMergeBuilder(targetTable, source, onCondition, Nil, Nil)

  /** The assignments of the columns named by the keys of `set` to the values of their columns. */
  private[tables] def toAssignments(set: Map[String, Column]): Seq[Assignment] =
    set.toSeq.map { case (column, value) =>
      Assignment(UnresolvedAttribute.quotedString(column), value.expr)
    }
}

/** The action of a clause for matched rows, with the clause's condition if it has one. */
class DeltaMergeMatchedActionBuilder private[tables](
    mergeBuilder: DeltaMergeBuilder,
    matchCondition: Option[Column]) {

  /** Updates the columns named by the keys of `set` to the values of the SQL expressions. */
  def updateExpr(set: Map[String, String]): DeltaMergeBuilder = {
    val assignments = set.toSeq.map { case (column, value) =>
      Assignment(UnresolvedAttribute.quotedString(column), expr(value).expr)
    }
    mergeBuilder.withMatchedAction(UpdateAction(matchCondition.map(_.expr), assignments))
  }

  /** Updates the columns named by the keys of `set` to the values of their columns. */
  def update(set: Map[String, Column]): DeltaMergeBuilder =
    mergeBuilder.withMatchedAction(
      UpdateAction(matchCondition.map(_.expr), DeltaMergeBuilder.toAssignments(set)))

  /** Deletes the matched rows. */
  def delete(): DeltaMergeBuilder =
    mergeBuilder.withMatchedAction(DeleteAction(matchCondition.map(_.expr)))
}

/** The action of a clause for source rows that match no target row. */
class DeltaMergeNotMatchedActionBuilder private[tables](
    mergeBuilder: DeltaMergeBuilder,
    notMatchCondition: Option[Column]) {

  /** Inserts the source row, each column of the target taking the source column of its name. */
  def insertAll(): DeltaMergeBuilder =
    mergeBuilder.withNotMatchedAction(InsertStarAction(notMatchCondition.map(_.expr)))

  /** Inserts a row whose columns named by the keys of `values` take the values of their columns. */
  def insert(values: Map[String, Column]): DeltaMergeBuilder =
    mergeBuilder.withNotMatchedAction(
      InsertAction(notMatchCondition.map(_.expr), DeltaMergeBuilder.toAssignments(values)))
}

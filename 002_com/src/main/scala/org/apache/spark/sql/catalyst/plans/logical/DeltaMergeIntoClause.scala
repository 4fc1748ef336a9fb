package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * A WHEN clause of a MERGE into a table of the table format: the condition under which it applies
 * (always, when None) and its actions, the [[Assignment]]s of target columns it makes.
 */
trait DeltaMergeIntoClause {
  def condition: Option[Expression]

  def actions: Seq[Expression]
}

/** A WHEN MATCHED clause: it applies to a target row that a source row matches. */
trait DeltaMergeIntoMatchedClause extends DeltaMergeIntoClause

/** A WHEN NOT MATCHED clause: it applies to a source row that matches no target row. */
trait DeltaMergeIntoNotMatchedClause extends DeltaMergeIntoClause

/** A WHEN NOT MATCHED BY SOURCE clause: it applies to a target row that no source row matches. */
trait DeltaMergeIntoNotMatchedBySourceClause extends DeltaMergeIntoClause

/** WHEN MATCHED THEN UPDATE: the target row takes the values of `actions`. */
case class DeltaMergeIntoMatchedUpdateClause(
    condition: Option[Expression],
    actions: Seq[Expression]) extends DeltaMergeIntoMatchedClause

/** WHEN MATCHED THEN DELETE: the target row is deleted. */
case class DeltaMergeIntoMatchedDeleteClause(condition: Option[Expression])
  extends DeltaMergeIntoMatchedClause {
  override def actions: Seq[Expression] = Nil
}

/** WHEN NOT MATCHED THEN INSERT: a row of the values of `actions` is inserted. */
case class DeltaMergeIntoNotMatchedInsertClause(
    condition: Option[Expression],
    actions: Seq[Expression]) extends DeltaMergeIntoNotMatchedClause

/** WHEN NOT MATCHED BY SOURCE THEN UPDATE: the target row takes the values of `actions`. */
case class DeltaMergeIntoNotMatchedBySourceUpdateClause(
    condition: Option[Expression],
    actions: Seq[Expression]) extends DeltaMergeIntoNotMatchedBySourceClause

/** WHEN NOT MATCHED BY SOURCE THEN DELETE: the target row is deleted. */
case class DeltaMergeIntoNotMatchedBySourceDeleteClause(condition: Option[Expression])
  extends DeltaMergeIntoNotMatchedBySourceClause {
  override def actions: Seq[Expression] = Nil
}

package io.delta.tables

import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.plans.logical.{DeleteFromTable, LogicalPlan, UpdateTable}
import org.apache.spark.sql.functions.expr

/**
 * A table of the format, read as a DataFrame, to run operations on through the programmatic API.
 */
class DeltaTable private(private[tables] val df: DataFrame) {

  /** The same table under the alias `alias`, for the conditions and expressions of operations. */
  def as(alias: String): DeltaTable = new DeltaTable(df.as(alias))

  /** The same table under the alias `alias`, as [[as]]. */
  def alias(alias: String): DeltaTable = as(alias)

  /** The rows of the table. */
  def toDF: DataFrame = df

  /**
   * Starts a merge of the rows of `source` into this table, matching the rows of both on
   * `condition`; the builder returned takes the clauses and runs the merge.
   */
  def merge(source: DataFrame, condition: String): DeltaMergeBuilder =
    DeltaMergeBuilder(this, source, expr(condition))

  /** [[merge]] with the condition given as a column. */
  def merge(source: DataFrame, condition: Column): DeltaMergeBuilder =
    DeltaMergeBuilder(this, source, condition)

  /** Deletes the rows for which `condition` holds, as DELETE FROM the table would. */
  def delete(condition: Column): Unit =
    run(DeleteFromTable(df.queryExecution.analyzed, condition.expr))

  /**
   * Sets the columns named by the keys of `set` to the values of their columns in the rows for
   * which `condition` holds, as UPDATE of the table would.
   */
  def update(condition: Column, set: Map[String, Column]): Unit = run(UpdateTable(
    df.queryExecution.analyzed, DeltaMergeBuilder.toAssignments(set), Some(condition.expr)))

  /** Runs the command `plan` in the session of the table. */
  private def run(plan: LogicalPlan): Unit = Dataset.ofRows(df.sparkSession, plan)
}

object DeltaTable {

  /** The table of the catalog named `tableOrViewName`. */
  def forName(sparkSession: SparkSession, tableOrViewName: String): DeltaTable =
    new DeltaTable(sparkSession.table(tableOrViewName))

  /** The table in the directory `path`. */
  def forPath(sparkSession: SparkSession, path: String): DeltaTable =
    new DeltaTable(sparkSession.read.format("delta").load(path))

  /** A builder of a new table, created in the active session. */
  def create(): DeltaTableBuilder = new DeltaTableBuilder(SparkSession.active)
}

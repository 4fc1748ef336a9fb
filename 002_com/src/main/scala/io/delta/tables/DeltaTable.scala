package io.delta.tables

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.expr

/**
 * A table of the format, read as a DataFrame, to run operations on through the programmatic API.
 */
class DeltaTable private(private[tables] val df: DataFrame) {

  /** The same table under the alias `alias`, for the conditions and expressions of operations. */
  def as(alias: String): DeltaTable = new DeltaTable(df.as(alias))

  /**
   * Starts a merge of the rows of `source` into this table, matching the rows of both on
   * `condition`; the builder returned takes the clauses and runs the merge.
   */
  def merge(source: DataFrame, condition: String): DeltaMergeBuilder =
    DeltaMergeBuilder(this, source, expr(condition))
}

object DeltaTable {

  /** The table of the catalog named `tableOrViewName`. */
  def forName(sparkSession: SparkSession, tableOrViewName: String): DeltaTable =
    new DeltaTable(sparkSession.table(tableOrViewName))
}

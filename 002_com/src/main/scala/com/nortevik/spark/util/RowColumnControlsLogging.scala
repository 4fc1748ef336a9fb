package com.nortevik.spark.util

/**
 * Records the statements that set or drop row filters and column masks, or grant or revoke
 * unfiltered access.
 */
object RowColumnControlsLogging extends UsageLogging {

  object StatementType extends Enumeration {
    type StatementType = Value
    val ALTER_TABLE_SET, ALTER_TABLE_DROP, ALTER_COLUMN_SET, ALTER_COLUMN_DROP, GRANT, REVOKE =
      Value
  }

  /** Records one statement of `statementType`. */
  def recordRowColumnsControls(statementType: StatementType.StatementType): Unit = {
    recordEvent(
      MetricDefinitions.EVENT_ROW_COLUMN_CONTROLS,
      Map(TagDefinitions.TAG_OP_TYPE -> statementType.toString))
  }
}

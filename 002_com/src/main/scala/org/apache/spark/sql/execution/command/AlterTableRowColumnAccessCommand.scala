package org.apache.spark.sql.execution.command

import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * A command that changes who may see which rows or columns of a table: its row filter or its
 * column masks. Access checks treat it as a change to the table it names.
 */
trait AlterTableRowColumnAccessCommand extends LeafRunnableCommand {

  /** The table whose row filter or column masks change. */
  def tableName: TableIdentifier
}

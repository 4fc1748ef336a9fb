/*
 * Drops a table's row filter by passing None to the set-row-filter command's shared execute, so
 * setting and dropping follow one path.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/** Drops the row filter of a table */
case class AlterTableDropRowFilterCommand(override val tableName: TableIdentifier)
    extends AlterTableRowColumnAccessCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    AlterTableSetRowFilterCommand.execute(sparkSession, tableName, None)
  }
}

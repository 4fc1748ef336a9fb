/*
 * Sets or drops a table's row filter by logging the statement type, writing a copy of the catalog
 * entry that carries the given Option, refreshing the table in the Spark cache and updating its
 * statistics. The case class always passes Some(rowFilter), while execute takes an Option so that
 * None follows the same path and is logged as a drop.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.nortevik.spark.util.RowColumnControlsLogging.{
  recordRowColumnsControls,
  StatementType
}
import com.nortevik.sql.util.RowFilter

/** Sets the row filter of a table */
case class AlterTableSetRowFilterCommand(override val tableName: TableIdentifier, rowFilter: RowFilter)
    extends AlterTableRowColumnAccessCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    AlterTableSetRowFilterCommand.execute(sparkSession, tableName, Some(rowFilter))
  }
}

object AlterTableSetRowFilterCommand {

  /** Executes the ALTER TABLE [SET|DROP] ROW FILTER command. */
  def execute(
      sparkSession: SparkSession,
      tableName: TableIdentifier,
      optRowFilter: Option[RowFilter]): Seq[Row] = {

    // Only a present filter counts as SET; None is logged as ALTER_TABLE_DROP.
    optRowFilter match {
      case Some(_) =>
        recordRowColumnsControls(StatementType.ALTER_TABLE_SET)
      case _ =>
        recordRowColumnsControls(StatementType.ALTER_TABLE_DROP)
    }

    val catalog = sparkSession.sessionState.catalog
    val table = catalog.getTableMetadata(tableName)

    val updatedTable = table.copyEdge(rowFilterProps = optRowFilter)
    catalog.alterTable(updatedTable)

    // Refresh the Spark cache with the updated table data
    sparkSession.catalog.refreshTable(table.identifier.quotedString)

    // Statistics are updated with the metadata read before the alteration, `table`, not
    // `updatedTable`.
    CommandUtils.updateTableStats(sparkSession, table)

    Seq.empty[Row]
  }
}

package org.apache.spark.sql.execution.command

import com.nortevik.sql.util.{ColumnMask, ColumnMasks}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.nortevik.spark.util.RowColumnControlsLogging.{
  recordRowColumnsControls,
  StatementType
}

/**
 * The command includes:
 *  1. Assigning a mask on an existing table column
 *  2. Replacing the existing mask on an existing table column.
 *  @param columnMask a ColumnMask object containing info about the mask to be added
 *  @param tableName the table object
 */
case class AlterColumnSetColumnMaskCommand(override val tableName: TableIdentifier, columnMask: ColumnMask)
    extends AlterTableRowColumnAccessCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {

    // Recorded first, so it is logged even when the lookup or the alter below throws.
    recordRowColumnsControls(StatementType.ALTER_COLUMN_SET)

    val catalog = sparkSession.sessionState.catalog
    val table = catalog.getTableMetadata(tableName)

    // Always Some, so columnMaskProps is set even when the table had no masks; those cases start
    // from an empty ColumnMasks.
    val masks = Some(
      table.columnMasks
        .getOrElse(ColumnMasks()) // Use empty object only if none exists
        .addOrReplaceMask(columnMask))

    // Add or replace the column mask into the table
    catalog.alterTable(table.copyEdge(columnMaskProps = masks))

    // Refresh the Spark cache with the updated table data
    sparkSession.catalog.refreshTable(table.identifier.quotedString)

    CommandUtils.updateTableStats(sparkSession, table)

    // Like the row filter command, this returns no rows.
    Seq.empty[Row]
  }
}

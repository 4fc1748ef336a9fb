package org.apache.spark.sql.execution.command

import com.nortevik.sql.util.ColumnMasks
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.nortevik.spark.util.RowColumnControlsLogging.{
  recordRowColumnsControls,
  StatementType
}

/**
 * The removal of mask from a table
 * @param tableName the table object
 * @param columnName the column from which to remove the mask
 */
case class AlterColumnDropMaskCommand(override val tableName: TableIdentifier, columnName: String)
    extends AlterTableRowColumnAccessCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {

    // Recorded before the lookup, so it is logged even when the lookup or the alter throws.
    recordRowColumnsControls(StatementType.ALTER_COLUMN_DROP)

    val catalog = sparkSession.sessionState.catalog
    val table = catalog.getTableMetadata(tableName)

    // On a table with no masks, the drop runs against an empty ColumnMasks instead of an absent
    // value.
    val masks = table.columnMasks
      .getOrElse(ColumnMasks()) // Use empty object only if none exists
      .dropMask(columnName)

    // Remove the given column mask from the table
    catalog.alterTable(table.copyEdge(columnMaskProps = masks))

    // Refresh the Spark cache with the updated table data
    sparkSession.catalog.refreshTable(table.identifier.quotedString)

    CommandUtils.updateTableStats(sparkSession, table)

    Seq.empty[Row]
  }
}

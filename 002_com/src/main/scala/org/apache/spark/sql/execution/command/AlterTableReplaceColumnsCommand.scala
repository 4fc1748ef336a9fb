package org.apache.spark.sql.execution.command

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.types.{StructField, StructType}

/**
 * ALTER TABLE table REPLACE COLUMNS (col type, ...) on a table of the session catalog: the data
 * columns of the table become `columns`; its partition columns stay, after them. Like
 * [[AlterTableAddColumnsCommand]], the table's cached data is dropped and its metadata refreshed.
 */
case class AlterTableReplaceColumnsCommand(
    tableName: TableIdentifier,
    columns: Seq[StructField]) extends LeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val catalog = sparkSession.sessionState.catalog
    val table = catalog.getTempViewOrPermanentTableMetadata(tableName)
    CommandUtils.uncacheTableOrView(sparkSession, tableName.quotedString)
    catalog.refreshTable(tableName)
    catalog.alterTable(table.copy(schema = StructType(columns ++ table.partitionSchema)))
    Seq.empty[Row]
  }
}

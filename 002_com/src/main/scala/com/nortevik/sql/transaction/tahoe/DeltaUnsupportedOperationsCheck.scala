package com.nortevik.sql.transaction.tahoe

import java.util.Locale

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.{AlterTableAddPartitionCommand,
  AlterTableDropPartitionCommand, AlterTableRenamePartitionCommand,
  AlterTableSerDePropertiesCommand, AnalyzePartitionCommand, InsertIntoDataSourceDirCommand,
  LoadDataCommand, RepairTableCommand}

/**
 * Fails the analyzed plans that run on a table of the format an operation that the table format
 * does not support: the partition commands of ALTER TABLE (its partitions are the values of its
 * files, kept in its log), ALTER TABLE SET SERDEPROPERTIES, ANALYZE TABLE of partitions, LOAD DATA
 * and INSERT OVERWRITE DIRECTORY in the format.
 */
class DeltaUnsupportedOperationsCheck(spark: SparkSession) extends (LogicalPlan => Unit) {

  override def apply(plan: LogicalPlan): Unit = plan.foreach {
    case c: AlterTableAddPartitionCommand =>
      fail(c.tableName, "ALTER TABLE ADD PARTITION")
    case c: AlterTableDropPartitionCommand =>
      fail(c.tableName, "ALTER TABLE DROP PARTITION")
    case c: AlterTableRenamePartitionCommand =>
      fail(c.tableName, "ALTER TABLE RENAME PARTITION")
    case c: RepairTableCommand =>
      fail(c.tableName, c.cmd)
    case c: AlterTableSerDePropertiesCommand =>
      fail(c.tableName, "ALTER TABLE SET SERDEPROPERTIES")
    case c: AnalyzePartitionCommand =>
      fail(c.tableIdent, "ANALYZE TABLE PARTITION")
    case c: LoadDataCommand =>
      fail(c.table, "LOAD DATA")
    case c: InsertIntoDataSourceDirCommand
        if Set("delta", "tahoe").contains(c.provider.toLowerCase(Locale.ROOT)) =>
      throw DeltaErrors.operationNotSupportedException("INSERT OVERWRITE DIRECTORY")
    case _ =>
  }

  /** Fails `operation` when `table` is a table of the format. */
  private def fail(table: TableIdentifier, operation: String): Unit = {
    if (DeltaTableUtils.isDeltaTable(spark, table)) {
      throw DeltaErrors.operationNotSupportedException(operation, table.quotedString)
    }
  }
}

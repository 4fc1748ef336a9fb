package com.nortevik.sql.transaction.tahoe.commands

import java.util.UUID

import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaErrors, DeltaLog, DeltaOperations,
  OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{Action, Metadata}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DatasetEdge, Row, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StructType

/**
 * Creates a Delta table at the location of `table` (the catalog's default location for a managed
 * table), writing the rows of `query` when given and otherwise committing the table's schema and
 * partitioning as its first version, then registers the table in the session catalog unless it
 * is addressed by path. The table's properties, whose values the format's table properties must
 * allow, become the configuration of its metadata, over the session's defaults for new tables.
 * `operation` Create fails when the table exists, unless `mode` is Ignore, which then does
 * nothing; Replace and CreateOrReplace replace the table's contents. A [[CloneTableCommand]] as
 * `query` makes the table a clone of its source.
 */
case class CreateDeltaTableCommand(
    table: CatalogTable,
    existingTableOpt: Option[CatalogTable],
    mode: SaveMode,
    query: Option[LogicalPlan],
    operation: TableCreationModes.CreationMode = TableCreationModes.Create,
    tableByPath: Boolean = false,
    override val output: Seq[Attribute] = Nil)
  extends LeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    DeltaConfigs.validateConfigurations(table.properties)
    val catalog = sparkSession.sessionState.catalog
    val isManaged = table.tableType == CatalogTableType.MANAGED
    val tableWithLocation = if (table.storage.locationUri.isEmpty) {
      table.copy(storage = table.storage.copy(
        locationUri = Some(catalog.defaultTablePath(table.identifier))))
    } else {
      table
    }
    val deltaLog = DeltaLog.forTable(sparkSession, new Path(tableWithLocation.location))
    val txn = deltaLog.startTransaction()
    val tableExists = existingTableOpt.isDefined || txn.readVersion >= 0

    if (tableExists && operation == TableCreationModes.Create) {
      if (mode == SaveMode.Ignore) {
        return Nil
      }
      if (tableByPath) {
        throw DeltaErrors.pathAlreadyExistsException(deltaLog.dataPath.toString)
      }
      throw new TableAlreadyExistsException(
        table.identifier.database.getOrElse(catalog.getCurrentDatabase), table.identifier.table)
    }

    val schema = query match {
      case Some(clone: CloneTableCommand) =>
        // The clone commits the source's files and metadata as the table's next version itself.
        clone.run(sparkSession)
        clone.sourceTable.metadata.schema
      case _ => writeTable(sparkSession, txn, isManaged)
    }

    if (!tableByPath) {
      val tableToRegister = tableWithLocation.copy(schema = schema, provider = Some("delta"))
      if (existingTableOpt.isDefined) {
        catalog.alterTable(tableToRegister)
      } else {
        catalog.createTable(tableToRegister, ignoreIfExists = false, validateLocation = false)
      }
    }
    Nil
  }

  /**
   * Commits the table's first or next version: the rows of `query` when given, in an optimized
   * write when the table or the session asks for one, else the table's schema and partitioning
   * alone. Returns the schema of the table.
   */
  private def writeTable(
      sparkSession: SparkSession,
      txn: OptimisticTransaction,
      isManaged: Boolean): StructType = {
    val data = query.map(DatasetEdge.ofRows(sparkSession, _))
    val schema = data.map(_.schema).getOrElse(table.schema)
    val metadata = Metadata(
      id = if (txn.readVersion >= 0) txn.metadata.id else UUID.randomUUID().toString,
      description = table.comment.orNull,
      schemaString = schema.json,
      partitionColumns = table.partitionColumnNames,
      configuration = DeltaConfigs.withSessionDefaults(sparkSession.sessionState.conf,
        table.properties))

    val addFiles = data.toSeq.flatMap { rows =>
      val qe = txn.optimizedWriteData(rows, metadata).queryExecution
      txn.writeFiles(qe, schema.fieldNames.toSeq, metadata, qe.executedPlan)
    }
    val removeFiles = if (txn.readVersion >= 0) {
      txn.snapshot.allFiles.collect().map(_.removeWithTimestamp()).toSeq
    } else {
      Nil
    }
    val op = if (operation == TableCreationModes.Create) {
      DeltaOperations.CreateTable(metadata, isManaged, asSelect = query.isDefined)
    } else {
      DeltaOperations.ReplaceTable(metadata, isManaged,
        orCreate = operation == TableCreationModes.CreateOrReplace, asSelect = query.isDefined)
    }
    val actions: Seq[Action] = metadata +: (removeFiles ++ addFiles)
    txn.commit(actions, op)
    schema
  }
}

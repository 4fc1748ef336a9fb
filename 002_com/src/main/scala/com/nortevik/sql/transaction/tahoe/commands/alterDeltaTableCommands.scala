package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{
  DeltaConfigs,
  DeltaErrors,
  DeltaLog,
  DeltaOperations,
  OptimisticTransaction
}
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.constraints.Constraints
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Column, Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.connector.catalog.TableChange.{After, ColumnPosition, First}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.functions.{coalesce, lit}
import org.apache.spark.sql.types.{StructField, StructType}

/**
 * An ALTER TABLE command on a table of the format: it commits the table's new metadata as the
 * next version of the log, and keeps the table's catalog entry, when it has one, in step with it.
 */
trait AlterDeltaTableCommand extends LeafRunnableCommand {

  def table: DeltaTableV2

  /** A transaction on the table, which must exist. */
  protected def startTransaction(): OptimisticTransaction = {
    val txn = table.deltaLog.startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(table.name())
    }
    txn
  }

  /**
   * Commits `newMetadata` through `txn` as `op`, then writes its schema and properties to the
   * catalog entry of the table and refreshes the table, so later reads see the new schema.
   */
  protected def commitMetadata(
      sparkSession: SparkSession,
      txn: OptimisticTransaction,
      newMetadata: Metadata,
      op: DeltaOperations.Operation): Unit = {
    txn.commit(Seq(newMetadata), op)
    table.catalogTable.foreach { ct =>
      val catalog = sparkSession.sessionState.catalog
      val current = catalog.getTableMetadata(ct.identifier)
      catalog.alterTable(
        current.copy(schema = newMetadata.schema, properties = newMetadata.configuration))
      sparkSession.catalog.refreshTable(ct.identifier.quotedString)
    }
  }

  /** Whether two column names are the same under the session's case sensitivity. */
  protected def sameName(sparkSession: SparkSession, a: String, b: String): Boolean =
    sparkSession.sessionState.conf.resolver(a, b)

  /**
   * `schema` with the struct at `path` (the names of the enclosing struct columns; empty for the
   * top level) replaced by `f` of it. A missing or non-struct column on the path fails.
   */
  protected def transformStructAt(
      sparkSession: SparkSession,
      schema: StructType,
      path: Seq[String])(f: StructType => StructType): StructType = path match {
    case Seq() => f(schema)
    case head +: rest =>
      val index = schema.fields.indexWhere(field => sameName(sparkSession, field.name, head))
      if (index < 0) throw DeltaErrors.columnNotFoundException(head, table.name())
      schema.fields(index).dataType match {
        case struct: StructType =>
          StructType(schema.fields.updated(index, schema.fields(index).copy(
            dataType = transformStructAt(sparkSession, struct, rest)(f))))
        case _ => throw DeltaErrors.columnNotFoundException(path.mkString("."), table.name())
      }
  }
}

/**
 * ALTER TABLE .. SET TBLPROPERTIES: adds `configuration` to the table's properties. A value that
 * a table property of the format does not allow fails.
 */
case class AlterTableSetPropertiesDeltaCommand(
    table: DeltaTableV2,
    configuration: Map[String, String]) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    DeltaConfigs.validateConfigurations(configuration)
    val txn = startTransaction()
    val metadata = txn.metadata
    val newMetadata = metadata.copy(configuration = metadata.configuration ++ configuration)
    commitMetadata(sparkSession, txn, newMetadata,
      DeltaOperations.SetTableProperties(configuration))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. UNSET TBLPROPERTIES [IF EXISTS]: removes `propKeys` from the table's properties.
 * Without IF EXISTS a key that the table does not have fails.
 */
case class AlterTableUnsetPropertiesDeltaCommand(
    table: DeltaTableV2,
    propKeys: Seq[String],
    ifExists: Boolean) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    if (!ifExists) {
      propKeys.find(!metadata.configuration.contains(_)).foreach { key =>
        throw DeltaErrors.unsetNonExistentPropertyException(key, table.name())
      }
    }
    val newMetadata = metadata.copy(configuration = metadata.configuration -- propKeys)
    commitMetadata(sparkSession, txn, newMetadata,
      DeltaOperations.UnsetTableProperties(propKeys, ifExists))
    Seq.empty
  }
}

/** ALTER TABLE .. ADD COLUMNS: appends `colsToAdd` to the table's schema. */
case class AlterTableAddColumnsDeltaCommand(
    table: DeltaTableV2,
    colsToAdd: Seq[StructField]) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    val names = metadata.schema.fieldNames.toSeq
    colsToAdd.foldLeft(names) { (seen, col) =>
      if (seen.exists(sameName(sparkSession, _, col.name))) {
        throw DeltaErrors.columnAlreadyExistsException(col.name, table.name())
      }
      if (!col.nullable && !txn.snapshot.allFiles.isEmpty) {
        throw DeltaErrors.alterColumnException(col.name,
          "a NOT NULL column cannot be added to a table that has data")
      }
      seen :+ col.name
    }
    val newSchema = StructType(metadata.schema.fields ++ colsToAdd)
    commitMetadata(sparkSession, txn, metadata.copy(schemaString = newSchema.json),
      DeltaOperations.AddColumns(colsToAdd))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. DROP COLUMNS: removes the columns `columnsToDrop`, each the path of names of a
 * column (nested in struct columns when longer than one). A missing column, a partition column
 * or all the columns of the table cannot be dropped.
 */
case class AlterTableDropColumnsDeltaCommand(
    table: DeltaTableV2,
    columnsToDrop: Seq[Seq[String]]) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    val newSchema = columnsToDrop.foldLeft(metadata.schema) { (schema, column) =>
      if (column.length == 1) {
        metadata.partitionColumns.find(sameName(sparkSession, _, column.head)).foreach { p =>
          throw DeltaErrors.dropPartitionColumnException(p)
        }
      }
      transformStructAt(sparkSession, schema, column.init) { struct =>
        val kept = struct.fields.filterNot(f => sameName(sparkSession, f.name, column.last))
        if (kept.length == struct.fields.length) {
          throw DeltaErrors.columnNotFoundException(column.mkString("."), table.name())
        }
        StructType(kept)
      }
    }
    if (newSchema.isEmpty) {
      throw DeltaErrors.dropAllColumnsException(table.name())
    }
    commitMetadata(sparkSession, txn, metadata.copy(schemaString = newSchema.json),
      DeltaOperations.DropColumns(columnsToDrop))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. CHANGE/ALTER COLUMN: replaces the column `columnName` of the struct at
 * `columnPath` by `newColumn`, moved to `colPosition` when given. The data files are not
 * rewritten, so the column keeps its name and type; its comment and metadata change, and a
 * NOT NULL column may become nullable.
 */
case class AlterTableChangeColumnDeltaCommand(
    table: DeltaTableV2,
    columnPath: Seq[String],
    columnName: String,
    newColumn: StructField,
    colPosition: Option[ColumnPosition]) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    val fullName = (columnPath :+ columnName).mkString(".")
    val newSchema = transformStructAt(sparkSession, metadata.schema, columnPath) { struct =>
      val index = struct.fields.indexWhere(f => sameName(sparkSession, f.name, columnName))
      if (index < 0) throw DeltaErrors.columnNotFoundException(fullName, table.name())
      val oldColumn = struct.fields(index)
      if (!sameName(sparkSession, oldColumn.name, newColumn.name)) {
        throw DeltaErrors.alterColumnException(fullName, s"it cannot be renamed to " +
          s"'${newColumn.name}'")
      }
      if (oldColumn.dataType != newColumn.dataType) {
        throw DeltaErrors.alterColumnException(fullName, s"its type ${oldColumn.dataType.sql} " +
          s"cannot change to ${newColumn.dataType.sql}")
      }
      if (oldColumn.nullable && !newColumn.nullable) {
        throw DeltaErrors.alterColumnException(fullName, "a nullable column cannot become NOT NULL")
      }
      val changed = newColumn.copy(name = oldColumn.name)
      val others = struct.fields.patch(index, Nil, 1)
      val fields = colPosition match {
        case None => struct.fields.updated(index, changed)
        case Some(_: First) => changed +: others
        case Some(after: After) =>
          val afterIndex = others.indexWhere(f => sameName(sparkSession, f.name, after.column()))
          if (afterIndex < 0) {
            throw DeltaErrors.columnNotFoundException(after.column(), table.name())
          }
          others.patch(afterIndex + 1, Seq(changed), 0)
        case Some(other) =>
          throw DeltaErrors.alterColumnException(fullName, s"unknown position $other")
      }
      StructType(fields)
    }
    commitMetadata(sparkSession, txn, metadata.copy(schemaString = newSchema.json),
      DeltaOperations.ChangeColumn(columnPath, columnName, newColumn, colPosition.map(_.toString)))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. REPLACE COLUMNS: makes `columns` the table's schema. The partition columns must
 * stay, and a column that stays keeps its type, since the data files are not rewritten.
 */
case class AlterTableReplaceColumnsDeltaCommand(
    table: DeltaTableV2,
    columns: Seq[StructField]) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    metadata.partitionColumns.foreach { p =>
      if (!columns.exists(c => sameName(sparkSession, c.name, p))) {
        throw DeltaErrors.partitionColumnMissingException(p)
      }
    }
    columns.foreach { c =>
      metadata.schema.find(f => sameName(sparkSession, f.name, c.name)).foreach { old =>
        if (old.dataType != c.dataType) {
          throw DeltaErrors.alterColumnException(c.name, s"its type ${old.dataType.sql} " +
            s"cannot change to ${c.dataType.sql}")
        }
        if (old.nullable && !c.nullable) {
          throw DeltaErrors.alterColumnException(c.name, "a nullable column cannot become NOT NULL")
        }
      }
      if (!c.nullable && !metadata.schema.exists(f => sameName(sparkSession, f.name, c.name)) &&
          !txn.snapshot.allFiles.isEmpty) {
        throw DeltaErrors.alterColumnException(c.name,
          "a NOT NULL column cannot be added to a table that has data")
      }
    }
    val newSchema = StructType(columns)
    commitMetadata(sparkSession, txn, metadata.copy(schemaString = newSchema.json),
      DeltaOperations.ReplaceColumns(columns))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. SET LOCATION: points the table's catalog entry at `location`, which must hold a
 * table of the format. The log is not changed: the table is the one at the new location.
 */
case class AlterTableSetLocationDeltaCommand(
    table: DeltaTableV2,
    location: String) extends LogicalPlan with AlterDeltaTableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val ct = table.catalogTable.getOrElse(
      throw DeltaErrors.setLocationNotInCatalogException(table.name()))
    val newLog = DeltaLog.forTable(sparkSession, new Path(location))
    val snapshot = newLog.update()
    if (!newLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(location)
    }
    val catalog = sparkSession.sessionState.catalog
    val current = catalog.getTableMetadata(ct.identifier)
    catalog.alterTable(current.copy(
      storage = current.storage.copy(locationUri = Some(newLog.dataPath.toUri)),
      schema = snapshot.schema))
    sparkSession.catalog.refreshTable(ct.identifier.quotedString)
    Seq.empty
  }
}

/**
 * ALTER TABLE .. ADD CONSTRAINT name CHECK (exprText): keeps the CHECK constraint in the table's
 * properties as `delta.constraints.<name>`. The rows already in the table must satisfy it (a NULL
 * result satisfies it), and the name must be free.
 */
case class AlterTableAddConstraintDeltaCommand(
    table: DeltaTableV2,
    name: String,
    exprText: String) extends LogicalPlan with AlterDeltaTableCommand
  with AlterTableConstraintDeltaCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    getConstraintWithName(table, name, metadata, sparkSession).foreach { oldExpr =>
      throw DeltaErrors.constraintAlreadyExists(name, oldExpr)
    }
    val expr = sparkSession.sessionState.sqlParser.parseExpression(exprText)
    val numViolations = table.deltaLog
      .createDataFrame(txn.snapshot, txn.snapshot.allFiles.collect().toSeq)
      .filter(!coalesce(new Column(expr), lit(true)))
      .count()
    if (numViolations > 0) {
      throw DeltaErrors.constraintViolatedException(name, exprText, numViolations)
    }
    val key = Constraints.checkConstraintPropertyName(name)
    commitMetadata(sparkSession, txn,
      metadata.copy(configuration = metadata.configuration + (key -> exprText)),
      DeltaOperations.AddConstraint(name, exprText))
    Seq.empty
  }
}

/**
 * ALTER TABLE .. DROP CONSTRAINT [IF EXISTS] name: removes the CHECK constraint `name` from the
 * table's properties. Without IF EXISTS a constraint the table does not have fails.
 */
case class AlterTableDropConstraintDeltaCommand(
    table: DeltaTableV2,
    name: String,
    ifExists: Boolean) extends LogicalPlan with AlterDeltaTableCommand
  with AlterTableConstraintDeltaCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startTransaction()
    val metadata = txn.metadata
    val key = Constraints.checkConstraintPropertyName(name)
    metadata.configuration.get(key) match {
      case Some(expr) =>
        commitMetadata(sparkSession, txn,
          metadata.copy(configuration = metadata.configuration - key),
          DeltaOperations.DropConstraint(name, Some(expr)))
      case None if !ifExists =>
        throw DeltaErrors.nonexistentConstraintException(name, table.name())
      case None =>
    }
    Seq.empty
  }
}

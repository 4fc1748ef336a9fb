package com.nortevik.sql.transaction.tahoe

import java.sql.Timestamp
import java.util.Locale

import com.nortevik.sql.StreamingTable
import com.nortevik.sql.catalyst.plans.logical.{CheckTableConstraint, NamedTableConstraint}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.{AlterTableAddConstraintDeltaCommand,
  AlterTableDropConstraintDeltaCommand, AlterTableSetPropertiesDeltaCommand,
  AlterTableUnsetPropertiesDeltaCommand, CloneDeltaSource, CloneTableCommand, CloneTableStatement,
  CreateDeltaTableCommand, DescribeDeltaHistory, ShowPartitionsDeltaCommand}
import com.nortevik.sql.transaction.tahoe.commands.copy.{CopyIntoCommandEdge, CopyIntoStatementEdge}
import com.nortevik.sql.transaction.tahoe.constraints.Constraints
import com.nortevik.sql.transaction.tahoe.files.{TahoeLogFileIndex, TahoeLogFileIndexEdge}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{EliminateSubqueryAliases, ResolvedTable,
  UnresolvedRelation, UnresolvedTable}
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType,
  CatalogUtils}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{AddTableConstraint, DropTableConstraint,
  InsertIntoStatement, LogicalPlan, SetTableProperties, SubqueryAlias}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.connector.catalog.CatalogManagerEdge.SESSION_CATALOG_NAME
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.execution.command.{AlterTableSetPropertiesCommand,
  AlterTableUnsetPropertiesCommand, ShowPartitionsCommand}
import org.apache.spark.sql.execution.datasources.{CreateTable, HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructTypeEdge.StructTypeObjectEdgeOps

/**
 * The table format's analysis. An INSERT INTO or INSERT OVERWRITE of a table of the format, named
 * in the catalog or as delta.`<path>`, writes the table's [[DeltaTableV2]] relation: Spark makes
 * it an AppendData or an OverwriteByExpression on the table, whose rows the table commits through
 * its log. A read of the table at a version or a timestamp, asked for by the options of the read
 * or by the table's time-travel spec, reads the snapshot of that version; any other read of its
 * [[DeltaTableV2]] (a table of a catalog other than the session catalog) reads its files; a read
 * of a [[StreamingTable]] is its plan over its backing table. A COPY
 * INTO statement becomes the COPY INTO command of its target table, reading its source in its
 * file format. A CLONE statement becomes the creation of its target table by a clone of its
 * source. A CREATE TABLE of the format with a query, or with the schema of a new table (which
 * records its partition columns), and an ALTER TABLE that sets or unsets the properties of a
 * table of the format (by name, or a SET by delta.`<path>`), commit the table's properties to
 * its log, as do an ALTER TABLE ADD CONSTRAINT .. CHECK and the DROP CONSTRAINT of a CHECK
 * constraint the table has. SHOW PARTITIONS of a table of the format lists the partitions of its
 * files.
 */
class DeltaAnalysis(session: SparkSession) extends Rule[LogicalPlan] with DeltaLogging {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsDown {
    case i @ InsertIntoStatement(table @ DeltaFullTable(index), _, _, _, _, _) =>
      val catalogTable = table.asInstanceOf[LogicalRelation].catalogTable
      i.copy(table = DataSourceV2Relation.create(DeltaTableV2(session, index.path, catalogTable,
        catalogTable.map(_.identifier.quotedString)),
        catalogTable.map(_ => session.sessionState.catalogManager.catalog(SESSION_CATALOG_NAME)),
        catalogTable.map(t => Identifier.of(t.identifier.database.toArray, t.identifier.table))))

    case i @ InsertIntoStatement(UnresolvedRelation(Seq(format, path), _, _), _, _, _, _, _)
        if isTableFormat(format) && new Path(path).isAbsolute =>
      i.copy(table = DataSourceV2Relation.create(
        DeltaTableV2(session, new Path(path)), None, None))

    case SetTableProperties(UnresolvedTable(Seq(format, path), _, _), properties)
        if isTableFormat(format) && new Path(path).isAbsolute =>
      AlterTableSetPropertiesDeltaCommand(DeltaTableV2(session, new Path(path)), properties)

    case c @ CopyIntoStatementEdge(SubqueryAlias(_, table @ DeltaFullTable(index)), _, _, _, _) =>
      val catalogTable = table.asInstanceOf[LogicalRelation].catalogTable
      copyInto(c, DeltaTableV2(session, index.path, catalogTable,
        catalogTable.map(_.identifier.quotedString)))

    case c: CloneTableStatement if c.source.resolved =>
      cloneInto(c)

    case CreateTable(table, mode, query) if DeltaTableUtils.isDeltaTable(table) &&
        (mode == SaveMode.ErrorIfExists || mode == SaveMode.Ignore) &&
        query.forall(_.resolved) && (query.isDefined || createsSchema(table)) =>
      val byPath = table.identifier.database.exists(isTableFormat) &&
        new Path(table.identifier.table).isAbsolute
      val located = if (!byPath) table else table.copy(tableType = CatalogTableType.EXTERNAL,
        storage = table.storage.copy(locationUri = Some(new Path(table.identifier.table).toUri)))
      CreateDeltaTableCommand(located, if (byPath) None else existingTable(table.identifier), mode,
        query, tableByPath = byPath)

    case AlterTableSetPropertiesCommand(name, properties, false)
        if DeltaTableUtils.isDeltaTable(session, name) =>
      AlterTableSetPropertiesDeltaCommand(catalogDeltaTable(name), properties)

    case AlterTableUnsetPropertiesCommand(name, keys, ifExists, false)
        if DeltaTableUtils.isDeltaTable(session, name) =>
      AlterTableUnsetPropertiesDeltaCommand(catalogDeltaTable(name), keys, ifExists)

    case AddTableConstraint(CatalogDeltaTable(table), CheckTableConstraint(name, expression)) =>
      AlterTableAddConstraintDeltaCommand(table, name, expression)

    case DropTableConstraint(CatalogDeltaTable(table), NamedTableConstraint(name), ifExists)
        if table.deltaLog.update().metadata.configuration
          .contains(Constraints.checkConstraintPropertyName(name)) =>
      AlterTableDropConstraintDeltaCommand(table, name, ifExists)

    case ShowPartitionsCommand(name, _, None) if session.sessionState.catalog
        .getTableMetadata(name).provider.exists(isTableFormat) =>
      ShowPartitionsDeltaCommand(DeltaTableIdentifier(table = Some(name)))

    case LogicalRelation(HadoopFsRelation(index: TahoeLogFileIndex, _, _, _, _, options), output,
        catalogTable, false) if DeltaTimeTravelSpec.fromOptions(options).isDefined =>
      readAt(index.deltaLog, DeltaTimeTravelSpec.fromOptions(options).get, output, catalogTable)

    case DataSourceV2Relation(table: DeltaTableV2, output, _, _, _)
        if table.timeTravelOpt.isDefined =>
      readAt(table.deltaLog, table.timeTravelOpt.get, output, table.catalogTable)

    case relation @ DataSourceV2Relation(_: DeltaTableV2, _, _, _, _) =>
      DeltaFullTable.withV1Relations(relation)

    case DataSourceV2Relation(table: StreamingTable, output, _, _, options) =>
      table.toLogicalPlan(options, output)()
  }

  /**
   * Whether `table` gives the schema of a new table: it has columns and its location holds no
   * table yet (the catalog entry of a table already there is made by the data source).
   */
  private def createsSchema(table: CatalogTable): Boolean = table.schema.nonEmpty &&
    !table.storage.locationUri.exists(l => DeltaTableUtils.isDeltaTable(session, new Path(l)))

  /** The catalog entry of the table `name`, if it exists. */
  private def existingTable(name: TableIdentifier): Option[CatalogTable] = {
    val catalog = session.sessionState.catalog
    if (catalog.tableExists(name)) Some(catalog.getTableMetadata(name)) else None
  }

  /** The table of the format that the catalog entry `name` holds. */
  private def catalogDeltaTable(name: TableIdentifier): DeltaTableV2 = {
    val table = session.sessionState.catalog.getTableMetadata(name)
    DeltaTableV2(session, new Path(table.location), Some(table),
      Some(table.identifier.quotedString))
  }

  /** The table of the format that a table resolved in the catalog is. */
  private object CatalogDeltaTable {
    def unapply(plan: LogicalPlan): Option[DeltaTableV2] = plan match {
      case t: ResolvedTable =>
        val name = t.identifier.asTableIdentifier.copy(catalog = Some(t.catalog.name))
        if (DeltaTableUtils.isDeltaTable(session, name)) Some(catalogDeltaTable(name)) else None
      case _ => None
    }
  }

  /** The COPY INTO command of `statement`, which loads its source's files into `table`. */
  private def copyInto(statement: CopyIntoStatementEdge, table: DeltaTableV2): LogicalPlan = {
    val sourceData = session.read.format(statement.fileFormat).options(statement.formatOptions)
      .load(statement.source).queryExecution.analyzed
    CopyIntoCommandEdge(DataSourceV2Relation.create(table, None, None), statement.source,
      sourceData, statement.formatOptions)
  }

  /**
   * The creation of the target of `statement` as a clone of its source, a table of the format: a
   * target named delta.`<path>` is the table in that directory; a named one is created in the
   * catalog, at the statement's location, else at the existing table's or the default one. The
   * clone copies the source's latest version, or the version that a time travel read of it names.
   */
  private def cloneInto(statement: CloneTableStatement): LogicalPlan = {
    val source = EliminateSubqueryAliases(DeltaFullTable.withV1Relations(statement.source)) match {
      case relation @ DeltaFullTable(index) =>
        val catalogTable = relation.asInstanceOf[LogicalRelation].catalogTable
        val snapshot = index match {
          case pinned: TahoeLogFileIndexEdge if pinned.isTimeTravelQuery => pinned.getSnapshot
          case _ => index.deltaLog.update()
        }
        CloneDeltaSource(snapshot, catalogTable,
          catalogTable.map(_.identifier.quotedString).getOrElse(index.path.toString))
      case other =>
        throw DeltaErrors.notADeltaTableException(other.simpleString(maxFields = 1))
    }
    val catalog = session.sessionState.catalog
    val target = statement.target
    val byPath = target.database.exists(isTableFormat) && new Path(target.table).isAbsolute
    val existing = if (byPath) None else existingTable(target)
    val location = statement.location.map(CatalogUtils.stringToURI)
      .orElse(existing.map(_.location))
      .getOrElse(if (byPath) new Path(target.table).toUri else catalog.defaultTablePath(target))
    val tableType = if (statement.location.isDefined || byPath) {
      CatalogTableType.EXTERNAL
    } else {
      existing.map(_.tableType).getOrElse(CatalogTableType.MANAGED)
    }
    val table = CatalogTable(
      identifier = target,
      tableType = tableType,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(location)),
      schema = source.metadata.schema,
      provider = Some("delta"),
      partitionColumnNames = source.metadata.partitionColumns,
      properties = source.metadata.configuration ++ statement.tablePropertyOverrides)
    val mode = if (statement.ifNotExists) SaveMode.Ignore else statement.operation.mode
    CreateDeltaTableCommand(table, existing, mode,
      Some(CloneTableCommand(source, target, statement.tablePropertyOverrides, new Path(location),
        statement.isShallow)),
      statement.operation, tableByPath = byPath)
  }

  /** delta.`<path>` and tahoe.`<path>` name the table in the directory `path`. */
  private def isTableFormat(format: String): Boolean =
    Set("delta", "tahoe").contains(format.toLowerCase(Locale.ROOT))

  /**
   * The relation of the snapshot of `deltaLog` that `spec` asks for. It keeps the attributes
   * `output` when the snapshot has their schema.
   */
  private def readAt(
      deltaLog: DeltaLog,
      spec: DeltaTimeTravelSpec,
      output: Seq[AttributeReference],
      catalogTable: Option[CatalogTable]): LogicalRelation = {
    val snapshot = deltaLog.getSnapshotAt(version(deltaLog, spec))
    val relation = deltaLog.createRelation(snapshotToUse = Some(snapshot))
    if (relation.schema == StructType.fromAttributes(output)) {
      LogicalRelation(relation, output, catalogTable, isStreaming = false)
    } else {
      LogicalRelation(relation).copy(catalogTable = catalogTable)
    }
  }

  /**
   * The version `spec` names, or the last version committed at or before its timestamp, the time
   * its commit file was written.
   */
  private def version(deltaLog: DeltaLog, spec: DeltaTimeTravelSpec): Long =
    spec.version.getOrElse {
      val timestamp = Timestamp.valueOf(spec.timestamp.get)
      DescribeDeltaHistory(Some(deltaLog.dataPath.toString), None).history(session)
        .find(!_.getTimestamp(1).after(timestamp))
        .map(_.getLong(0))
        .getOrElse(throw DeltaErrors.timestampBeforeFirstCommitException(spec.timestamp.get))
    }
}

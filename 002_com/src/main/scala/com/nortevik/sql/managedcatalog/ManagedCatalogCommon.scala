/*
 * Bridges Spark's catalog operations to a remote managed catalog reached through a
 * ManagedCatalogClient. The abstract class turns each catalog, schema, table, function,
 * permission, share, recipient, location, credential, provider, tag and volume call into one or
 * more client requests. The companion object converts between the service's model types and
 * Spark's catalog types. Reads go client, then a companion converter, then the subclass's
 * preprocessCatalogTable hook; writes flatten a CatalogTable into column infos and string
 * properties, with statistics and bucketing kept under reserved property prefixes. Most table and
 * function methods call Option.get on the catalog and schema parts, and several read flags from
 * the active SparkSession, so they need qualified names and an active session.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import scala.collection.mutable

import com.fasterxml.jackson.core.JsonParseException
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}
import org.apache.spark.sql.catalyst.catalog.{CatalogDatabaseEdge => CatalogDatabase}
import org.apache.spark.sql.catalyst.catalog.{CatalogTableEdge => CatalogTable}
import org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.TableIdentifierEdge._
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.{SecurableIdentifier, TableSecurableIdentifier}
import com.nortevik.sql.catalyst.catalog.{ExternalUserDefinedFunction, PythonUserDefinedFunction, SQLFunction, UserDefinedFunction, UserDefinedFunctionErrors, LanguagePython, LanguageSQL}
import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.dependency.DependencyList
import com.nortevik.sql.managedcatalog.volumes.{ReadVolumeOperation, VolumeInfo, VolumeOperation}
import com.nortevik.service.FileInfo
import com.nortevik.sql.transaction.tahoe.SnapshotHint
import com.nortevik.sql.util.{ColumnMask => CatalystColumnMask, ColumnMasks => CatalystColumnMasks, JsonUtils}
import com.nortevik.unity.{SAMRegistry, Read, Write, TableSAM, EncryptionDetails}

/**
 * The common part of ManagedCatalog implementations, backed by a [[ManagedCatalogClient]].
 */
abstract class ManagedCatalogCommon(client: ManagedCatalogClient)
  extends ManagedCatalog with org.apache.spark.internal.Logging {

  /**
   * Chooses how tableExists probes a table. The flag is read from the thread's active session, and
   * getActiveSession.get throws NoSuchElementException when no session is active.
   */
  private def isTableExistsEndpointEnabled(): Boolean = {
    SparkSession.getActiveSession.get.conf.get(DatabricksSQLConf.UNITY_CATALOG_TABLE_EXISTS_ENDPOINT)
  }

  // Table - Delete operation.
  private[managedcatalog] def dropTable(tableMetadata: CatalogTable): Unit = {
    // Only the public dropTable overload calls this, after fetching the table, so the identifier
    // comes from the service's reply and carries catalog and schema. The delete itself is by name
    // only.
    val ident = tableMetadata.identifier
    client.deleteTable(ident.catalog.get, ident.schema.get, ident.table)
  }

  /**
   * Existence is tested by fetching the catalog. Only NoSuchCatalogException maps to false; any
   * other client failure reaches the caller.
   */
  override def catalogExists(ct: String): Boolean = {
    try {
      client.getCatalog(ct)
      true
    } catch {
      case _: NoSuchCatalogException => false
    }
  }

  /**
   * The pattern is passed to the client unchanged, and each returned CatalogInfo goes through the
   * same converter as getCatalogMetadata.
   */
  override def listCatalogs(pattern: String): Seq[CatalogMetadata] = {
    client.listCatalogs(pattern).map(ManagedCatalogCommon.catalogInfoToCatalogMetadata)
  }

  override def createCatalog(
      catalog: CatalogMetadata,
      providerName: Option[String],
      shareName: Option[String],
      ignoreIfExists: Boolean): Unit = {
    // Only the name, provider, share, storage root and description are sent. The description is
    // always wrapped in Some, so the service receives one even when it is the empty default.
    try {
      client.createCatalog(
        catalog.name,
        providerName,
        shareName,
        catalog.storageRoot,
        Some(catalog.description))
    } catch {
      // With ignoreIfExists the duplicate is logged and swallowed. Without it, the
      // CatalogAlreadyExistsException reaches the caller unchanged.
      case _: CatalogAlreadyExistsException if ignoreIfExists =>
        logWarning(s"Catalog ${catalog.name} already exist")
    }
  }

  override def getCatalogMetadata(catalogName: String): CatalogMetadata = {
    // Unlike catalogExists, a missing catalog is not caught here; the client's not-found exception
    // propagates.
    ManagedCatalogCommon.catalogInfoToCatalogMetadata(client.getCatalog(catalogName))
  }

  override def dropCatalog(
      catalogName: String,
      ignoreIfNotExists: Boolean,
      cascade: Boolean): Unit = {
    // The cascade flag is forwarded as is. Only a not-found error can be ignored, so failures
    // caused by non-empty catalogs still propagate.
    try {
      client.deleteCatalog(catalogName, cascade)
    } catch {
      case _: NoSuchCatalogException if ignoreIfNotExists =>
        logWarning(s"Catalog $catalogName does not exist")
    }
  }

  override def updateCatalog(
      catalogName: String,
      change: CatalogChange): CatalogMetadata = {
    // Each change kind fills exactly one optional argument of updateCatalog and leaves the others
    // None. A CatalogChange of any other kind is not matched and raises a MatchError.
    change match {
      // The new comment goes in the third argument slot; the first slot is always None here.
      case UpdateComment(newComment) =>
        ManagedCatalogCommon.catalogInfoToCatalogMetadata(
            client.updateCatalog(
              catalogName, None, Some(newComment), None))
      // The predictive-optimization flag goes in the last slot, with the comment slot None.
      case UpdatePredictiveOptimization(flag) =>
        ManagedCatalogCommon.catalogInfoToCatalogMetadata(
            client.updateCatalog(
              catalogName, None, None, Some(flag)))
    }
  }

  // Schema - Create operation.
  override def createSchema(scDefinition: CatalogDatabase, ignoreIfExists: Boolean): Unit = {
    // The client needs the parent catalog, so an unqualified definition fails before any request.
    // Option(description) turns a null description into None.
    require(scDefinition.catalogName.isDefined, "catalog namespace must be specified")
    try {
      client.createSchema(
        scDefinition.name,
        scDefinition.catalogName.get,
        scDefinition.rootUri,
        Option(scDefinition.description),
        scDefinition.properties)
    } catch {
      // Only the already-exists case can be ignored; other errors, such as a missing catalog,
      // propagate.
      case _: DatabaseAlreadyExistsException if ignoreIfExists =>
        logWarning(s"Database ${scDefinition.name} already exist in ${scDefinition.catalogName}")
    }
  }

  // Schema - Delete operation.
  override def dropSchema(
      catalogName: String, schemaName: String, ignoreIfNotExists: Boolean, cascade: Boolean):
  // Deletion goes straight to the client with no prior lookup. The cascade flag decides on the
  // service side whether contents may go too.
  Unit = {
    try {
      client.deleteSchema(catalogName, schemaName, cascade)
    } catch {
      case _: NoSuchDatabaseException if ignoreIfNotExists =>
        // Only NoSuchDatabaseException is covered by ignoreIfNotExists; a missing catalog still
        // raises.
        logWarning(s"Database $schemaName not found in $catalogName")
    }
  }

  // Schema - Update operation.
  override def alterSchema(scDefinition: CatalogDatabase): Unit = {
    // The parent catalog is required for the same reason as in createSchema.
    require(scDefinition.catalogName.isDefined, "catalog namespace must be specified")
    // The description and the properties are always sent, wrapped in Some, together with the
    // auto-maintenance setting. The third client argument is left None.
    client.updateSchema(scDefinition.name, scDefinition.catalogName.get, None,
      Some(scDefinition.description), Some(scDefinition.properties),
      scDefinition.enableAutoMaintenance)
  }

  // Schema - Getting metadata.
  override def getSchemaMetadata(catalogName: String, schemaName: String): CatalogDatabase = {
    // The converter copies the owner into the properties under the key "owner" and uses an empty
    // URI when the service reports no location.
    ManagedCatalogCommon.schemaInfoToCatalogSchema(client.getSchema(catalogName, schemaName))
  }

  // Schema - Existence
  override def schemaExists(catalogName: String, schemaName: String): Boolean = {
    // Existence is tested by a full fetch through getSchemaMetadata. Only NoSuchDatabaseException
    // maps to false; any catalog-level error propagates.
    try {
      getSchemaMetadata(catalogName, schemaName)
      true
    } catch {
      case _: NoSuchDatabaseException => false
    }
  }

  // Schema - Listing
  override def listSchemas(catalogName: String, pattern: String): Seq[CatalogDatabase] = {
    // Each SchemaInfo is converted the same way as in getSchemaMetadata, so listed schemas also
    // carry "owner" in their properties.
    client.listSchemas(catalogName, pattern)
      .map(ManagedCatalogCommon.schemaInfoToCatalogSchema)
  }

  // Table - Existence
  override def tableExists(tableIdent: TableIdentifier): Boolean = {
    // With the endpoint flag on, one existence call answers. Otherwise the full table is fetched
    // and any of the three not-found exceptions counts as absent. Both branches need catalog and
    // schema on the identifier.
    if (isTableExistsEndpointEnabled) {
      client.tableExists(tableIdent.catalog.get, tableIdent.schema.get, tableIdent.table)
    } else {
      try {
        // This branch fetches the whole TableInfo just to learn whether it exists; the result is
        // thrown away.
        getTable(tableIdent.catalog.get, tableIdent.database.get, tableIdent.table)
        true
      } catch {
        case _: NoSuchCatalogException |
             _: NoSuchDatabaseException |
             _: NoSuchTableException => false
      }
    }
  }

  // Table - Default path, taken from a newly created staging table.
  override def defaultTablePath(tableIdent: TableIdentifier): URI = {
    // Each call creates a new staging table on the service, which reserves a storage path for the
    // identifier. The path that is returned comes from that staging table.
    val stagingTable = client.createStagingTable(
      tableIdent.catalog.get, tableIdent.database.get, tableIdent.table)

    // The staging path is also wrapped as a Hadoop Path, which is the key under which SAMRegistry
    // stores the access entry.
    val path = new Path(stagingTable.stagingPath)
    // The TableSAM carries the staging table id, the access point and the encryption details from
    // the service reply; its second field is None.
    val sam = TableSAM(
      stagingTable.stagingTableId, None, stagingTable.stagingAccessPoint,
      stagingTable.encryptionDetails)
    // The same TableSAM is registered for both Read and Write on the staging path, so later reads
    // and writes there find the same entry.
    SAMRegistry.registerSAM(Read, path, sam)
    SAMRegistry.registerSAM(Write, path, sam)

    stagingTable.stagingPath
  }

  /**
   * Hook that subclasses implement. It is applied to every CatalogTable built by
   * getTableRawMetadata, getTablesByName and listTables, after conversion from TableInfo.
   */
  protected def preprocessCatalogTable(table: CatalogTable): CatalogTable

  protected def getTable(
      catalogName: String,
      schemaName: String,
      tableName: String,
      getTableOptions: Option[GetTableOptions] = None): TableInfo = {

    // With options the client overload that takes GetTableOptions is used; with None the plain
    // overload is called. Both throw not-found exceptions that callers such as tableExists catch.
    getTableOptions match {
      case Some(options) =>
        client.getTable(catalogName, schemaName, tableName, options)
      case _ =>
        client.getTable(catalogName, schemaName, tableName)
    }
  }

  // Table, View Or Temp View - Getting metadata.
  override def getTableRawMetadata(
      tableIdent: TableIdentifier,
      getTableOptions: Option[GetTableOptions] = None): CatalogTable = {
    // The time is taken before the remote call. tableInfoToCatalogTable stores it as the
    // snapshot-hint update time, so the hint is never later than the moment the metadata was read.
    val requestInitiationTimeMs = System.currentTimeMillis
    val tableInfo = getTable(
      tableIdent.catalog.get, tableIdent.database.get, tableIdent.table, getTableOptions)

    // The subclass hook runs last, on the fully converted table.
    preprocessCatalogTable{
      ManagedCatalogCommon.tableInfoToCatalogTable(tableInfo, requestInitiationTimeMs)
    }
  }

  // Table, View Or Temp View - Getting metadata in batch.
  override def getTablesByName(tableIdents: Seq[TableIdentifier]): Seq[CatalogTable] = {
    // Tables that cannot be found are skipped.
    val requestInitiationTimeMs = System.currentTimeMillis
    // One request is made per identifier, in order, and all share one timestamp taken before the
    // first. Missing tables are dropped, so positions need not line up with the input: three
    // identifiers where the second is missing give two tables.
    tableIdents
      .flatMap { identifier =>
        try {
          // The identifiers must be qualified; an unqualified one throws NoSuchElementException,
          // which the not-found clause does not catch.
          Some(getTable(identifier.catalog.get, identifier.database.get, identifier.table))
        } catch {
          case _: NoSuchCatalogException |
               _: NoSuchDatabaseException |
               _: NoSuchTableException => None
        }
      }
      .map(ManagedCatalogCommon.tableInfoToCatalogTable(_, requestInitiationTimeMs))
      .map(preprocessCatalogTable)
  }

  // Table, View Or Temp View - Deleting.
  override def dropTable(name: TableIdentifier, ignoreIfNotExists: Boolean, purge: Boolean): Unit = {
    // The table is fetched first, so a missing table surfaces as a not-found exception before any
    // delete is sent.
    try {
      // A missing table, schema or catalog raised by this lookup or by the delete is swallowed
      // only when ignoreIfNotExists is set.
      val tableMeta = getTableRawMetadata(name)
      dropTable(tableMeta)
    } catch {
      case _: NoSuchTableException | _: NoSuchDatabaseException |
          _: NoSuchCatalogException if ignoreIfNotExists =>
        // The warning names the identifier as given by the caller.
        logWarning(s"Table $name does not exist")
    }
  }

  /**
   * The schema part of the identifier gives the parent schema; both it and the catalog must be
   * set.
   */
  override def undropTable(tableIdent: TableIdentifier): Unit = {
    client.undropTable(tableIdent.catalog.get, tableIdent.schema.get, tableIdent.table)
  }

  override def undropTableById(tableId: TableId): Unit = {
    // Restores by id rather than name, which tells apart dropped tables that share a name, as
    // listDeletedTables can return.
    client.undropTableById(tableId)
  }

  override def listDeletedTables(
      catalogName: String,
      schemaName: String,
      maxResults: Option[Int]): Seq[TableInfo] = {
    // With maxResults None, no limit is passed and the service's default applies.
    client.listDeletedTables(catalogName, schemaName, maxResults)
  }

  // Table, View Or Temp View - Listing
  override def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String,
      getTableOptionsOpt: Option[GetTableOptions] = None):
    Seq[CatalogTable] = {
    // All listed tables share one timestamp taken before the request, as in getTablesByName.
    val requestInitiationTimeMs = System.currentTimeMillis
    // The options overload is used only when options are given, mirroring getTable.
    val ucTableInfos = getTableOptionsOpt match {
      case Some(getTableOptions) =>
        client.listTables(catalogName, schemaName, tableNameRegex, getTableOptions)
      case None =>
        client.listTables(catalogName, schemaName, tableNameRegex)
    }
    // Every listed TableInfo passes through the same converter and subclass hook as a single
    // fetch.
    ucTableInfos
      .map(ManagedCatalogCommon.tableInfoToCatalogTable(_, requestInitiationTimeMs))
      .map(preprocessCatalogTable)
  }

  /** Lists all summaries of tables in a catalog. */
  override def listTableSummaries(
      catalogName: String,
      schemaNamePattern: Option[String],
      tableNamePattern: Option[String]): Seq[CatalogTableSummary] = {
    // Summaries are not passed through preprocessCatalogTable; only name and table type are
    // converted.
    client.listTableSummaries(catalogName, schemaNamePattern, tableNamePattern)
      .map(ManagedCatalogCommon.tableSummaryToCatalogTableSummary)
  }

  /**
   * Additional validation on [[CatalogTable]] that is common across catalog implementations.
   */
  protected def validateTableDefinition(table: CatalogTable): Unit = {
    // Validate data source name.
    ManagedCatalogErrors.throwIfDataSourceFormatNameIsNotSupported(table.provider)
  }

  // Table, View Or Temp View - Alter Table.
  override def alterTable(identifier: TableIdentifier, table: CatalogTable, dryRun: Boolean):
    Unit = {
    // The identifier is the table's current name, while table.identifier holds the desired one;
    // both must be qualified for the rename check.
    require(identifier.catalog.isDefined, "catalog must be defined")
    require(identifier.schema.isDefined, "schema must be defined")
    // A difference between the two identifiers means a rename. Each part is sent only when it
    // changed: renaming c.s.t to c.s.u gives (Some(u), None), while moving a streaming table from
    // c.s.t to c.s2.t gives (None, Some(s2)).
    val (newName, newSchemaName) = if (table.identifier != identifier) {
      // Materialized views and streaming tables are the only types allowed to change schema in
      // checkNewName.
      val isMvOrSt = Seq(CatalogTableType.MATERIALIZED_VIEW,
        CatalogTableType.STREAMING_TABLE).contains(table.tableType)
      // Runs before any property work, so a cross-catalog rename, or a cross-schema rename of an
      // ordinary table, fails without any request.
      checkNewName(identifier, table.identifier, isMvOrSt)
      // ALTER TABLE RENAME only changes the table and schema name not catalog name.
      val changedName = if (identifier.table != table.identifier.table) {
        // The catalog part is never sent, since checkNewName has already required it to match.
        Some(table.identifier.table)
      } else None
      val changedSchema = if (identifier.schema != table.identifier.schema) {
        // For an ordinary table checkNewName has already ensured the schema is unchanged, so this
        // is Some only for a materialized view or streaming table.
        table.identifier.schema
      } else None
      (changedName, changedSchema)
    } else (None, None)

    // Stats are saved into properties that begin with "spark.sql.statistics".
    var properties = ManagedCatalogCommon.dropInternalProperties(table.properties)
    // Internal and statistics keys were stripped first, so stats are re-added only from
    // table.stats. A table whose stats were cleared loses every statistics key rather than keeping
    // stale ones.
    if (table.stats.isDefined) {
      // Each stats entry becomes a string property; see statsToProperties for the key layout.
      properties = properties ++ ManagedCatalogCommon.statsToProperties(table.stats.get)
    }

    // Bucketing is stored as JSON under BUCKET_SPEC because the service model has no field for it.
    // Because the old key was stripped above, an absent bucketSpec also removes any stored one.
    if (table.bucketSpec.isDefined) {
      properties = properties ++ ManagedCatalogCommon.bucketSpecToProperties(table.bucketSpec.get)
    }

    // Table and storage properties are merged into one map here; tableInfoToCatalogTable splits
    // them back with UnityCatalogTableOptions.decode.
    val encodeWithSerdeProp = UnityCatalogTableOptions.encode(properties, table.storage.properties)
    // The location is sent as given; None is forwarded as None.
    val location = table.storage.locationUri
    // The provider name is checked before any request, so an unsupported format fails without a
    // remote call.
    validateTableDefinition(table)

    // Throws for a table type outside the six known ones before anything is sent.
    val tableTypeChange = ManagedCatalogCommon.catalogTableTypeToTableType(table.tableType)

    // Table constraints are only sent for managed and external tables.
    val tableConstraintChanges =
    // Only managed and external tables carry constraints; for views, materialized views and
    // streaming tables None is sent.
    tableTypeChange match {
      case Managed | External => Option(table.tableConstraints)
      case _ => None
    }

    // Sync row filter information when row and column access control is enabled.
    val rowFilter = if (SparkSession.getActiveSession.get.conf.get(
      DatabricksSQLConf.ROW_COLUMN_ACCESS_ENABLED)) {
      // With the flag on, a filter is always sent. When the table has no row filter, fromCatalyst
      // yields one whose function name parts are all empty and whose column list comes from a
      // default RowFilter.
      Some(ManagedCatalogCommon.fromCatalyst(table.rowFilter))
    } else None
    // A dry run calls a separate client method. It takes the same payload except the new schema
    // name and the auto-maintenance flag, which its signature does not include.
    if (dryRun) {
      client.updateTableDryRun(identifier.table, identifier.catalog.get, identifier.schema.get,
        newName,
        Option(ManagedCatalogCommon.catalogTableTypeToTableType(table.tableType)),
        table.provider.map(DataSourceFormat.fromName),
        Option(ManagedCatalogCommon.structFieldsToColumnInfos(
          table.schema.fields,
          table.partitionColumnNames,
          table.columnMasks)),
        location,
        table.viewText,
        table.viewDependencies,
        None,
        table.comment,
        Option(encodeWithSerdeProp),
        tableConstraintChanges,
        rowFilter)
    } else {
      // The column list marks partition columns by position and attaches column masks, matching
      // case-insensitively unless analysis is case-sensitive.
      client.updateTable(identifier.table, identifier.catalog.get, identifier.schema.get, newName,
        newSchemaName,
        Option(ManagedCatalogCommon.catalogTableTypeToTableType(table.tableType)),
        table.provider.map(DataSourceFormat.fromName),
        Option(ManagedCatalogCommon.structFieldsToColumnInfos(
          table.schema.fields,
          table.partitionColumnNames,
          table.columnMasks)),
        location,
        table.viewText,
        table.viewDependencies,
        None,
        table.comment,
        Option(encodeWithSerdeProp),
        tableConstraintChanges,
        rowFilter,
        table.enableAutoMaintenance)
    }
  }

  // Table - Alter data schema.
  override def alterTableDataSchema(identifier: TableIdentifier, newDataSchema: StructType):
    Unit = {
    // Both parts are needed for the client call and for getTableRawMetadata below.
    require(identifier.catalog.isDefined, "catalog must be defined")
    require(identifier.schema.isDefined, "schema must be defined")
    // The current table is fetched to learn its partition columns and masks, which the new data
    // schema does not carry.
    val oldTable = getTableRawMetadata(identifier)
    // Partition columns are appended after the data columns because newDataSchema holds data
    // columns only. With data (a, b) and partition (p), the columns sent are a, b, p, and p gets
    // partitionIdx 0.
    val columnInfos = ManagedCatalogCommon.structFieldsToColumnInfos(
      newDataSchema.fields ++ oldTable.partitionSchema,
      oldTable.partitionColumnNames, oldTable.columnMasks)
    // Only the column list is supplied; every other optional argument is None.
    client.updateTable(identifier.table, identifier.catalog.get, identifier.schema.get, None, None,
      None, None,
      Option(columnInfos),
      None, None, None, None, None, None, None, None, None)
  }

  // Table - Alter statistics.
  override def alterTableStats(
      identifier: TableIdentifier, newStats: Option[CatalogStatistics]): Unit = {
    // Qualified names are required because the raw table is fetched by parts below.
    require(identifier.catalog.isDefined, "catalog must be defined")
    require(identifier.schema.isDefined, "schema must be defined")
    // Raw service properties are read here rather than a converted CatalogTable, whose conversion
    // would decode storage options and strip the statistics keys. Only the old statistics keys are
    // removed.
    var properties = getTable(identifier.catalog.get, identifier.schema.get, identifier.table)
      .properties.filterNot(_._1.startsWith(ManagedCatalogCommon.STATISTICS_PREFIX))

    // With newStats None nothing is added back, so the update clears all statistics.
    if (newStats.isDefined) {
      properties = properties ++ ManagedCatalogCommon.statsToProperties(newStats.get)
    }
    // Only the properties argument is set; all other optional arguments are None.
    client.updateTable(identifier.table, identifier.catalog.get, identifier.schema.get, None, None,
      None, None,
      None,
      None, None, None, None, None, Option(properties), None, None, None)
  }

  // Table - Add constraints.
  override def addTableConstraint(identifier: TableIdentifier, constraint: TableConstraint): Unit = {
    // Both parts are needed to address the table on the service.
    require(identifier.catalog.isDefined, "catalog must be defined")
    require(identifier.schema.isDefined, "schema must be defined")
    // The constraint object is passed as is; duplicates and conflicts are left to the service.
    client.createTableConstraint(identifier.table, identifier.catalog.get, identifier.schema.get,
      constraint)
  }

  // Table - Drop constraints.
  override def dropTableConstraint(identifier: TableIdentifier, name: String,
                                   ignoreIfNotExists: Boolean, cascade: Boolean): Unit = {
    // Both parts are needed to address the table on the service.
    require(identifier.catalog.isDefined, "catalog must be defined")
    require(identifier.schema.isDefined, "schema must be defined")
    // The cascade flag is forwarded, so dependent constraints are handled on the service side.
    try {
      client.deleteTableConstraint(identifier.table, identifier.catalog.get, identifier.schema.get,
        name, cascade)
    } catch {
      // Only a missing constraint can be ignored; a missing table still raises.
      case _: NoSuchConstraintException if ignoreIfNotExists =>
        logWarning(s"Constraint with name $name does not exist")
    }
  }

  /**
   * Calls Option.get on oldName's parts, so the caller must already have checked them; alterTable
   * and renameTable both do.
   */
  private def checkNewName(oldName: TableIdentifier, newName: TableIdentifier,
                           isMvOrSt: Boolean = false): Unit = {
    // The new name must also be fully qualified, even though only the table part is ever sent on a
    // plain rename.
    require(newName.catalog.isDefined, "catalog must be defined in newName")
    require(newName.schema.isDefined, "schema must be defined in newName")
    // A cross-catalog move is always rejected, whatever the table type.
    if (oldName.catalog.get != newName.catalog.get) {
      throw ManagedCatalogErrors.cannotRenameRelationAcrossCatalog("table")
    }
    // Schema can be modified in the MV/ST case
    if (!isMvOrSt && (oldName.schema.get != newName.schema.get)) {
      // Raised for a schema change of any type other than materialized view or streaming table.
      throw ManagedCatalogErrors.cannotRenameRelationAcrossSchema("table")
    }
  }

  // Table, View Or Temp View - Rename.
  override def renameTable(oldName: TableIdentifier, newName: TableIdentifier): Unit = {
    // Checked before checkNewName, which relies on these parts.
    require(oldName.catalog.isDefined, "catalog must be defined in oldName")
    require(oldName.schema.isDefined, "schema must be defined in oldName")
    // Called with the default isMvOrSt = false, so renameTable never moves a table between
    // schemas, even for a materialized view.
    checkNewName(oldName, newName)

    // Only the new table name is sent and the schema argument is None, so the table stays in its
    // current schema.
    client.updateTable(oldName.table, oldName.catalog.get, oldName.schema.get, Option(newName.table),
      None, None, None, None, None, None, None, None, None, None, None, None, None)
  }

  /**
   * Shared guard for the function methods, which all call Option.get on catalog and schema.
   */
  private def requireQualifiedFuncIdent(functionIdent: FunctionIdentifier): Unit = {
    require(
      functionIdent.catalog.isDefined,
      "catalog must be defined in function identifier")
    require(
      functionIdent.schema.isDefined,
      "schema must be defined in function identifier")
  }

  // Functions (SQL functions and external UDFs) - Creation
  override def createUserDefinedFunction(
      function: UserDefinedFunction, ignoreIfExists: Boolean): Unit = {
    // Checked before dispatch, so an unqualified name fails whatever the function kind.
    requireQualifiedFuncIdent(function.name)
    // SQL functions and external functions go to separate builders; any other kind raises an
    // unsupported-function error naming its class.
    function match {
      case f: SQLFunction => createSQLFunction(f, ignoreIfExists)
      case f: ExternalUserDefinedFunction => createExternalUserDefinedFunction(f, ignoreIfExists)
      case _ => throw UserDefinedFunctionErrors.unsupportedUserDefinedFunction(
        function.getClass.getSimpleName)
    }
  }

  private def createSQLFunction(function: SQLFunction, ignoreIfExists: Boolean): Unit = {
    // Both flags are sent to the service as plain booleans and need a value; the dependencies
    // below are also read with .get and must be present.
    require(function.deterministic.isDefined, "function determinism must be defined")
    require(function.containsSQL.isDefined, "function SQL data access must be defined")
    // `exprText` and `queryText` are mutually exclusive.
    val routineDefinition =
      // A scalar function defined by a query is stored wrapped in parentheses, so "SELECT max(x)
      // FROM t" becomes "(SELECT max(x) FROM t)". On reading back, functionInfoToSQLFunction puts
      // a scalar routine into exprText, so that function returns as the expression "(SELECT max(x)
      // FROM t)".
      if (!function.isTableFunc && function.queryText.isDefined) {
        "(" + function.queryText.get + ")"
      } else {
        // Table functions, and scalar functions written as expressions, use exprText first and
        // queryText otherwise. The .get throws when neither is set.
        function.exprText.orElse(function.queryText).get
      }
    try {
      // The function is addressed by name, schema and catalog, and its dependency set goes with
      // the definition.
      client.createFunction(
        function.name.funcName,
        function.name.catalog.get,
        function.name.database.get,
        function.inputParam,
        function.returnType,
        routineDefinition,
        function.dependencies.get.deps,
        function.language,
        function.deterministic.get,
        function.containsSQL.get,
        function.properties,
        function.comment)
    } catch {
      // Only a duplicate can be ignored; any other client error propagates.
      case _: FunctionAlreadyExistsException if ignoreIfExists =>
        logWarning(s"Function ${function.name} already exists")
    }
  }

  /**
   * Unlike createSQLFunction, this path does not check the function identifier itself;
   * createUserDefinedFunction has done that before dispatching here.
   */
  private def createExternalUserDefinedFunction(
      function: ExternalUserDefinedFunction,
      ignoreIfExists: Boolean): Unit = {
    try {
      // The return type is wrapped in Left, marking a scalar result. On reading back,
      // functionInfoToPythonUserDefinedFunction takes it with left.get.
      client.createFunction(
        function.name.funcName,
        function.name.catalog.get,
        function.name.database.get,
        function.inputParam,
        Left(function.returnType),
        function.codeLiteral,  // routine_definition is code literal for external functions.
        Set.empty, // No dependencies for external functions.
        function.language,
        function.deterministic.getOrElse(false), // Non-deterministic unless specified.
        false,  // External functions do not contain SQL.
        function.properties,
        function.comment)
    } catch {
      // Same handling as for SQL functions: the duplicate is logged only with ignoreIfExists.
      case _: FunctionAlreadyExistsException if ignoreIfExists =>
        logWarning(s"Function ${function.name} already exists")
    }
  }

  // Functions - Existence
  override def functionExists(functionIdent: FunctionIdentifier): Boolean = {
    // The identifier is checked before the lookup, so an unqualified name raises instead of
    // returning false.
    requireQualifiedFuncIdent(functionIdent)
    try {
      // The fetched FunctionInfo is discarded; only whether the fetch throws matters.
      getFunction(functionIdent)
      true
    } catch {
      // Missing catalog, schema or function all map to false; other client errors propagate.
      case _: NoSuchCatalogException | _: NoSuchDatabaseException | _: NoSuchFunctionException =>
        false
    }
  }

  private def getFunction(functionIdent: FunctionIdentifier): FunctionInfo = {
    // Checked again here because getUserDefinedFunction and getUserDefinedFunctionWithoutCheck
    // call this directly.
    requireQualifiedFuncIdent(functionIdent)
    // Uses the identifier's database part as the schema.
    client.getFunction(
      functionIdent.catalog.get,
      functionIdent.database.get,
      functionIdent.funcName)
  }

  // Functions (SQL functions and external UDFs) - Getting Metadata
  override def getUserDefinedFunction(functionIdent: FunctionIdentifier): UserDefinedFunction = {
    // The language of the stored function decides whether a SQLFunction or a
    // PythonUserDefinedFunction is returned.
    val functionInfo = getFunction(functionIdent)
    ManagedCatalogCommon.functionInfoToUserDefinedFunction(functionInfo)
  }

  override def getUserDefinedFunctionWithoutCheck(functionIdent: FunctionIdentifier):
    UserDefinedFunction = {
    // Resolves through the same getFunction lookup and conversion as getUserDefinedFunction.
    val functionInfo = getFunction(functionIdent)
    ManagedCatalogCommon.functionInfoToUserDefinedFunction(functionInfo)
  }

  // Functions - Deletion
  override def dropFunction(functionIdent: FunctionIdentifier, ignoreIfNotExists: Boolean): Unit = {
    // The identifier is checked before the delete, so an unqualified name fails even with
    // ignoreIfNotExists.
    requireQualifiedFuncIdent(functionIdent)
    try {
      client.deleteFunction(
        functionIdent.catalog.get, functionIdent.database.get, functionIdent.funcName)
    } catch {
      // Only a missing function can be ignored; a missing catalog or schema still raises.
      case _: NoSuchFunctionException if ignoreIfNotExists =>
        logWarning(s"Function $functionIdent does not exist")
    }
  }

  // Functions - Listing
  override def listFunctions(catalogName: String, schemaName: String, functionNameRegex: String):
    Seq[FunctionInfo] = {
    // Returns the service's FunctionInfo records unconverted, unlike getUserDefinedFunction.
    client.listFunctions(catalogName, schemaName, functionNameRegex)
  }

  override def getMetastoreSummary(): MetastoreSummaryInfo = {
    // Passed through unchanged.
    client.getMetastoreSummary()
  }

  override def updateMetastore(
      newMetastoreName: Option[String] = None): Unit = {
    // With the default None, no new metastore name is given.
    client.updateMetastore(newMetastoreName)
  }

  def getCurrentUserGroups(
      enforceAccountLevel: Option[Boolean]): Set[String] = {
    // The optional flag is forwarded; None leaves the choice to the client.
    client.getCurrentUserGroups(enforceAccountLevel)
  }

  def getPermissions(
      principal: Option[String],
      securable: Securable): PrivilegesList = {
    // The client takes the securable first and the principal second, the reverse of this method's
    // order.
    client.getPermissions(securable, principal)
  }

  def getEffectivePermissions(
      principal: Option[String],
      securable: Securable): EffectivePermissionsList = {
    // Same argument swap as getPermissions.
    client.getEffectivePermissions(securable, principal)
  }

  def addPermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit = {
    // A grant is a diff with the privileges to add and an empty set to remove, for a single
    // principal.
    val privilegeChange = PrivilegesChange(principal, privileges, Set.empty)
    // The diff holds one change; several principals would need several calls.
    val privilegesDiff = PrivilegesDiff(Seq(privilegeChange))
    client.updatePermissions(securable, privilegesDiff)
  }

  def revokePermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit = {
    // The mirror of addPermissions: nothing to add, and the given privileges to remove.
    val privilegeChange = PrivilegesChange(
      principal,
      Set.empty,
      privileges)
    val privilegesDiff = PrivilegesDiff(Seq(privilegeChange))
    client.updatePermissions(securable, privilegesDiff)
  }

  def changeSecurableOwner(
      securable: Securable,
      next: String): Unit = {
    // Used directly for any securable, and by changeTableOwner when not in dry-run mode.
    client.changeSecurableOwner(securable, next)
  }

  def changeTableOwner(
      tableSecurable: TableSecurable,
      newOwner: String,
      dryRun: Boolean): Unit = {
    // A dry run uses a dedicated client call; otherwise the table goes through the generic
    // securable owner change.
    if (dryRun) {
      client.changeTableOwnerDryRun(tableSecurable, newOwner)
    } else {
      changeSecurableOwner(tableSecurable, newOwner)
    }
  }

  def createShare(
      name: String,
      comment: Option[String]): ShareInfo = {
    // Returns the ShareInfo the service creates.
    client.createShare(
      name,
      comment)
  }

  def deleteShare(
      name: String): Unit = {
    // No not-found handling here; a missing share raises from the client.
    client.deleteShare(
      name
    )
  }

  def updateShare(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject] = Nil,
      dataObjectsToRemove: Seq[SharedDataObject] = Nil,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None
      ): ShareInfo = {
    // When a rename, comment or owner change is requested, the fuller updateShare2 call carries
    // them together with the object changes. Otherwise only the add and remove lists are sent:
    // adding objects alone uses updateShare, while adding objects with a new comment uses
    // updateShare2.
    if (newName.isDefined || newComment.isDefined || newOwner.isDefined) {
      client.updateShare2(
        name,
        dataObjectsToAdd,
        dataObjectsToRemove,
        newName,
        newComment,
        newOwner
      )
    } else {
      client.updateShare(
        name,
        dataObjectsToAdd,
        dataObjectsToRemove
      )
    }
  }

  def getShare(
      name: String,
      includeSharedData: Boolean = false): ShareInfo = {
    // By default the shared objects are not requested; pass includeSharedData = true to get them.
    client.getShare(
      name,
      includeSharedData
    )
  }

  def listShares(): Seq[ShareInfo] = {
    // Passed through unchanged.
    client.listShares()
  }

  def getSharePermissions(
      share: String): Seq[RecipientPrivileges] = {
    // Returns each recipient's privileges on the named share.
    client.getSharePermissions(share)
  }

  def getRecipientSharePermissions(
      recipient: String): Seq[ShareToPrivileges] = {
    // The inverse view of getSharePermissions: the shares and privileges held by one recipient.
    client.getRecipientSharePermissions(recipient)
  }

  def updateSharePermissions(
      share: String,
      changes: Seq[SharePermissionChange]
      ): Seq[RecipientPrivileges] = {
    // Returns the share's recipient privileges as reported after the changes.
    client.updateSharePermissions(share, changes)
  }

  def createRecipient(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String] = None,
      globalMetastoreId: Option[String] = None,
      properties: Option[Map[String, String]] = None): RecipientInfo = {
    // All optional fields default to None and are forwarded as given.
    client.createRecipient(
      name,
      authenticationType,
      comment,
      globalMetastoreId,
      properties
    )
  }

  def deleteRecipient(
      name: String): Unit = {
    // No not-found handling; a missing recipient raises from the client.
    client.deleteRecipient(
      name
    )
  }

  def updateRecipient(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None,
      newProperties: Option[Map[String, String]] = None): RecipientInfo = {
    // Each optional field left None is passed as None to the client.
    client.updateRecipient(
      name,
      newName,
      newComment,
      newOwner,
      newProperties
    )
  }

  def getRecipient(
      name: String): RecipientInfo = {
    // Returns the recipient as reported by the service.
    client.getRecipient(
      name)
  }

  def listRecipients(): Seq[RecipientInfo] = {
    // Passed through unchanged.
    client.listRecipients()
  }

  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean): Unit = {
    // This overload sends no access point or encryption details.
    try {
      client.createExternalLocation(locationName, url, credentialName, comment)
    } catch {
      // Only a duplicate can be ignored, and only with ifNotExists.
      case _: ExternalLocationAlreadyExistsException if ifNotExists =>
        logWarning(s"External location $locationName already exists")
    }
  }

  /**
   * Adds an access point and encryption details to the request; otherwise it behaves like the
   * shorter overload.
   */
  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean,
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): Unit = {
    // The same duplicate handling as the shorter overload.
    try {
      client.createExternalLocation(
        locationName, url, credentialName, comment, accessPoint, encryptionDetails)
    } catch {
      case _: ExternalLocationAlreadyExistsException if ifNotExists =>
        logWarning(s"External location $locationName already exists")
    }
  }

  /**
   * The force flag is forwarded; only a missing location can be ignored, and only with ifExists.
   */
  def dropExternalLocation(locationName: String, ifExists: Boolean, force: Boolean): Unit = {
    try {
      client.dropExternalLocation(locationName, force)
    } catch {
      case _: NoSuchExternalLocationException if ifExists =>
        logWarning(s"External location $locationName does not exist")
    }
  }

  /**
   * All changes are optional, and force defaults to false.
   */
  def updateExternalLocation(
      locationName: String,
      newLocationName: Option[String] = None,
      newUrl: Option[URI] = None,
      newCredentialName: Option[String] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None,
      force: Boolean = false): Unit = {
    // The update is sent as one request with all the optional changes.
    client.updateExternalLocation(
      locationName, newLocationName, newUrl, newCredentialName, newOwner, newComment, force)
  }

  def getExternalLocation(locationName: String): ExternalLocationInfo = {
    // Raises from the client when the location is missing.
    client.getExternalLocation(locationName)
  }

  def listExternalLocations(pattern: Option[String]): Seq[ExternalLocationInfo] = {
    // With pattern None, no pattern is passed on.
    client.listExternalLocations(pattern)
  }

  def listObjectsInExternalLocation(
      url: URI,
      credentialName: Option[String] = None,
      maxResults: Option[Int] = None): Seq[FileInfo] = {
      // The credential name and result limit are optional and forwarded as given.
      client.listObjectsInExternalLocation(url, credentialName, maxResults)
  }

  def generateTemporaryPathCredentials(
      uri: URI, operation: PathOperation,
      credsId: Option[UUID]): TempSessionCredentials = {
    // Delegates with dryRun None, so the read-only check below also applies to this overload.
    generateTemporaryPathCredentials(uri, operation, credsId, None)
  }

  def generateTemporaryPathCredentials(
      uri: URI, operation: PathOperation,
      credsId: Option[UUID],
      dryRun: Option[Boolean]): TempSessionCredentials = {
    // Read only mode is checked on path operations, not on temporary table credentials.
    val isReadOnlySession = SparkSession.getActiveSession.get.conf.get(
      DatabricksSQLConf.SQL_MODE_READ_ONLY)
    // In a read-only session any operation other than ReadPathOperation raises a security error
    // before credentials are requested, so a write request in such a session never reaches the
    // client.
    if (isReadOnlySession && operation != ReadPathOperation) {
      ManagedCatalogErrors.throwSecurityExceptionReadOnlyMode(operation)
    }
    // The optional credentials id and dry-run flag are forwarded as given.
    client.generateTemporaryPathCredentials(uri, operation, credsId, dryRun)
  }

  def generateTemporaryTableCredentials(
      tableId: TableId, operation: TableOperation): TempSessionCredentials = {
    // Forwards the request as is, without looking at the session flags.
    client.generateTemporaryTableCredentials(tableId, operation)
  }

  def getStorageCredential(credentialName: String): StorageCredentialInfo = {
    // Raises from the client when the credential is missing.
    client.getStorageCredential(credentialName)
  }

  def updateStorageCredential(
      credentialName: String,
      newCredentialName: Option[String] = None,
      newCredential: Option[Credential] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None): Unit = {
    // Only the fields given as Some are meant to change; all are forwarded in one request.
    client.updateStorageCredential(
      credentialName, newCredentialName, newCredential, newOwner,  newComment)
  }

  def listStorageCredentials(pattern: Option[String]): Seq[StorageCredentialInfo] = {
    // With pattern None, no pattern is passed on.
    client.listStorageCredentials(pattern)
  }

  def dropStorageCredential(credentialName: String, ifExists: Boolean, force: Boolean) : Unit = {
    try {
      // The force flag is forwarded; only a missing credential can be ignored, and only with
      // ifExists.
      client.dropStorageCredential(credentialName, force)
    } catch {
      case _: NoSuchStorageCredentialException if ifExists =>
        logWarning(s"Storage credential $credentialName does not exist")
    }
  }

  def createProvider(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String] = None): ProviderInfo = {
    // The comment is optional and forwarded as given.
    client.createProvider(name, authenticationType, comment)
  }

  def deleteProvider(name: String): Unit = {
    // No not-found handling here.
    client.deleteProvider(name)
  }

  def updateProvider(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None): ProviderInfo = {
    // Returns the provider as reported after the update.
    client.updateProvider(name, newName, newComment, newOwner)
  }

  def getProvider(providerName: String): ProviderInfo = {
    // Raises from the client when the provider is missing.
    client.getProvider(providerName)
  }

  def listProviders(): Seq[ProviderInfo] = {
    // Passed through unchanged.
    client.listProviders()
  }

  def listProviderShares(providerName: String): Seq[ProviderShare] = {
    // Lists the shares offered by the named provider.
    client.listProviderShares(providerName)
  }

  /**
   * Retrieves the rows of an Information Schema table from the client.
   *
   * @param name - the name of the Information Schema table
   * @param filters - the spark filters passed to the client
   * @param requiredColumns - the column names that are required by the query
   * @return an iterator of InformationSchemaRowSet objects.
   */
  override def getInformationSchema(
      name: String,
      filters: Seq[Filter],
      requiredColumns: Seq[String]): Iterator[InformationSchemaRowSet] = {
    // The filters and the required columns are forwarded, so the client can narrow the rows it
    // returns.
    client.getInformationSchema(name, filters, requiredColumns)
  }

  override def setSecurableTags(securableIdentifier: SecurableIdentifier, tags: Seq[String]): Unit = {
    // The tags are passed as strings in one request.
    client.setSecurableTags(securableIdentifier, tags)
  }

  override def unsetSecurableTags(securableIdentifier: SecurableIdentifier, tags: Seq[String]): Unit = {
    // The mirror of setSecurableTags.
    client.unsetSecurableTags(securableIdentifier, tags)
  }

  override def setColumnTags(
                              tableIdentifier: TableSecurableIdentifier,
                              columnName: String,
                              tags: Seq[String]
                            ): Unit = {
    // Column tags are addressed by the table identifier plus the column name.
    client.setColumnTags(tableIdentifier, columnName, tags)
  }

  override def unsetColumnTags(
                                tableIdentifier: TableSecurableIdentifier,
                                columnName: String,
                                tags: Seq[String]
                              ): Unit = {
    // The mirror of setColumnTags.
    client.unsetColumnTags(tableIdentifier, columnName, tags)
  }

  override def createVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      locationPath: Option[URI],
      comment: Option[String],
      ifNotExists: Boolean): Unit = {
    // A location of None is forwarded as None.
    try {
      client.createVolume(catalogName, schemaName, volumeName, locationPath, comment)
    } catch {
      case _: VolumeAlreadyExistsException if ifNotExists =>
        // A duplicate is logged at debug level rather than as a warning, unlike most create
        // methods here.
        log.debug("Skip creating the volume since a volume with the same name already exists")
    }
  }

  override def getVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): VolumeInfo = {
    // Raises from the client when the volume is missing.
    client.getVolume(catalogName, schemaName, volumeName)
  }

  override def listVolumes(catalogName: String,
                           schemaName: String,
                           pattern: Option[String]): Seq[VolumeInfo] = {
    // With pattern None, no pattern is passed on.
    client.listVolumes(catalogName, schemaName, pattern)
  }

  override def updateVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      targetCatalogName: Option[String],
      targetSchemaName: Option[String],
      targetVolName: Option[String],
      newLocation: Option[URI],
      newComment: Option[String],
      newOwner: Option[String]): VolumeInfo = {
    // The target catalog, schema and name let one call move or rename the volume; all options are
    // forwarded together.
    client.updateVolume(
      catalogName, schemaName, volumeName, targetCatalogName, targetSchemaName,
      targetVolName, newLocation, newComment, newOwner)
  }

  override def generateTemporaryVolumeCredentials(volumeId: VolumeId,
                                                  operation: VolumeOperation): TempSessionCredentials = {
    // The same read-only rule as for path credentials: only ReadVolumeOperation is allowed in a
    // read-only session.
    val isReadOnlySession = SparkSession.getActiveSession.get.conf.get(
      DatabricksSQLConf.SQL_MODE_READ_ONLY)
    if (isReadOnlySession && operation != ReadVolumeOperation) {
      ManagedCatalogErrors.throwSecurityExceptionReadOnlyMode(operation)
    }

    // Reached only when the session is writable or the operation is a read.
    client.generateTemporaryVolumeCredentials(volumeId, operation)
  }

  override def dropVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      ifExists: Boolean): Unit = {
    try {
      // The volume is deleted by name with no prior lookup.
      client.dropVolume(catalogName, schemaName, volumeName)
    } catch {
      case _: NoSuchVolumeException if ifExists =>
        // A missing volume is logged at debug level only with ifExists.
        log.debug("Skip deleting the volume since the specified volume does not exist")
    }
  }

  def reset(): Unit = {
    // Delegates to the client's own reset.
    client.reset()
  }
}

/**
 * Holds the conversions and property encodings shared by every ManagedCatalogCommon. It mixes in
 * SQLConfHelper so that conf reads the current SQL configuration, which structFieldsToColumnInfos
 * uses for case sensitivity.
 */
object ManagedCatalogCommon extends org.apache.spark.internal.Logging
    with org.apache.spark.sql.catalyst.SQLConfHelper {
  val SPARK_SQL_PREFIX = "spark.sql."
  /**
   * Keys under this prefix are internal. dropInternalProperties strips them before properties
   * reach Spark.
   */
  val INTERNAL_UNITY_CATALOG_PREFIX = SPARK_SQL_PREFIX + "internal.unityCatalog."

  // Prefix and keys for statistics stored in table properties
  val STATISTICS_PREFIX = SPARK_SQL_PREFIX + "statistics."
  /**
   * Always written by statsToProperties, and read back without a fallback by statsFromProperties.
   */
  val STATISTICS_TOTAL_SIZE = STATISTICS_PREFIX + "totalSize"
  /**
   * Written only when a row count is known.
   */
  val STATISTICS_NUM_ROWS = STATISTICS_PREFIX + "numRows"
  /**
   * Each column statistic is stored as this prefix followed by the key produced by
   * CatalogColumnStat.toMap.
   */
  val STATISTICS_COL_STATS_PREFIX = STATISTICS_PREFIX + "colStats."

  // Prefix for data source options stored in table properties.
  val DATA_SOURCE_OPTIONS_PREFIX = SPARK_SQL_PREFIX + "dataSourceOptions."

  // A property to store the bucketing specification.
  val BUCKET_SPEC = INTERNAL_UNITY_CATALOG_PREFIX + "bucketSpec"

  // Implementation of conversions from Managed Catalog API model entities and Spark entities.

  def tableTypeToCatalogTableType(tableType: TableType): CatalogTableType = {
    // The inverse of catalogTableTypeToTableType. Any service type outside the six listed raises
    // an illegal-table-type error.
    tableType match {
      case Managed => CatalogTableType.MANAGED
      case External => CatalogTableType.EXTERNAL
      case ViewTable => CatalogTableType.VIEW
      case MaterializedView => CatalogTableType.MATERIALIZED_VIEW
      case StreamingTable => CatalogTableType.STREAMING_TABLE
      case UnknownTable => CatalogTableType.UNKNOWN_TABLE
      case _ => throw ManagedCatalogErrors.illegalTableType(tableType.toString)
    }
  }

  /**
   * The inverse of tableTypeToCatalogTableType; each of the six types maps back to itself.
   */
  def catalogTableTypeToTableType(catalogTableType: CatalogTableType): TableType = {
    catalogTableType match {
      case CatalogTableType.MANAGED => Managed
      case CatalogTableType.EXTERNAL => External
      case CatalogTableType.VIEW => ViewTable
      case CatalogTableType.MATERIALIZED_VIEW => MaterializedView
      case CatalogTableType.STREAMING_TABLE => StreamingTable
      case CatalogTableType.UNKNOWN_TABLE => UnknownTable
      case _ => throw ManagedCatalogErrors.illegalTableType(catalogTableType.toString)
    }
  }

  /**
   * A missing comment becomes an empty description, and the owner and audit fields are wrapped in
   * Some.
   */
  def catalogInfoToCatalogMetadata(catalogInfo: CatalogInfo): CatalogMetadata = {
    CatalogMetadata(
      catalogInfo.name,
      catalogInfo.comment.getOrElse(""),
      Some(catalogInfo.owner),
      catalogInfo.catalogType,
      Some(catalogInfo.createdAt),
      Some(catalogInfo.createdBy),
      Some(catalogInfo.updatedAt),
      Some(catalogInfo.updatedBy),
      catalogInfo.storageRoot,
      catalogInfo.storageLocation,
      enableAutoMaintenance = catalogInfo.effectiveAutoMaintenanceFlag)
  }

  /**
   * The owner is stored as the property "owner", so it replaces any property the service returns
   * under that key.
   */
  def schemaInfoToCatalogSchema(schemaInfo: SchemaInfo): CatalogDatabase = {
    CatalogDatabase(
      name = schemaInfo.name,
      description = schemaInfo.comment.getOrElse(""),
      // Empty path when the schema has no storage location.
      locationUri = schemaInfo.storageLocation.getOrElse(new URI("")),
      properties = schemaInfo.properties + ("owner" -> schemaInfo.owner),
      catalogName = Option(schemaInfo.catalogName),
      managedLocationUri = schemaInfo.storageRoot,
      enableAutoMaintenance = schemaInfo.effectiveAutoMaintenanceFlag)
  }

  /**
   * Extracts [[FunctionSecurable]] from Spark function name.
   */
  def functionNameToFunctionSecurable(funcName: Seq[String]): FunctionSecurable = {
    // Exactly three parts are needed: Seq("c", "s", "f") gives catalog c, schema s and function f,
    // while a two-part name fails the require.
    require(
      funcName.length == 3,
      "catalog and schema must be defined for the function")
    FunctionSecurable(
      catalog = funcName(0),
      schema = funcName(1),
      function = funcName(2))
  }

  /**
   * The inverse of functionNameToFunctionSecurable, always producing three parts.
   */
  def functionSecurableToFunctionName(function: FunctionSecurable): Seq[String] = {
    Seq(function.catalog, function.schema, function.function)
  }

  def fromCatalyst(rowFilter: Option[com.nortevik.sql.util.RowFilter]): RowFilter = {
    // Picks the function of the filter; the None case builds a securable from three empty strings.
    val function: FunctionSecurable = rowFilter match {
      case None =>
        FunctionSecurable(catalog = "", schema = "", function = "")
      case Some(r) =>
        functionNameToFunctionSecurable(r.functionName)
    }
    // When no filter is given, the input column names come from a default RowFilter.
    RowFilter(
      function = function,
      inputColumnNames = rowFilter.getOrElse(com.nortevik.sql.util.RowFilter()).inputColumnNames
    )
  }

  def toCatalyst(rowFilter: RowFilter): com.nortevik.sql.util.RowFilter = {
    // Produces a three-part function name, as the catalyst side expects.
    com.nortevik.sql.util.RowFilter(
      functionName = functionSecurableToFunctionName(rowFilter.function),
      inputColumnNames = rowFilter.inputColumnNames)
  }

  def tableInfoToCatalogTable(tableInfo: TableInfo, requestInitiationTimeMs: Long): CatalogTable = {
    // The schema follows the service's column order, partition columns included.
    val schema = StructType(tableInfo.columns.map(_.field))

    // The snapshot hint is added only when the service returned delta runtime properties; an empty
    // set stays empty with no hint. A request started at 1000 ms adds the hint key with the value
    // "1000".
    val deltaRuntimeProperties = if (tableInfo.deltaRuntimeProperties.isEmpty) {
      DeltaRuntimeProperties.empty
    } else {
      DeltaRuntimeProperties(tableInfo.deltaRuntimeProperties +
        (SnapshotHint.SNAPSHOT_HINT_UPDATED_AT_KEY -> requestInitiationTimeMs.toString))
    }

    // The table id and generation are kept as ignored properties, apart from the user-visible
    // ones.
    val ignoredProperties = Map(
      CatalogTable.UNITY_CATALOG_RESOURCE_ID -> tableInfo.tableId.toString,
      CatalogTable.UNITY_CATALOG_GENERATION -> tableInfo.generation.toString)

    // The inverse of UnityCatalogTableOptions.encode in alterTable: it splits the stored map into
    // table and storage properties.
    val (tableProperties, storageProperties) = UnityCatalogTableOptions.decode(tableInfo.properties)

    // Internal and statistics keys are stripped. The bucket spec and the stats are rebuilt below
    // from the raw tableInfo.properties instead.
    val tablePropertiesWithoutInternal = ManagedCatalogCommon.dropInternalProperties(tableProperties)

    // Wraps the service's pipeline id, when present.
    val pipelineUUID = tableInfo.pipelineId.map { pipelineId => PipelineUUID(pipelineId.id) }

    // Only masked columns produce a mask; the function securable becomes a three-part name.
    val columnMasksSeq: Seq[CatalystColumnMask] = tableInfo.columns
      .filter(_.mask.isDefined)
      .map(c => CatalystColumnMask(
        columnName = c.field.name,
        functionName = ManagedCatalogCommon.functionSecurableToFunctionName(c.mask.get.function),
        usingColumnNames = c.mask.get.usingColumnNames
      ))

    // No masks gives None rather than an empty collection.
    val columnMasks = if (columnMasksSeq.isEmpty) {
      None
    } else {
      Some(CatalystColumnMasks(columnMasksSeq))
    }

    // Partition columns are ordered by partitionIdx, not by schema position.
    // tracksPartitionsInCatalog is true only for the Delta format.
    CatalogTable(
      identifier = TableIdentifier(
        table = tableInfo.name,
        database = Option(tableInfo.schemaName),
        catalog = Option(tableInfo.catalogName)),
      tableType = tableTypeToCatalogTableType(tableInfo.tableType),
      storage = CatalogStorageFormat(
        locationUri = tableInfo.storageLocation,
        inputFormat = None,
        outputFormat = None,
        serde = None,
        compressed = false,
        properties = storageProperties),
      schema = schema,
      provider = tableInfo.dataSourceFormat.map(_.name),
      partitionColumnNames = tableInfo.columns
        .filter(_.partitionIdx.isDefined)
        .sortBy(_.partitionIdx.get)
        .map(_.field.name),
      bucketSpec = bucketSpecFromProperties(tableInfo.properties),
      owner = tableInfo.owner,
      createTime = tableInfo.createdAt,
      properties = tablePropertiesWithoutInternal,
      stats = statsFromProperties(tableInfo.properties, tableInfo.name, schema),
      viewText = tableInfo.viewDefinition,
      comment = tableInfo.comment,
      tracksPartitionsInCatalog = tableInfo.dataSourceFormat.contains(Delta),
      ignoredProperties = ignoredProperties,
      viewDependencyList = tableInfo.viewDependencies.map(DependencyList.apply),
      tableConstraints = tableInfo.tableConstraints,
      deltaRuntimeProperties = deltaRuntimeProperties,
      pipelineUUID = pipelineUUID,
      rowFilter = tableInfo.rowFilter.map(toCatalyst),
      columnMasks = columnMasks,
      accessPoint = tableInfo.accessPoint,
      enableAutoMaintenance = tableInfo.effectiveAutoMaintenanceFlag,
      encryptionDetails = tableInfo.encryptionDetails)
  }

  /**
   * The full name is split on '.', so it must have exactly three parts: "main.sales.orders" gives
   * table orders in schema sales of catalog main, and a name part containing a dot fails the
   * require.
   */
  def tableSummaryToCatalogTableSummary(tableSummary: TableSummary): CatalogTableSummary = {
    val names = tableSummary.fullName.split('.')
    require(names.length == 3, s"Invalid table full name '${tableSummary.fullName}'.")
    CatalogTableSummary(
      identifier = TableIdentifier(
        table = names(2),
        database = Some(names(1)),
        catalog = Some(names(0))
      ),
      tableType = ManagedCatalogCommon.tableTypeToCatalogTableType(tableSummary.tableType)
    )
  }

  /**
   * The stored language picks the builder: SQL gives a SQLFunction, Python gives a
   * PythonUserDefinedFunction, and anything else raises an unsupported-function error.
   */
  def functionInfoToUserDefinedFunction(functionInfo: FunctionInfo): UserDefinedFunction = {
    functionInfo.language match {
      case LanguageSQL =>
        functionInfoToSQLFunction(functionInfo)
      case LanguagePython =>
        functionInfoToPythonUserDefinedFunction(functionInfo)
      case other =>
        throw UserDefinedFunctionErrors.unsupportedUserDefinedFunction(other)
    }
  }

  private def functionInfoToSQLFunction(functionInfo: FunctionInfo): SQLFunction = {
    // A Right return type marks a table function. Its routine definition goes into queryText; for
    // a scalar function it goes into exprText.
    val isTableFunc = functionInfo.returnType.isRight

    SQLFunction(
      name = FunctionIdentifier(
        funcName = functionInfo.name,
        database = Option(functionInfo.schemaName),
        catalog = Option(functionInfo.catalogName)),
      inputParam = functionInfo.inputParam,
      returnType = functionInfo.returnType,
      // `exprText` and `queryText` are mutually exclusive.
      exprText = if (isTableFunc) None else Some(functionInfo.routineDefinition),
      queryText = if (isTableFunc) Some(functionInfo.routineDefinition) else None,
      dependencies = Some(DependencyList(functionInfo.routineDependencies)),
      comment = functionInfo.comment,
      deterministic = Some(functionInfo.isDeterministic),
      containsSQL = Some(functionInfo.containsSQL),
      isTableFunc = isTableFunc,
      properties = functionInfo.properties,
      extraProperties = Map(SQLFunction.UNITY_CATALOG_RESOURCE_ID ->
        functionInfo.functionId.toString),
      owner = Some(functionInfo.owner),
      createTimeUTC = functionInfo.createdAt)
  }

  /**
   * Called only for the Python language.
   */
  private def functionInfoToPythonUserDefinedFunction(
    functionInfo: FunctionInfo): PythonUserDefinedFunction = {
    // returnType.left.get throws if the service stored a table-shaped (Right) return type.
    PythonUserDefinedFunction(
      name = FunctionIdentifier(
        funcName = functionInfo.name,
        database = Option(functionInfo.schemaName),
        catalog = Option(functionInfo.catalogName)),
      inputParam = functionInfo.inputParam,
      returnType = functionInfo.returnType.left.get,
      codeLiteral = functionInfo.routineDefinition,
      comment = functionInfo.comment,
      deterministic = Some(functionInfo.isDeterministic),
      properties = functionInfo.properties,
      owner = Some(functionInfo.owner),
      createTimeMs = functionInfo.createdAt)
  }

  def structFieldsToColumnInfos(
    fields: Array[StructField],
    partitionColumnNames: Seq[String],
    CatalystColumnMasks: Option[CatalystColumnMasks]): Array[ColumnInfo] = {

    // Maps each masked column name to the service mask. If two masks name the same column, the
    // later one wins, as toMap keeps the last.
    val maskFunctionCaseSensitiveMap: Map[String, ColumnMask] =
      CatalystColumnMasks match {
        case None =>
          Map.empty[String, ColumnMask]
        case Some(columnMasks)  =>
          columnMasks.masks.map { mask =>
            mask.columnName -> ColumnMask(
              function = functionNameToFunctionSecurable(mask.functionName),
              usingColumnNames = mask.usingColumnNames)
          }.toMap
      }

    // Without case-sensitive analysis, lookups ignore case: a mask on "Email" attaches to a field
    // named "email".
    val maskFunctionMap: Map[String, ColumnMask] =
      if (conf.caseSensitiveAnalysis) {
        maskFunctionCaseSensitiveMap
      } else {
        CaseInsensitiveMap(maskFunctionCaseSensitiveMap)
      }

    // partitionIdx is the column's position in partitionColumnNames, or None when absent. With
    // partitions (year, month), month gets Some(1) and id gets None.
    fields.map { field =>
      ColumnInfo(
        field,
        partitionIdx = Some(partitionColumnNames.indexOf(field.name)).filter(_ >= 0),
        mask = maskFunctionMap.get(field.name)
      )
    }
  }

  /**
   * Removes both internal and statistics keys, so stats and the bucket spec reach Spark only
   * through their own fields.
   */
  private def dropInternalProperties(properties: Map[String, String]): Map[String, String] = {
    properties.filterNot { prop =>
      prop._1.startsWith(INTERNAL_UNITY_CATALOG_PREFIX) || prop._1.startsWith(STATISTICS_PREFIX)
    }
  }

  // We store bucketing information in properties as it is part of `CatalogTable` but not
  // `TableInfo`.
  def bucketSpecToProperties(bucketSpec: BucketSpec): Map[String, String] = {
    // The spec is serialized to JSON under a single internal key.
    Map(BUCKET_SPEC -> JsonUtils.toJson[BucketSpec](bucketSpec))
  }

  /**
   * A missing key gives None. Only JsonParseException is caught, in which case a warning is logged
   * and the table is treated as unbucketed; other Jackson errors propagate.
   */
  def bucketSpecFromProperties(properties: Map[String, String]): Option[BucketSpec] = {
    try {
      properties.get(BUCKET_SPEC)
        .map(JsonUtils.fromJson[BucketSpec](_))
    } catch {
      case jp: JsonParseException =>
        logWarning(s"Failed to parse the $BUCKET_SPEC property, treat it as non-bucket table.", jp)
        None
    }
  }

  def statsToProperties(stats: CatalogStatistics): Map[String, String] = {

    // The total size is always written and the row count only when defined; sizeInBytes 1024 with
    // rowCount 10 gives totalSize "1024" and numRows "10".
    val statsProperties = new mutable.HashMap[String, String]()
    statsProperties += STATISTICS_TOTAL_SIZE -> stats.sizeInBytes.toString()
    if (stats.rowCount.isDefined) {
      statsProperties += STATISTICS_NUM_ROWS -> stats.rowCount.get.toString()
    }

    // CatalogColumnStat.toMap already prefixes its keys with the column name; this loop adds the
    // shared column-stats prefix.
    stats.colStats.foreach { case (colName, colStat) =>
      colStat.toMap(colName).foreach { case (k, v) =>
        statsProperties += (STATISTICS_COL_STATS_PREFIX + k) -> v
      }
    }

    statsProperties.toMap
  }

  /**
   * Restores table statistics from the properties prefixed with `spark.sql.statistics.`.
   */
  private def statsFromProperties(
      properties: Map[String, String],
      table: String,
      schema: StructType): Option[CatalogStatistics] = {

    // Without any statistics key, the table has no stats at all.
    val statsProps = properties.filterKeys(_.startsWith(STATISTICS_PREFIX))
    if (statsProps.isEmpty) {
      None
    } else {

      // Collects only the columns whose statistics parse.
      val colStats = new mutable.HashMap[String, CatalogColumnStat]

      // For each column, recover its column stats. Note that this is currently a O(n^2) operation,
      // but given the number of columns it usually not enormous, this is probably OK as a start.
      // If we want to map this a linear operation, we'd need a stronger contract between the
      // naming convention used for serialization.
      val colStatsProps = properties
        .filterKeys(_.startsWith(STATISTICS_COL_STATS_PREFIX))
        .map { case (k, v) => (k.drop(STATISTICS_COL_STATS_PREFIX.length), v) }
        .toMap

      // Each column is found by its version key: dropRight removes the version suffix plus its
      // separator, so the key for column "price" yields "price".
      colStatsProps.keys
        .filter(_.endsWith(CatalogColumnStat.KEY_VERSION))
        .map(_.dropRight(CatalogColumnStat.KEY_VERSION.length + 1))
        .foreach { fieldName =>
          // fromMap returns an Option, so a column whose entries do not parse is left out without
          // failing.
          CatalogColumnStat.fromMap(table, fieldName, colStatsProps)
            .foreach { cs => colStats += (fieldName -> cs) }
        }

      // Expects the total-size key whenever any statistics key exists, which statsToProperties
      // always writes. The row count stays None when its key is absent.
      Some(CatalogStatistics(
        sizeInBytes = BigInt(statsProps(STATISTICS_TOTAL_SIZE)),
        rowCount = statsProps.get(STATISTICS_NUM_ROWS).map(BigInt(_)),
        colStats = colStats.toMap))
    }
  }
}

/*
 * Serves catalog, schema, table and function lookups from a cache kept in the current
 * AnalysisContext, and falls back to the base class when no cache exists or the cache has no entry
 * for the key. The bulk and function lookups first fill the cache for identifiers not yet cached,
 * using one permission-aware metadata request, and convert each result into catalyst types. Each
 * cache entry is either Exist with the value or Missing with the exception the server reported.
 * Existence checks turn not-found exceptions into false and rethrow any other, while metadata
 * getters rethrow the stored exception. Tables served from the cache have their location
 * registered for read and write in SAMRegistry; table creation and pipeline calls go straight to
 * the client.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI

import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.{FunctionIdentifier, SQLConfHelper, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.analysis.AnalysisContextEdge.AnalysisContextEdgeOps
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.TableIdentifierEdge._

import com.nortevik.sql.catalyst.catalog.UserDefinedFunction
import com.nortevik.sql.managedcatalog.ManagedCatalogCommon.{bucketSpecToProperties, catalogInfoToCatalogMetadata, catalogTableTypeToTableType, fromCatalyst, functionInfoToUserDefinedFunction, schemaInfoToCatalogSchema, statsToProperties, structFieldsToColumnInfos, tableInfoToCatalogTable}
import com.nortevik.unity.{FunctionDependentId, Read, SAMRegistry, TableSAM, UnityConf, ViewDependentId, Write}

/**
 * An implementation of the [[ManagedCatalog]] interface that interacts with Unity Catalog
 * and performs access control checks.
 *
 * @param client The [[ManagedCatalogClient]] that talks to the underlying Unity Catalog.
 */
class PermissionEnforcingManagedCatalog(client: ManagedCatalogClient)
  extends ManagedCatalogCommon(client) with Logging with SQLConfHelper {

  /**
   * Builds the Unity request from the CatalogTable and sends it to either the dry-run or the real
   * create call, which take identical arguments, so a new argument must be added to both. The
   * identifier must carry catalog and database, because calling get on either Option throws
   * NoSuchElementException when it is empty.
   */
  override def createTable(
      table: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean,
      dryRun: Boolean): Unit = {

    // The storage credential name is read from the ignored properties, not the regular ones, so it
    // never shows up among the table properties sent below.
    val storageCredentialOpt = ResolveWithCredential.getStorageCredential(table.ignoredProperties)

    val properties = {
      // With ++ the right-hand map wins on a key clash, so bucket-spec properties override stats
      // properties, and those override the table's own properties.
      val tableProperties = table.properties ++
        table.stats.map(statsToProperties).getOrElse(Map.empty) ++
        table.bucketSpec.map(bucketSpecToProperties).getOrElse(Map.empty)
      UnityCatalogTableOptions.encode(tableProperties, table.storage.properties)
    }

    val originalLocation = table.storage.locationUri

    // Only an existing filter is wrapped in Some and converted; a table without a row filter sends
    // None and never calls fromCatalyst.
    val rowFilter = table.rowFilter.map(rf => fromCatalyst(Some(rf)))

    // Validation runs before any client call, so an invalid definition fails without reaching even
    // the dry run.
    validateTableDefinition(table)

    try {
      if (dryRun) {
        client.createTableDryRun(
          name = table.identifier.table,
          catalogName = table.identifier.catalog.get,
          schemaName = table.identifier.database.get,
          tableType = catalogTableTypeToTableType(table.tableType),
          dataSourceFormat = table.provider.map(DataSourceFormat.fromName),
          columns = structFieldsToColumnInfos(
            table.schema.fields, table.partitionColumnNames, table.columnMasks),
          storageCredentialName = storageCredentialOpt,
          storageLocation = originalLocation,
          viewDefinition = table.viewText,
          viewDependencies = table.viewDependencies,
          sqlPath = None,
          comment = table.comment,
          properties = properties,
          tableConstraints = table.tableConstraints,
          rowFilter = rowFilter
        )
      } else {
        client.createTable(
          name = table.identifier.table,
          catalogName = table.identifier.catalog.get,
          schemaName = table.identifier.database.get,
          tableType = catalogTableTypeToTableType(table.tableType),
          dataSourceFormat = table.provider.map(DataSourceFormat.fromName),
          columns = structFieldsToColumnInfos(
            table.schema.fields, table.partitionColumnNames, table.columnMasks),
          storageCredentialName = storageCredentialOpt,
          storageLocation = originalLocation,
          viewDefinition = table.viewText,
          viewDependencies = table.viewDependencies,
          sqlPath = None,
          comment = table.comment,
          properties = properties,
          tableConstraints = table.tableConstraints,
          rowFilter = rowFilter
        )
      }
    } catch {
      // A duplicate table is rethrown unless ignoreIfExists is set, in which case creation becomes
      // a logged no-op.
      case e: TableAlreadyExistsException =>
        if (!ignoreIfExists) {
          throw e
        }
        logWarning(s"Table ${table.identifier} already exists")
    }
  }

  /**
   * Registers the table's storage location in the SAM registry for both read and write
   * access, tagged with the outermost dependent resource when permissions are enforced.
   */
  def preprocessCatalogTable(table: CatalogTable): CatalogTable = {
    // A table without a location registers nothing and is returned unchanged.
    table.storage.locationUri.foreach { uri =>
      val p = new Path(uri)
      // The dependent id is attached only when permissions are enforced: an outermost TableId
      // becomes a ViewDependentId and a FunctionId becomes a FunctionDependentId, so a table
      // reached through a view or function is tied to that resource.
      val dependantIdOpt = if (UnityConf.isPermissionEnforcing) {
        AnalysisContext.get.outermostResourceId.map {
          case TableId(uuid) => ViewDependentId(uuid)
          case FunctionId(uuid) => FunctionDependentId(uuid)
        }
      } else None

      // table.tableId.get throws when the table carries no id, so only tables with an id may pass
      // through here.
      val sam = TableSAM(
        table.tableId.get.uuid,
        dependantIdOpt,
        table.accessPoint,
        table.encryptionDetails)

      // The same SAM is registered for both Read and Write on the same path.
      SAMRegistry.registerSAM(Read, p, sam)
      SAMRegistry.registerSAM(Write, p, sam)
    }
    table
  }

  /**
   * Four outcomes: no cache or no entry defers to the base class (a missing entry is logged as a
   * miss); Exist gives true; Missing with NoSuchCatalogException gives false; any other stored
   * exception is rethrown.
   */
  override def catalogExists(catalogName: String): Boolean = {
    if (UnityCatalogCacheImpl.isDefined) {
      val cache = UnityCatalogCacheImpl.get
      val catalogCache = cache.catalogCache.get(CatalogSecurable(catalogName))

      if (!catalogCache.isDefined) {
        logInfo(s"cache miss for catalog $catalogName")
        return super.catalogExists(catalogName)
      }

      catalogCache.get match {
        case Exist(_) => true
        case Missing(exception) =>
          exception match {
            case _: NoSuchCatalogException => false
            case _ => throw exception
          }
      }
    } else {
      super.catalogExists(catalogName)
    }
  }

  /**
   * A missing catalog counts as a missing schema, so both NoSuchCatalogException and
   * NoSuchDatabaseException give false.
   */
  override def schemaExists(catalogName: String, schemaName: String): Boolean = {
    if (UnityCatalogCacheImpl.isDefined) {
      val schemaCache = UnityCatalogCacheImpl.get.schemaCache
        .get(SchemaSecurable(catalogName, schemaName))

      if (!schemaCache.isDefined) {
        logInfo(s"cache miss for schema `$catalogName`.`$schemaName`")
        return super.schemaExists(catalogName, schemaName)
      }

      schemaCache.get match {
        case Exist(_) => true
        case Missing(exception) =>
          exception match {
            case (_: NoSuchCatalogException) | (_: NoSuchDatabaseException) => false
            case _ => throw exception
          }
      }
    } else {
      super.schemaExists(catalogName, schemaName)
    }
  }

  /**
   * Unlike schemaExists, a stored Missing is always rethrown here, whatever kind of not-found it
   * records.
   */
  override def getSchemaMetadata(
      catalogName: String,
      schemaName: String): CatalogDatabase = {
    if (UnityCatalogCacheImpl.isDefined) {
      val schemaCache = UnityCatalogCacheImpl.get.schemaCache
        .get(SchemaSecurable(catalogName, schemaName))

      if (!schemaCache.isDefined) {
        logInfo(s"cache miss for schema `$catalogName`.`$schemaName`")
        return super.getSchemaMetadata(catalogName, schemaName)
      }

      schemaCache.get match {
        case Exist(schema) => schema
        case Missing(exception) => throw exception
      }
    } else {
      super.getSchemaMetadata(catalogName, schemaName)
    }
  }

  /**
   * The identifier must be fully qualified, because catalog.get and schema.get throw otherwise. A
   * not-found at the catalog, schema or table level all give false.
   */
  override def tableExists(tableIdent: TableIdentifier): Boolean = {
    if (UnityCatalogCacheImpl.isDefined) {
      val tableCache = UnityCatalogCacheImpl.get.tableCache
        .get(TableSecurable(tableIdent.catalog.get, tableIdent.schema.get, tableIdent.table))

      if (!tableCache.isDefined) {
        logInfo(s"cache miss for table $tableIdent")
        return super.tableExists(tableIdent)
      }

      tableCache.get match {
        case Exist(_) => true
        case Missing(exception) =>
          exception match {
            case _: NoSuchCatalogException => false
            case _: NoSuchDatabaseException => false
            case _: NoSuchTableException => false
            case _ => throw exception
          }
      }
    } else {
      super.tableExists(tableIdent)
    }
  }

  /**
   * A cache hit goes through preprocessCatalogTable, so the table's location is registered in
   * SAMRegistry on every cached fetch, not just once.
   */
  override def getTableRawMetadata(
      tableIdent: TableIdentifier,
      getTableOptions: Option[GetTableOptions] = None): CatalogTable = {
    if (UnityCatalogCacheImpl.isDefined) {
      val tableCache = UnityCatalogCacheImpl.get.tableCache
        .get(TableSecurable(tableIdent.catalog.get, tableIdent.schema.get, tableIdent.table))

      if (!tableCache.isDefined) {
        logInfo(s"cache miss for table $tableIdent")
        return super.getTableRawMetadata(tableIdent, getTableOptions)
      }

      tableCache.get match {
        case Exist(table) => preprocessCatalogTable(table)
        case Missing(exception) => throw exception
      }
    } else {
      super.getTableRawMetadata(tableIdent, getTableOptions)
    }
  }

  /**
   * Prefills the cache in a single bulk request for the uncached identifiers, and require throws
   * IllegalArgumentException on any identifier lacking catalog or schema. Because updateCache
   * creates the cache through get, the lookups that follow find it. Results keep the input order,
   * with not-found tables dropped; for example [a, missing, b] yields [a, b], and any other
   * exception propagates.
   */
  override def getTablesByName(tableIdents: Seq[TableIdentifier]): Seq[CatalogTable] = {
    updateCache(tableIdents.map { t =>
      require(t.catalog.isDefined && t.schema.isDefined)
      TableSecurable(t.catalog.get, t.schema.get, t.table)
    })

    tableIdents.flatMap { identifier =>
      try {
        Some(getTableRawMetadata(identifier))
      } catch {
        case _: NoSuchCatalogException | _: NoSuchDatabaseException | _: NoSuchTableException =>
          None
      }
    }
  }

  /**
   * updateCache runs before the isDefined check and installs the cache if it was absent, so the
   * lookup below normally reads the freshly fetched entry.
   */
  override def functionExists(functionIdent: FunctionIdentifier): Boolean = {
    updateCache(List(functionIdent).map { f =>
      require(f.catalog.isDefined && f.schema.isDefined)
      FunctionSecurable(f.catalog.get, f.schema.get, f.funcName)
    })

    if (UnityCatalogCacheImpl.isDefined) {
      val functionCache = UnityCatalogCacheImpl.get.functionCache
        .get(FunctionSecurable(
          functionIdent.catalog.get,
          functionIdent.schema.get,
          functionIdent.funcName))

      if (!functionCache.isDefined) {
        logInfo(s"cache miss for function $functionIdent")
        return super.functionExists(functionIdent)
      }

      functionCache.get match {
        case Exist(_) => true
        case Missing(exception) =>
          exception match {
            case _: NoSuchCatalogException => false
            case _: NoSuchDatabaseException => false
            case _: NoSuchFunctionException => false
            case _ => throw exception
          }
      }
    } else {
      super.functionExists(functionIdent)
    }
  }

  /**
   * The same prefetch-then-read order as functionExists, but a stored Missing is rethrown instead
   * of mapped to false.
   */
  override def getUserDefinedFunction(functionIdent: FunctionIdentifier): UserDefinedFunction = {
    updateCache(List(functionIdent).map { t =>
      require(t.catalog.isDefined && t.schema.isDefined)
      FunctionSecurable(t.catalog.get, t.schema.get, t.funcName)
    })

    if (UnityCatalogCacheImpl.isDefined) {
      val functionCache = UnityCatalogCacheImpl.get.functionCache
          .get(FunctionSecurable(
            functionIdent.catalog.get,
            functionIdent.schema.get,
            functionIdent.funcName))

      if (!functionCache.isDefined) {
        logInfo(s"cache miss for function $functionIdent")
        return super.getUserDefinedFunction(functionIdent)
      }

      functionCache.get match {
        case Exist(function) => function
        case Missing(exception) => throw exception
      }
    } else {
      super.getUserDefinedFunction(functionIdent)
    }
  }

  /**
   * Each converter keeps the response keys and passes Missing through with its original exception,
   * converting only Exist payloads into catalyst types.
   */
  protected def getCatalogCacheToUpdate(metadata: MetadataSnapshotResult):
  Map[CatalogSecurable, SyncResult[CatalogMetadata]] = {
    metadata.catalogs.map { case(catalogSecurable, syncResult) =>
      val result: SyncResult[CatalogMetadata] = syncResult match {
        case Missing(exception) => Missing(exception)
        case Exist(catalogInfo) => Exist(catalogInfoToCatalogMetadata(catalogInfo))
      }
      catalogSecurable -> result
    }
  }

  protected def getSchemaCacheToUpdate(metadata: MetadataSnapshotResult):
  Map[SchemaSecurable, SyncResult[CatalogDatabase]] = {
    metadata.schemas.map { case(schemaSecurable, syncResult) =>
      val result: SyncResult[CatalogDatabase] = syncResult match {
        case Missing(exception) => Missing(exception)
        case Exist(schemaInfo) => Exist(schemaInfoToCatalogSchema(schemaInfo))
      }
      schemaSecurable -> result
    }
  }

  /**
   * The timestamp taken before the request is handed to tableInfoToCatalogTable along with each
   * table's info.
   */
  protected def getTableCacheToUpdate(
      metadata: MetadataSnapshotResult,
      requestInitiationTimeMs: Long): Map[TableSecurable, SyncResult[CatalogTable]] = {
    metadata.tables.map { case(tableSecurable, syncResult) =>
      val result: SyncResult[CatalogTable] = syncResult match {
        case Missing(exception) => Missing(exception)
        case Exist(tableInfo) => Exist(tableInfoToCatalogTable(tableInfo, requestInitiationTimeMs))
      }
      tableSecurable -> result
    }
  }

  protected def getFunctionCacheToUpdate(metadata: MetadataSnapshotResult):
  Map[FunctionSecurable, SyncResult[UserDefinedFunction]] = {
    // The bound name tableInfo holds function info here, and it is converted by
    // functionInfoToUserDefinedFunction.
    metadata.functions.map { case (functionSecurable, syncResult) =>
      val result: SyncResult[UserDefinedFunction] = syncResult match {
        case Missing(exception) => Missing(exception)
        case Exist(tableInfo) => Exist(functionInfoToUserDefinedFunction(tableInfo))
      }
      functionSecurable -> result
    }
  }

  /**
   * Only table and function identifiers are filtered against the cache; catalog and schema entries
   * come back in the same response and are merged too. If every identifier is already cached, no
   * request is sent.
   */
  protected def updateCache(idents: Seq[TableOrFunctionSecurable]): Unit = {
    val cache = UnityCatalogCacheImpl.get

    // Only get identifiers not already in the cache.
    val newIdentifiers = idents.filterNot {
      case t: TableSecurable => cache.tableCache.contains(t)
      case f: FunctionSecurable => cache.functionCache.contains(f)
    }
    if (newIdentifiers.nonEmpty) {
      // The time is recorded before the remote call, so it never falls after the moment the server
      // produced the metadata.
      val requestInitiationTimeMs = System.currentTimeMillis()
      val metadata = client.bulkGetMetadataWithPermissions(newIdentifiers).metadata

      // All four maps are merged in one synchronized update, so readers never see tables from a
      // response without that response's schemas and catalogs.
      cache.update(
        getCatalogCacheToUpdate(metadata),
        getSchemaCacheToUpdate(metadata),
        getTableCacheToUpdate(metadata, requestInitiationTimeMs),
        getFunctionCacheToUpdate(metadata)
      )
    }
  }

  /**
   * The pipeline operations are forwarded to the client with no cache or permission handling.
   */
  override def createPipeline(id: PipelineId, targetCatalogName: String): PipelineInfo =
    client.createPipeline(id, targetCatalogName)

  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean): PipelineInfo =
    client.createPipeline(id, targetCatalogName, hasWorkspaceDefinition)

  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo =
    client.createPipeline(id, targetCatalogName, hasWorkspaceDefinition, storageRoot)

  override def deletePipeline(id: PipelineId): Unit = client.deletePipeline(id)

  override def getPipeline(id: PipelineId): PipelineInfo = client.getPipeline(id)
}

/**
 * Implementation of [[UnityCatalogCache]].
 */
class UnityCatalogCacheImpl extends UnityCatalogCache {
  /**
   * Each field holds an immutable map behind a volatile reference, so readers always see a whole
   * map, and writers replace it only inside the synchronized update.
   */
  @volatile private var _catalogCache = Map[CatalogSecurable, SyncResult[CatalogMetadata]]()
  @volatile private var _schemaCache = Map[SchemaSecurable, SyncResult[CatalogDatabase]]()
  @volatile private var _tableCache = Map[TableSecurable, SyncResult[CatalogTable]]()
  @volatile private var _functionCache = Map[FunctionSecurable, SyncResult[UserDefinedFunction]]()

  /**
   * Each accessor returns the current map; later updates swap the reference and leave a map
   * already returned unchanged.
   */
  def catalogCache: Map[CatalogSecurable, SyncResult[CatalogMetadata]] = _catalogCache
  def schemaCache: Map[SchemaSecurable, SyncResult[CatalogDatabase]] = _schemaCache
  def tableCache: Map[TableSecurable, SyncResult[CatalogTable]] = _tableCache
  def functionCache: Map[FunctionSecurable, SyncResult[UserDefinedFunction]] = _functionCache

  /**
   * The new map is on the left of ++, so on a duplicate key the existing entry wins. For example,
   * a cached Exist(t1) stays Exist(t1) even if a later response reports Missing for the same key,
   * which keeps answers stable within one analysis.
   */
  def update(
      catalogCache: Map[CatalogSecurable, SyncResult[CatalogMetadata]],
      schemaCache: Map[SchemaSecurable, SyncResult[CatalogDatabase]],
      tableCache: Map[TableSecurable, SyncResult[CatalogTable]],
      functionCache: Map[FunctionSecurable, SyncResult[UserDefinedFunction]]): Unit = synchronized {
    // Add the new cache entries to the existing cache
    this._catalogCache = catalogCache ++ this._catalogCache
    this._schemaCache = schemaCache ++ this._schemaCache
    this._tableCache = tableCache ++ this._tableCache
    this._functionCache = functionCache ++ this._functionCache
  }
}

/**
 * The cache lives in a reference on the current AnalysisContext, so every catalog call made under
 * the same context shares it.
 */
object UnityCatalogCacheImpl {
  def isDefined: Boolean = AnalysisContext.get.unityCatalogCache.get() != null

  /**
   * Creates the cache lazily. compareAndSet(null, newCache) installs only one instance when two
   * threads race, and the losing thread reads and returns the winner's cache instead of its own.
   */
  def get: UnityCatalogCacheImpl = {
    val cacheRef = AnalysisContext.get.unityCatalogCache
    cacheRef.get() match {
      case cache: UnityCatalogCacheImpl => cache
      case _ =>
        val newCache = new UnityCatalogCacheImpl
        if (cacheRef.compareAndSet(null, newCache)) {
          newCache
        } else {
          cacheRef.get().asInstanceOf[UnityCatalogCacheImpl]
        }
    }
  }
}

// Stands in for the catalog service: a ManagedCatalogClient that keeps the catalogs, schemas,
// tables, volumes, functions, external locations, storage credentials, shares, recipients,
// providers, pipelines and tags it is given in memory, for as long as the JVM runs. Staging paths
// get URLs of InMemoryStagingStore. Storage credentials, which the service's administrators create
// outside of the client, are added by `addStorageCredential`.
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import scala.collection.mutable

import com.nortevik.sql.acl.{SecurableIdentifier, TableSecurableIdentifier}
import com.nortevik.sql.catalyst.catalog.RoutineLanguage
import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.dependency.Dependency
import com.nortevik.sql.managedcatalog.volumes.{External => ExternalVolume, Managed => ManagedVolume}
import com.nortevik.sql.managedcatalog.volumes.{VolumeInfo, VolumeOperation}
import com.nortevik.sql.transaction.tahoe.storage.LocalLogStoreEdge
import com.nortevik.service.FileInfo
import com.nortevik.unity.EncryptionDetails
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.util.StringUtils
import org.apache.spark.sql.internal.SharedStateEdge._
import org.apache.spark.sql.internal.StaticSQLConf
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * The metastore of one JVM. Names are kept as given. Patterns are those of SHOW TABLES: '*' for
 * any characters and '|' between alternatives. Managed storage is laid out under the storage root
 * of the schema, else of the catalog, else of the metastore: the warehouse directory of the active
 * session, or the temporary directory when there is none.
 */
class InMemoryManagedCatalogClient extends ManagedCatalogClient {
  import InMemoryManagedCatalogClient._

  override def getCatalog(catalogName: String): CatalogInfo = state.synchronized {
    state.catalogs.getOrElse(catalogName, throw new NoSuchCatalogException(catalogName))
  }

  override def listCatalogs(catalogNameRegex: String): Seq[CatalogInfo] = state.synchronized {
    StringUtils.filterPattern(state.catalogs.keys.toSeq, catalogNameRegex).map(state.catalogs)
  }

  override def createCatalog(
      name: String,
      providerName: Option[String],
      shareName: Option[String],
      storageRoot: Option[URI],
      comment: Option[String]): CatalogInfo = state.synchronized {
    if (state.catalogs.contains(name)) {
      throw new CatalogAlreadyExistsException(name)
    }
    val now = System.currentTimeMillis()
    val info = CatalogInfo(
      name = name,
      comment = comment,
      properties = Map.empty,
      metastoreId = metastoreId,
      owner = currentUser,
      privileges = Seq(AllPrivileges),
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser,
      storageRoot = storageRoot,
      storageLocation = storageRoot)
    state.catalogs(name) = info
    info
  }

  override def deleteCatalog(name: String, force: Boolean): Unit = state.synchronized {
    getCatalog(name)
    val schemas = state.schemas.keys.filter(_._1 == name).toSeq
    if (schemas.nonEmpty && !force) {
      throw new NonEmptyNamespaceException(Array(name))
    }
    schemas.foreach { case (catalog, schema) => deleteSchema(catalog, schema, force = true) }
    state.catalogs.remove(name)
  }

  override def updateCatalog(
      name: String,
      newName: Option[String],
      comment: Option[String],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): CatalogInfo = state.synchronized {
    val old = getCatalog(name)
    val info = old.copy(
      name = newName.getOrElse(old.name),
      comment = comment.orElse(old.comment),
      enableAutoMaintenance = enableAutoMaintenance.orElse(old.enableAutoMaintenance),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    state.catalogs.remove(name)
    state.catalogs(info.name) = info
    info
  }

  override def createSchema(
      name: String,
      catalogName: String,
      storageRoot: Option[URI],
      comment: Option[String],
      properties: Map[String, String]): SchemaInfo = state.synchronized {
    getCatalog(catalogName)
    if (state.schemas.contains((catalogName, name))) {
      throw new DatabaseAlreadyExistsException(s"$catalogName.$name")
    }
    val now = System.currentTimeMillis()
    val info = SchemaInfo(
      name = name,
      catalogName = catalogName,
      comment = comment,
      properties = properties,
      metastoreId = metastoreId,
      fullName = s"$catalogName.$name",
      owner = currentUser,
      privileges = Seq(AllPrivileges),
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser,
      storageRoot = storageRoot,
      storageLocation = storageRoot)
    state.schemas((catalogName, name)) = info
    info
  }

  override def deleteSchema(
      catalogName: String, schemaName: String, force: Boolean): Unit = state.synchronized {
    getSchema(catalogName, schemaName)
    val inSchema: ((String, String, String)) => Boolean = {
      case (c, s, _) => c == catalogName && s == schemaName
    }
    val tables = state.tables.keys.filter(inSchema).toSeq
    val volumes = state.volumes.keys.filter(inSchema).toSeq
    val functions = state.functions.keys.filter(inSchema).toSeq
    if ((tables.nonEmpty || volumes.nonEmpty || functions.nonEmpty) && !force) {
      throw new NonEmptyNamespaceException(Array(catalogName, schemaName))
    }
    tables.foreach(state.tables.remove)
    volumes.foreach(state.volumes.remove)
    functions.foreach(state.functions.remove)
    state.deletedTables --= state.deletedTables.filter(t =>
      t.catalogName == catalogName && t.schemaName == schemaName)
    state.schemas.remove((catalogName, schemaName))
  }

  override def getSchema(catalogName: String, schemaName: String): SchemaInfo =
    state.synchronized {
      getCatalog(catalogName)
      state.schemas.getOrElse((catalogName, schemaName),
        throw new NoSuchDatabaseException(s"$catalogName.$schemaName"))
    }

  override def updateSchema(
      name: String,
      catalogName: String,
      newName: Option[String],
      comment: Option[String],
      properties: Option[Map[String, String]],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): SchemaInfo = state.synchronized {
    val old = getSchema(catalogName, name)
    val schemaName = newName.getOrElse(name)
    val info = old.copy(
      name = schemaName,
      fullName = s"$catalogName.$schemaName",
      comment = comment.orElse(old.comment),
      properties = properties.getOrElse(old.properties),
      enableAutoMaintenance = enableAutoMaintenance.orElse(old.enableAutoMaintenance),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    state.schemas.remove((catalogName, name))
    state.schemas((catalogName, schemaName)) = info
    info
  }

  override def listSchemas(catalogName: String, schemaNameRegex: String): Seq[SchemaInfo] =
    state.synchronized {
      getCatalog(catalogName)
      val names = state.schemas.keys.filter(_._1 == catalogName).map(_._2).toSeq
      StringUtils.filterPattern(names, schemaNameRegex).map(s => state.schemas((catalogName, s)))
    }

  override def createTable(
      name: String,
      catalogName: String,
      schemaName: String,
      tableType: TableType,
      dataSourceFormat: Option[DataSourceFormat],
      columns: Seq[ColumnInfo],
      storageCredentialName: Option[String],
      storageLocation: Option[URI],
      viewDefinition: Option[String],
      viewDependencies: Option[Set[Dependency]],
      sqlPath: Option[String],
      comment: Option[String],
      properties: Map[String, String],
      tableConstraints: Set[TableConstraint],
      rowFilter: Option[RowFilter]): TableInfo = state.synchronized {
    checkNewTable(catalogName, schemaName, name)
    // A managed table takes the id and path that createStagingTable reserved for it.
    val staged = storageLocation.flatMap(location => state.stagingTables.remove(location))
    val now = System.currentTimeMillis()
    val info = TableInfo(
      tableId = staged.getOrElse(UUID.randomUUID()),
      name = name,
      catalogName = catalogName,
      schemaName = schemaName,
      tableType = tableType,
      dataSourceFormat = dataSourceFormat,
      columns = columns,
      storageCredentialName = storageCredentialName,
      storageLocation = storageLocation,
      viewDefinition = viewDefinition,
      viewDependencies = viewDependencies,
      sqlPath = sqlPath,
      comment = comment,
      properties = properties,
      metastoreId = metastoreId,
      fullName = s"$catalogName.$schemaName.$name",
      owner = currentUser,
      generation = 0L,
      privileges = Seq(AllPrivileges),
      dacId = UUID.randomUUID(),
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser,
      tableConstraints = tableConstraints,
      rowFilter = rowFilter)
    state.tables((catalogName, schemaName, name)) = info
    info
  }

  /** A new table needs its schema and no table of its name there. */
  private def checkNewTable(catalogName: String, schemaName: String, name: String): Unit = {
    getSchema(catalogName, schemaName)
    if (state.tables.contains((catalogName, schemaName, name))) {
      throw new TableAlreadyExistsException(Seq(catalogName, schemaName, name))
    }
  }

  /** Checks the creation of a table as createTable does, creating nothing. */
  override def createTableDryRun(
      name: String,
      catalogName: String,
      schemaName: String,
      tableType: TableType,
      dataSourceFormat: Option[DataSourceFormat],
      columns: Seq[ColumnInfo],
      storageCredentialName: Option[String],
      storageLocation: Option[URI],
      viewDefinition: Option[String],
      viewDependencies: Option[Set[Dependency]],
      sqlPath: Option[String],
      comment: Option[String],
      properties: Map[String, String],
      tableConstraints: Set[TableConstraint],
      rowFilter: Option[RowFilter]): Unit = state.synchronized {
    checkNewTable(catalogName, schemaName, name)
  }

  /**
   * The table is kept among the deleted tables, so that it can be undropped.
   */
  override def deleteTable(catalogName: String, schemaName: String, tableName: String): Unit =
    state.synchronized {
      val info = storedTable(catalogName, schemaName, tableName)
      state.tables.remove((catalogName, schemaName, tableName))
      state.deletedTables += info.copy(deletedAt = Some(System.currentTimeMillis()))
    }

  /**
   * Restores the table most recently dropped under the name.
   */
  override def undropTable(
      catalogName: String,
      schemaName: String,
      tableName: String): Unit = state.synchronized {
    val dropped = state.deletedTables.reverseIterator.find { t =>
      t.catalogName == catalogName && t.schemaName == schemaName && t.name == tableName
    }.getOrElse(throw new NoSuchTableException(Seq(catalogName, schemaName, tableName)))
    undrop(dropped)
  }

  override def undropTableById(tableId: TableId): Unit = state.synchronized {
    val dropped = state.deletedTables.find(_.tableId == tableId.uuid)
      .getOrElse(throw new NoSuchTableWithIdException(tableId))
    undrop(dropped)
  }

  private def undrop(dropped: TableInfo): Unit = {
    val key = (dropped.catalogName, dropped.schemaName, dropped.name)
    if (state.tables.contains(key)) {
      throw new TableAlreadyExistsException(Seq(key._1, key._2, key._3))
    }
    state.deletedTables -= dropped
    state.tables(key) = dropped.copy(deletedAt = None)
  }

  override def tableExists(catalogName: String, schemaName: String, tableName: String): Boolean =
    state.synchronized {
      getSchema(catalogName, schemaName)
      state.tables.contains((catalogName, schemaName, tableName))
    }

  /**
   * A Delta table with a storage location carries, as its delta runtime properties, the commit and
   * checkpoint attributes of its latest commit: the service takes the table's commits, which here
   * the log store of the active session does, keeping those attributes for each table path.
   */
  override def getTable(catalogName: String, schemaName: String, tableName: String): TableInfo = {
    val table = storedTable(catalogName, schemaName, tableName)
    val cached = for {
      location <- table.storageLocation if table.dataSourceFormat.contains(Delta)
      store <- SparkSession.getActiveSession.map(_.sharedState.logStore).collect {
        case store: LocalLogStoreEdge => store
      }
      properties <- store.getCachedTableInfo(new Path(location))
    } yield properties
    cached.fold(table)(properties => table.copy(deltaRuntimeProperties = properties))
      .copy(effectiveAutoMaintenanceFlag = effectiveAutoMaintenanceFlag(table))
  }

  /**
   * The predictive optimization in force for `table`: its own setting, else (none, or "INHERIT")
   * that of its schema, else of its catalog, with the name of the object it comes from.
   */
  private def effectiveAutoMaintenanceFlag(table: TableInfo): Option[EffectiveAutoMaintenanceFlag] =
    state.synchronized {
      val schema = getSchema(table.catalogName, table.schemaName)
      Seq(None -> table.enableAutoMaintenance,
        Some(schema.fullName) -> schema.enableAutoMaintenance,
        Some(table.catalogName) -> getCatalog(table.catalogName).enableAutoMaintenance)
        .collectFirst { case (from, Some(flag)) if flag.flag != "INHERIT" =>
          EffectiveAutoMaintenanceFlag(flag, from)
        }.orElse(table.effectiveAutoMaintenanceFlag)
    }

  private def storedTable(catalogName: String, schemaName: String, tableName: String): TableInfo =
    state.synchronized {
      getSchema(catalogName, schemaName)
      state.tables.getOrElse((catalogName, schemaName, tableName),
        throw new NoSuchTableException(Seq(catalogName, schemaName, tableName)))
    }

  override def getTable(
      catalogName: String,
      schemaName: String,
      tableName: String,
      getTableOptions: GetTableOptions): TableInfo = {
    withOptions(getTable(catalogName, schemaName, tableName), getTableOptions)
  }

  override def updateTable(
      name: String,
      catalogName: String,
      schemaName: String,
      newName: Option[String],
      newSchemaName: Option[String],
      tableType: Option[TableType],
      dataSourceFormat: Option[DataSourceFormat],
      columns: Option[Seq[ColumnInfo]],
      storageLocation: Option[URI],
      viewDefinition: Option[String],
      viewDependencies: Option[Set[Dependency]],
      sqlPath: Option[String],
      comment: Option[String],
      properties: Option[Map[String, String]],
      tableConstraints: Option[Set[TableConstraint]],
      rowFilter: Option[RowFilter],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): TableInfo = state.synchronized {
    val old = storedTable(catalogName, schemaName, name)
    val targetSchema = newSchemaName.getOrElse(schemaName)
    val targetName = newName.getOrElse(name)
    val renamed = targetSchema != schemaName || targetName != name
    if (renamed) {
      getSchema(catalogName, targetSchema)
      if (state.tables.contains((catalogName, targetSchema, targetName))) {
        throw new TableAlreadyExistsException(Seq(catalogName, targetSchema, targetName))
      }
    }
    val info = old.copy(
      name = targetName,
      schemaName = targetSchema,
      fullName = s"$catalogName.$targetSchema.$targetName",
      tableType = tableType.getOrElse(old.tableType),
      dataSourceFormat = dataSourceFormat.orElse(old.dataSourceFormat),
      columns = columns.getOrElse(old.columns),
      storageLocation = storageLocation.orElse(old.storageLocation),
      viewDefinition = viewDefinition.orElse(old.viewDefinition),
      viewDependencies = viewDependencies.orElse(old.viewDependencies),
      sqlPath = sqlPath.orElse(old.sqlPath),
      comment = comment.orElse(old.comment),
      properties = properties.getOrElse(old.properties),
      tableConstraints = tableConstraints.getOrElse(old.tableConstraints),
      rowFilter = rowFilter.orElse(old.rowFilter),
      enableAutoMaintenance = enableAutoMaintenance.orElse(old.enableAutoMaintenance),
      generation = old.generation + 1,
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    state.tables.remove((catalogName, schemaName, name))
    state.tables((catalogName, targetSchema, targetName)) = info
    info
  }

  /** Checks the change of a table as updateTable does, changing nothing. */
  override def updateTableDryRun(
      name: String,
      catalogName: String,
      schemaName: String,
      newName: Option[String],
      tableType: Option[TableType],
      dataSourceFormat: Option[DataSourceFormat],
      columns: Option[Seq[ColumnInfo]],
      storageLocation: Option[URI],
      viewDefinition: Option[String],
      viewDependencies: Option[Set[Dependency]],
      sqlPath: Option[String],
      comment: Option[String],
      properties: Option[Map[String, String]],
      tableConstraints: Option[Set[TableConstraint]],
      rowFilter: Option[RowFilter]): Unit = state.synchronized {
    storedTable(catalogName, schemaName, name)
    newName.filter(n => n != name && state.tables.contains((catalogName, schemaName, n)))
      .foreach(n => throw new TableAlreadyExistsException(Seq(catalogName, schemaName, n)))
  }

  override def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String): Seq[TableInfo] = state.synchronized {
    getSchema(catalogName, schemaName)
    val names = state.tables.keys.collect {
      case (c, s, t) if c == catalogName && s == schemaName => t
    }.toSeq
    StringUtils.filterPattern(names, tableNameRegex)
      .map(t => state.tables((catalogName, schemaName, t)))
  }

  override def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String,
      getTableOptions: GetTableOptions): Seq[TableInfo] = {
    listTables(catalogName, schemaName, tableNameRegex).map(withOptions(_, getTableOptions))
  }

  override def listDeletedTables(
      catalogName: String,
      schemaName: String,
      maxResults: Option[Int]): Seq[TableInfo] = state.synchronized {
    getSchema(catalogName, schemaName)
    val dropped = state.deletedTables.filter { t =>
      t.catalogName == catalogName && t.schemaName == schemaName
    }.toSeq
    maxResults.map(dropped.take).getOrElse(dropped)
  }

  override def listTableSummaries(
      catalogName: String,
      schemaNamePattern: Option[String],
      tableNamePattern: Option[String]): Seq[TableSummary] = state.synchronized {
    listSchemas(catalogName, schemaNamePattern.getOrElse("*")).flatMap { schema =>
      listTables(catalogName, schema.name, tableNamePattern.getOrElse("*"))
    }.map(t => TableSummary(t.fullName, t.tableType))
  }

  /**
   * Reserves an id and a path for a managed table, under the managed storage of its schema.
   */
  override def createStagingTable(catalogName: String, schemaName: String, tableName: String)
    : StagingTableInfo = state.synchronized {
    val schema = getSchema(catalogName, schemaName)
    val id = UUID.randomUUID()
    val path = new Path(new Path(managedRoot(schema)), s"tables/$id").toUri
    state.stagingTables(path) = id
    StagingTableInfo(id, path)
  }

  override def createFunction(
      name: String,
      catalogName: String,
      schemaName: String,
      inputParam: Option[StructType],
      returnType: Either[DataType, StructType],
      routineDefinition: String,
      routineDependencies: Set[Dependency],
      language: RoutineLanguage,
      isDeterministic: Boolean,
      containsSQL: Boolean,
      properties: Map[String, String],
      comment: Option[String]
  ): FunctionInfo = state.synchronized {
    getSchema(catalogName, schemaName)
    if (state.functions.contains((catalogName, schemaName, name))) {
      throw new FunctionAlreadyExistsException(Seq(catalogName, schemaName, name))
    }
    val now = System.currentTimeMillis()
    val info = FunctionInfo(
      functionId = UUID.randomUUID(),
      name = name,
      catalogName = catalogName,
      schemaName = schemaName,
      inputParam = inputParam,
      returnType = returnType,
      routineDefinition = routineDefinition,
      routineDependencies = routineDependencies,
      language = language,
      isDeterministic = isDeterministic,
      containsSQL = containsSQL,
      comment = comment,
      properties = properties,
      fullName = s"$catalogName.$schemaName.$name",
      owner = currentUser,
      privileges = Seq(AllPrivileges),
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser)
    state.functions((catalogName, schemaName, name)) = info
    info
  }

  override def deleteFunction(
      catalogName: String, schemaName: String, functionName: String): Unit = state.synchronized {
    getFunction(catalogName, schemaName, functionName)
    state.functions.remove((catalogName, schemaName, functionName))
  }

  override def getFunction(
      catalogName: String, schemaName: String, functionName: String): FunctionInfo =
    state.synchronized {
      getSchema(catalogName, schemaName)
      state.functions.getOrElse((catalogName, schemaName, functionName),
        throw new NoSuchFunctionException(s"$catalogName.$schemaName", functionName))
    }

  override def listFunctions(
      catalogName: String,
      schemaName: String,
      functionNameRegex: String): Seq[FunctionInfo] = state.synchronized {
    getSchema(catalogName, schemaName)
    val names = state.functions.keys.collect {
      case (c, s, f) if c == catalogName && s == schemaName => f
    }.toSeq
    StringUtils.filterPattern(names, functionNameRegex)
      .map(f => state.functions((catalogName, schemaName, f)))
  }

  override def getMetastoreSummary(): MetastoreSummaryInfo = state.synchronized {
    MetastoreSummaryInfo(
      metastoreId = metastoreId,
      name = state.metastoreName,
      owner = Some(currentUser),
      storageRoot = Some(metastoreRoot))
  }

  override def updateMetastore(newMetastoreName: Option[String]): Unit = state.synchronized {
    newMetastoreName.foreach(name => state.metastoreName = name)
  }

  /**
   * A volume without a location is managed: its files go under the managed storage of its
   * schema.
   */
  override def createVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      locationPath: Option[URI],
      comment: Option[String]): VolumeInfo = state.synchronized {
    val schema = getSchema(catalogName, schemaName)
    if (state.volumes.contains((catalogName, schemaName, volumeName))) {
      throw new VolumeAlreadyExistsException(catalogName, schemaName, volumeName)
    }
    val id = UUID.randomUUID()
    val location = locationPath.getOrElse(
      new Path(new Path(managedRoot(schema)), s"volumes/$id").toUri)
    val now = System.currentTimeMillis()
    val info = VolumeInfo(
      volumeId = id,
      name = volumeName,
      catalogName = catalogName,
      schemaName = schemaName,
      volumeType = if (locationPath.isDefined) ExternalVolume else ManagedVolume,
      storageLocation = Some(location),
      owner = currentUser,
      comment = comment,
      fullName = s"$catalogName.$schemaName.$volumeName",
      metastoreId = metastoreId,
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser)
    state.volumes((catalogName, schemaName, volumeName)) = info
    info
  }

  override def getVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): VolumeInfo = state.synchronized {
    getSchema(catalogName, schemaName)
    state.volumes.getOrElse((catalogName, schemaName, volumeName),
      throw new NoSuchVolumeException(catalogName, schemaName, volumeName))
  }

  override def listVolumes(
      catalogName: String,
      schemaName: String,
      pattern: Option[String]): Seq[VolumeInfo] = state.synchronized {
    getSchema(catalogName, schemaName)
    val names = state.volumes.keys.collect {
      case (c, s, v) if c == catalogName && s == schemaName => v
    }.toSeq
    StringUtils.filterPattern(names, pattern.getOrElse("*"))
      .map(v => state.volumes((catalogName, schemaName, v)))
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
      newOwner: Option[String]): VolumeInfo = state.synchronized {
    val old = getVolume(catalogName, schemaName, volumeName)
    val key = (targetCatalogName.getOrElse(catalogName), targetSchemaName.getOrElse(schemaName),
      targetVolName.getOrElse(volumeName))
    if (key != (catalogName, schemaName, volumeName)) {
      getSchema(key._1, key._2)
      if (state.volumes.contains(key)) {
        throw new VolumeAlreadyExistsException(key._1, key._2, key._3)
      }
    }
    val info = old.copy(
      catalogName = key._1,
      schemaName = key._2,
      name = key._3,
      fullName = s"${key._1}.${key._2}.${key._3}",
      storageLocation = newLocation.orElse(old.storageLocation),
      comment = newComment.orElse(old.comment),
      owner = newOwner.getOrElse(old.owner),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    state.volumes.remove((catalogName, schemaName, volumeName))
    state.volumes(key) = info
    info
  }

  override def dropVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): Unit = state.synchronized {
    getVolume(catalogName, schemaName, volumeName)
    state.volumes.remove((catalogName, schemaName, volumeName))
  }

  /**
   * The local store needs no keys: the credentials are empty ones that expire in an hour, given
   * for any table the metastore holds, with the table's access point and encryption.
   */
  override def generateTemporaryTableCredentials(
      tableId: TableId,
      tableOperation: TableOperation): TempSessionCredentials = state.synchronized {
    val table = state.tables.values.find(_.tableId == tableId.uuid)
      .getOrElse(throw new NoSuchTableWithIdException(tableId))
    localCredentials(table.accessPoint, table.encryptionDetails)
  }

  /** As for tables: any volume the metastore holds. */
  override def generateTemporaryVolumeCredentials(
      volumeId: VolumeId,
      volumeOperation: VolumeOperation): TempSessionCredentials = state.synchronized {
    val volume = state.volumes.values.find(_.volumeId == volumeId.uuid)
      .getOrElse(throw UnityCatalogServiceException(
        None, "NOT_FOUND", Some("VOLUME_DOES_NOT_EXIST"), s"Volume ${volumeId.uuid} not found"))
    localCredentials(volume.accessPoint, volume.encryptionDetails)
  }

  /** Paths are not governed by external locations here: every path is granted. */
  override def generateTemporaryPathCredentials(
      uri: URI,
      pathOperation: PathOperation,
      credsId: Option[UUID]): TempSessionCredentials = localCredentials(None, None)

  override def generateTemporaryPathCredentials(
      uri: URI,
      pathOperation: PathOperation,
      credsId: Option[UUID],
      dryRun: Option[Boolean]): TempSessionCredentials = localCredentials(None, None)

  private def localCredentials(
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): TempSessionCredentials =
    TempAWSCredentials("", "", "", System.currentTimeMillis() + 3600 * 1000L, accessPoint,
      encryptionDetails)

  /** A URL of the in-memory staging store, valid for 15 minutes. */
  override def generateTemporaryStagingPresignedUrl(
      path: String,
      operation: StagingOperation): StagingPresignedUrl =
    StagingPresignedUrl(
      InMemoryStagingStore.urlOf(path), Map.empty, System.currentTimeMillis() + 15 * 60 * 1000)

  override def reset(): Unit = state.synchronized {
    state.catalogs.clear()
    state.schemas.clear()
    state.tables.clear()
    state.deletedTables.clear()
    state.stagingTables.clear()
    state.volumes.clear()
    state.functions.clear()
    state.externalLocations.clear()
    state.storageCredentials.clear()
    sharing.shares.clear()
    sharing.recipients.clear()
    sharing.providers.clear()
  }

  private def managedRoot(schema: SchemaInfo): String = {
    schema.storageRoot
      .orElse(getCatalog(schema.catalogName).storageRoot)
      .map(_.toString)
      .getOrElse(metastoreRoot)
  }

  private def withOptions(table: TableInfo, options: GetTableOptions): TableInfo = {
    table.copy(
      columns = if (options.omitColumns) Nil else table.columns,
      properties = if (options.omitProperties) Map.empty else table.properties,
      tableConstraints = if (options.omitConstraints) Set.empty else table.tableConstraints,
      viewDependencies = if (options.omitDependencies) None else table.viewDependencies,
      storageCredentialName =
        if (options.omitStorageCredential) None else table.storageCredentialName)
  }

  /**
   * A storage credential, as an administrator of the service creates it. The objects of this
   * service are local files, so its cloud identity holds no keys.
   */
  def addStorageCredential(
      name: String,
      comment: Option[String] = None): StorageCredentialInfo = state.synchronized {
    if (state.storageCredentials.contains(name)) {
      throw new StorageCredentialAlreadyExistsException(name)
    }
    val now = System.currentTimeMillis()
    val info = StorageCredentialInfo(UUID.randomUUID(), name, currentUser, now, currentUser, now,
      currentUser, comment, Some(Credential(Map.empty)))
    state.storageCredentials(name) = info
    info
  }

  override def getStorageCredential(credentialName: String): StorageCredentialInfo =
    state.synchronized {
      state.storageCredentials.getOrElse(
        credentialName, throw new NoSuchStorageCredentialException(credentialName))
    }

  /** A renamed credential is renamed in the external locations that use it too. */
  override def updateStorageCredential(
      credentialName: String,
      newCredentialName: Option[String],
      newCredential: Option[Credential],
      newOwner: Option[String],
      newComment: Option[String]): Unit = state.synchronized {
    val old = getStorageCredential(credentialName)
    val name = newCredentialName.getOrElse(old.name)
    if (name != old.name && state.storageCredentials.contains(name)) {
      throw new StorageCredentialAlreadyExistsException(name)
    }
    state.storageCredentials.remove(credentialName)
    state.storageCredentials(name) = old.copy(
      name = name,
      credential = newCredential.orElse(old.credential),
      owner = newOwner.getOrElse(old.owner),
      comment = newComment.orElse(old.comment),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    state.externalLocations.transform { (_, location) =>
      if (location.credentialId == old.id) {
        location.copy(credentialName = name, credentialNameOpt = Some(name))
      } else {
        location
      }
    }
  }

  override def listStorageCredentials(pattern: Option[String]): Seq[StorageCredentialInfo] =
    state.synchronized {
      val names = state.storageCredentials.keys.toSeq
      pattern.map(StringUtils.filterPattern(names, _)).getOrElse(names)
        .map(state.storageCredentials)
    }

  /**
   * A credential that external locations use is dropped only with `force`; the locations then
   * keep its name and id.
   */
  override def dropStorageCredential(credentialName: String, force: Boolean): Unit =
    state.synchronized {
      val credential = getStorageCredential(credentialName)
      val users = state.externalLocations.values.filter(_.credentialId == credential.id)
      if (users.nonEmpty && !force) {
        throw UnityCatalogServiceException(None, "INVALID_STATE", None,
          s"Storage credential $credentialName is used by external locations " +
            users.map(_.name).mkString(", "))
      }
      state.storageCredentials.remove(credentialName)
    }

  override def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String]): Unit =
    createExternalLocation(locationName, url, credentialName, comment, None, None)

  override def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      accessPoint: Option[String]): Unit =
    createExternalLocation(locationName, url, credentialName, comment, accessPoint, None)

  /** The local store has no encryption settings, so the encryption details are not kept. */
  override def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): Unit = state.synchronized {
    if (state.externalLocations.contains(locationName)) {
      throw new ExternalLocationAlreadyExistsException(locationName)
    }
    if (state.externalLocations.values.exists(_.url == url)) {
      throw new ExternalLocationPathAlreadyExistsException(url.toString)
    }
    val credential = getStorageCredential(credentialName)
    val now = System.currentTimeMillis()
    state.externalLocations(locationName) = ExternalLocationInfo(
      metastoreId = metastoreId,
      name = locationName,
      url = url,
      credentialName = credential.name,
      credentialNameOpt = Some(credential.name),
      credentialId = credential.id,
      credentialIdOpt = Some(credential.id),
      owner = currentUser,
      createdAt = now,
      createdBy = currentUser,
      updatedAt = now,
      updatedBy = currentUser,
      comment = comment,
      accessPoint = accessPoint)
  }

  /**
   * No table records its external location here, so nothing keeps a location from being dropped.
   */
  override def dropExternalLocation(locationName: String, force: Boolean): Unit =
    state.synchronized {
      getExternalLocation(locationName)
      state.externalLocations.remove(locationName)
    }

  override def getExternalLocation(locationName: String): ExternalLocationInfo =
    state.synchronized {
      state.externalLocations.getOrElse(
        locationName, throw new NoSuchExternalLocationException(locationName))
    }

  override def listExternalLocations(pattern: Option[String]): Seq[ExternalLocationInfo] =
    state.synchronized {
      val names = state.externalLocations.keys.toSeq
      pattern.map(StringUtils.filterPattern(names, _)).getOrElse(names)
        .map(state.externalLocations)
    }

  override def updateExternalLocation(
      locationName: String,
      newLocationName: Option[String],
      newUrl: Option[URI],
      newCredentialName: Option[String],
      newOwner: Option[String],
      newComment: Option[String],
      force: Boolean): Unit = state.synchronized {
    val old = getExternalLocation(locationName)
    val name = newLocationName.getOrElse(old.name)
    if (name != old.name && state.externalLocations.contains(name)) {
      throw new ExternalLocationAlreadyExistsException(name)
    }
    newUrl.foreach { url =>
      if (state.externalLocations.values.exists(l => l.name != old.name && l.url == url)) {
        throw new ExternalLocationPathAlreadyExistsException(url.toString)
      }
    }
    val credential = getStorageCredential(newCredentialName.getOrElse(old.credentialName))
    state.externalLocations.remove(locationName)
    state.externalLocations(name) = old.copy(
      name = name,
      url = newUrl.getOrElse(old.url),
      credentialName = credential.name,
      credentialNameOpt = Some(credential.name),
      credentialId = credential.id,
      credentialIdOpt = Some(credential.id),
      owner = newOwner.getOrElse(old.owner),
      comment = newComment.orElse(old.comment),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
  }

  /**
   * The files and directories right under the URL, which must lie in an external location unless
   * a storage credential is named; at most `maxResults` of them.
   */
  override def listObjectsInExternalLocation(
      url: URI,
      credentialName: Option[String],
      maxResults: Option[Int]): Seq[FileInfo] = {
    state.synchronized {
      credentialName match {
        case Some(name) => getStorageCredential(name)
        case None =>
          val path = new Path(url).toString
          if (!state.externalLocations.values.exists { location =>
              val root = new Path(location.url).toString
              path == root || path.startsWith(root.stripSuffix("/") + "/")
            }) {
            throw new NoSuchExternalLocationException(url.toString)
          }
      }
    }
    val path = new Path(url)
    val fs = path.getFileSystem(new Configuration())
    val files = fs.listStatus(path).toSeq.map { status =>
      FileInfo(status.getPath.toString, status.getPath.getName,
        if (status.isDirectory) 0L else status.getLen, status.getModificationTime)
    }
    maxResults.map(files.take).getOrElse(files)
  }

  /** A share of the current user, who owns it, with no data objects. */
  override def createShare(name: String, comment: Option[String]): ShareInfo =
    sharing.synchronized {
      if (sharing.shares.contains(name)) throw new ShareAlreadyExistsException(name)
      val now = System.currentTimeMillis()
      val share = ShareInfo(name, now, currentUser, comment, Some(currentUser), Some(now),
        Some(currentUser))
      sharing.shares(name) = share
      share
    }

  override def updateShare(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject],
      dataObjectsToRemove: Seq[SharedDataObject]): ShareInfo =
    updateShare2(name, dataObjectsToAdd, dataObjectsToRemove, None, None, None)

  /**
   * The data objects to add are stamped with the time and the current user; those to remove are
   * matched by name.
   */
  override def updateShare2(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject],
      dataObjectsToRemove: Seq[SharedDataObject],
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String]): ShareInfo = sharing.synchronized {
    val share = sharing.shares.getOrElse(name, throw new NoSuchShareException(name))
    newName.filter(sharing.shares.contains).foreach { n =>
      throw new ShareAlreadyExistsException(n)
    }
    val now = System.currentTimeMillis()
    val removed = dataObjectsToRemove.map(_.name).toSet
    val updated = share.copy(
      name = newName.getOrElse(name),
      comment = newComment.orElse(share.comment),
      owner = newOwner.orElse(share.owner),
      updatedAt = Some(now),
      updatedBy = Some(currentUser),
      sharedDataObjects = share.sharedDataObjects.filterNot(o => removed(o.name)) ++
        dataObjectsToAdd.map(_.copy(addedAt = now, addedBy = currentUser)))
    sharing.shares -= name
    sharing.shares(updated.name) = updated
    updated
  }

  override def getShare(name: String, includeSharedData: Boolean): ShareInfo =
    sharing.synchronized {
      val share = sharing.shares.getOrElse(name, throw new NoSuchShareException(name))
      if (includeSharedData) share else share.copy(sharedDataObjects = Nil)
    }

  /** A recipient of the current user, who owns it, with no tokens. */
  override def createRecipient(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String],
      globalMetastoreId: Option[String],
      properties: Option[Map[String, String]]): RecipientInfo = sharing.synchronized {
    if (sharing.recipients.contains(name)) throw new RecipientAlreadyExistsException(name)
    val now = System.currentTimeMillis()
    val recipient = RecipientInfo(name, now, currentUser, comment, Nil, authenticationType,
      properties = properties, updatedAt = Some(now), updatedBy = Some(currentUser),
      owner = Some(currentUser))
    sharing.recipients(name) = recipient
    recipient
  }

  /** New properties take the place of the former ones. */
  override def updateRecipient(
      name: String,
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String],
      newProperties: Option[Map[String, String]]): RecipientInfo = sharing.synchronized {
    val recipient = sharing.recipients.getOrElse(name, throw new NoSuchRecipientException(name))
    newName.filter(sharing.recipients.contains).foreach { n =>
      throw new RecipientAlreadyExistsException(n)
    }
    val updated = recipient.copy(
      name = newName.getOrElse(name),
      comment = newComment.orElse(recipient.comment),
      owner = newOwner.orElse(recipient.owner),
      properties = newProperties.orElse(recipient.properties),
      updatedAt = Some(System.currentTimeMillis()),
      updatedBy = Some(currentUser))
    sharing.recipients -= name
    sharing.recipients(updated.name) = updated
    updated
  }

  override def getRecipient(name: String): RecipientInfo = sharing.synchronized {
    sharing.recipients.getOrElse(name, throw new NoSuchRecipientException(name))
  }

  /** A provider of the current user, who owns it. */
  override def createProvider(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String]): ProviderInfo = sharing.synchronized {
    if (sharing.providers.contains(name)) throw new ProviderAlreadyExistsException(name)
    val now = System.currentTimeMillis()
    // A token provider keeps the recipient profile it issued: this call gives none, so it is
    // the profile of the first version without an endpoint. A provider on another metastore is
    // not activated by it until it shares with this one.
    val provider = ProviderInfo(name, authenticationType, now, currentUser, now, currentUser,
      comment, Some(currentUser),
      recipientProfileOpt =
        Some(RecipientProfile(1, "")).filter(_ => authenticationType == TokenAuth),
      activatedByProvider = Some(false).filter(_ => authenticationType == DatabricksAuth))
    sharing.providers(name) = provider
    provider
  }

  override def deleteProvider(name: String): Unit = sharing.synchronized {
    sharing.providers.remove(name).getOrElse(throw new NoSuchProviderException(name))
  }

  override def updateProvider(
      name: String,
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String]): ProviderInfo = sharing.synchronized {
    val provider = sharing.providers.getOrElse(name, throw new NoSuchProviderException(name))
    newName.filter(sharing.providers.contains).foreach { n =>
      throw new ProviderAlreadyExistsException(n)
    }
    val updated = provider.copy(
      name = newName.getOrElse(name),
      comment = newComment.orElse(provider.comment),
      owner = newOwner.orElse(provider.owner),
      updatedAt = System.currentTimeMillis(),
      updatedBy = currentUser)
    sharing.providers -= name
    sharing.providers(updated.name) = updated
    updated
  }

  override def getProvider(providerName: String): ProviderInfo = sharing.synchronized {
    sharing.providers.getOrElse(providerName, throw new NoSuchProviderException(providerName))
  }

  /**
   * Registers a pipeline that keeps its tables (its event log among them) in a schema of its own
   * in the target catalog.
   */
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo = state.synchronized {
    val schema = createSchema("__pipeline_" + id.id.toString.replace("-", ""),
      targetCatalogName, storageRoot, None, Map.empty)
    val info = PipelineInfo(id, targetCatalogName, schema.fullName, hasWorkspaceDefinition,
      storageRoot)
    state.pipelines(id) = info
    info
  }

  override def getPipeline(id: PipelineId): PipelineInfo = state.synchronized {
    state.pipelines.getOrElse(id, throw UnityCatalogServiceException(None, "NOT_FOUND", None,
      s"Pipeline ${id.id} not found"))
  }

  override def setSecurableTags(
      securableIdentifier: SecurableIdentifier,
      tags: Seq[String]): Unit = state.synchronized {
    securedTable(securableIdentifier)
    state.tags(securableIdentifier) = state.tags.getOrElse(securableIdentifier, Set.empty) ++ tags
  }

  override def unsetSecurableTags(
      securableIdentifier: SecurableIdentifier,
      tags: Seq[String]): Unit = state.synchronized {
    securedTable(securableIdentifier)
    state.tags(securableIdentifier) = state.tags.getOrElse(securableIdentifier, Set.empty) -- tags
  }

  override def setColumnTags(
      tableIdentifier: TableSecurableIdentifier,
      columnName: String,
      tags: Seq[String]): Unit = state.synchronized {
    val key = (tableIdentifier, securedColumn(tableIdentifier, columnName))
    state.columnTags(key) = state.columnTags.getOrElse(key, Set.empty) ++ tags
  }

  override def unsetColumnTags(
      tableIdentifier: TableSecurableIdentifier,
      columnName: String,
      tags: Seq[String]): Unit = state.synchronized {
    val key = (tableIdentifier, securedColumn(tableIdentifier, columnName))
    state.columnTags(key) = state.columnTags.getOrElse(key, Set.empty) -- tags
  }

  /** The table a securable names, which must exist; None for other securables. */
  private def securedTable(securable: SecurableIdentifier): Option[TableInfo] = securable match {
    case TableSecurableIdentifier(Some(catalog), Some(schema), table) =>
      Some(storedTable(catalog, schema, table))
    case _ => None
  }

  /** The name of the column of the table, which must have it. */
  private def securedColumn(table: TableSecurableIdentifier, columnName: String): String =
    securedTable(table).flatMap(_.columns.map(_.field.name).find(_.equalsIgnoreCase(columnName)))
      .getOrElse(throw new NoSuchColumnException(table.table, columnName))
}

object InMemoryManagedCatalogClient {

  /**
   * The objects of the metastore. Every client of the JVM sees the same ones, as every client of
   * one service does.
   */
  private object state {
    var metastoreName: String = "metastore"
    val catalogs = mutable.LinkedHashMap[String, CatalogInfo]()
    val schemas = mutable.LinkedHashMap[(String, String), SchemaInfo]()
    val tables = mutable.LinkedHashMap[(String, String, String), TableInfo]()
    val deletedTables = mutable.ArrayBuffer[TableInfo]()
    val stagingTables = mutable.HashMap[URI, UUID]()
    val volumes = mutable.LinkedHashMap[(String, String, String), VolumeInfo]()
    val functions = mutable.LinkedHashMap[(String, String, String), FunctionInfo]()
    val externalLocations = mutable.LinkedHashMap[String, ExternalLocationInfo]()
    val storageCredentials = mutable.LinkedHashMap[String, StorageCredentialInfo]()
    val pipelines = mutable.HashMap[PipelineId, PipelineInfo]()
    val tags = mutable.HashMap[SecurableIdentifier, Set[String]]()
    val columnTags = mutable.HashMap[(TableSecurableIdentifier, String), Set[String]]()
  }

  private val metastoreId: UUID = UUID.randomUUID()

  private def currentUser: String = UserGroupInformation.getCurrentUser.getShortUserName

  private def metastoreRoot: String = {
    SparkSession.getActiveSession
      .map(_.conf.get(StaticSQLConf.WAREHOUSE_PATH.key))
      .getOrElse(new Path(System.getProperty("java.io.tmpdir"), "metastore").toString)
  }

  /** The shares, recipients and providers of the metastore, by name. */
  private object sharing {
    val shares = mutable.LinkedHashMap[String, ShareInfo]()
    val recipients = mutable.LinkedHashMap[String, RecipientInfo]()
    val providers = mutable.LinkedHashMap[String, ProviderInfo]()
  }
}

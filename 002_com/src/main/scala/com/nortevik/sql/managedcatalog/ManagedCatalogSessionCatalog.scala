package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.Locale

import scala.collection.mutable

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import com.nortevik.sql.acl.{
  CatalogSecurableIdentifier,
  SchemaSecurableIdentifier,
  SecurableIdentifier,
  TableSecurableIdentifier,
  VolumeSecurableIdentifier
}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.{FunctionIdentifier, SchemaIdentifier, TableIdentifier,
  VolumeIdentifier}
import org.apache.spark.sql.catalyst.analysis.{NoSuchCatalogException, NoSuchDatabaseException}
import org.apache.spark.sql.catalyst.catalog.{
  CatalogDatabase,
  CatalogDatabaseEdge,
  CatalogMetadata,
  CatalogTable,
  CatalogTableType,
  SessionCatalog,
  SessionCatalogImpl
}
import org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps
import org.apache.spark.sql.connector.catalog.CatalogManagerEdge
import org.apache.spark.sql.execution.datasources.v2.unitycatalog.UnityCatalogTableUtils
import org.apache.spark.sql.internal.SessionStateEdge.SessionState

/**
 * The session catalog of a session that knows the managed catalog (Unity Catalog). It is a
 * session catalog over the same external catalog, registries, parser and loaders as the legacy
 * session catalog it wraps, with its own temporary views and current schema, and it keeps the
 * session's current catalog: the legacy session catalog or a catalog of the managed catalog.
 * Tables of a catalog other than the built-in one are kept by the managed catalog.
 */
class ManagedCatalogSessionCatalog(
    hadoopConf: Configuration,
    legacyBuilder: => SessionCatalog,
    managedCatalogBuilder: => ManagedCatalog)
  extends SessionCatalogImpl(
    () => legacyBuilder.externalCatalog,
    () => legacyBuilder.globalTempViewManager,
    ManagedCatalogSessionCatalog.impl(legacyBuilder).functionRegistry,
    ManagedCatalogSessionCatalog.impl(legacyBuilder).tableFunctionRegistry,
    hadoopConf,
    ManagedCatalogSessionCatalog.impl(legacyBuilder).parser,
    ManagedCatalogSessionCatalog.impl(legacyBuilder).functionResourceLoader,
    ManagedCatalogSessionCatalog.impl(legacyBuilder).functionExpressionBuilder)
  with Logging {

  import ManagedCatalogSessionCatalog._

  /** The managed catalog, built on first use. */
  lazy val managedCatalog: ManagedCatalog = managedCatalogBuilder

  @volatile private var currentCatalog: String = LEGACY_SESSION_CATALOG_NAME

  /**
   * The catalog that table names without one name inside [[withCatalog]] on this thread, if any
   * (threads started inside do not take it over).
   */
  private val catalogOfCall = new ThreadLocal[Option[String]] {
    override def initialValue: Option[String] = None
  }

  /** The metastores this session has used. */
  private val usedMetastores = mutable.Set.empty[Metastore]

  def getCurrentCatalog(): String = currentCatalog

  /** The legacy session catalog (by either of its names) is the built-in catalog. */
  def isBuiltinCatalog(catalogName: String): Boolean = {
    catalogName.equalsIgnoreCase(LEGACY_SESSION_CATALOG_NAME) ||
      catalogName.equalsIgnoreCase(CatalogManagerEdge.SESSION_CATALOG_NAME)
  }

  /** Whether the catalog is the session catalog, i.e. the built-in (Hive metastore) one. */
  def isSessionCatalog(catalogName: String): Boolean = isBuiltinCatalog(catalogName)

  /** The legacy session catalog always exists; any other name is asked of the managed catalog. */
  def catalogExists(catalogName: String): Boolean = {
    isBuiltinCatalog(catalogName) || managedCatalog.catalogExists(catalogName)
  }

  /** Makes an existing catalog the current one. */
  def setCurrentCatalog(catalogName: String): Unit = {
    if (!catalogExists(catalogName)) {
      throw new NoSuchCatalogException(catalogName)
    }
    setCurrentCatalogWithoutCheck(catalogName)
  }

  def setCurrentCatalogWithoutCheck(catalogName: String): Unit = {
    currentCatalog = catalogName
  }

  def resetCurrentCatalog(): Unit = {
    currentCatalog = LEGACY_SESSION_CATALOG_NAME
  }

  /**
   * Runs `f` with table names that name no catalog taken as names in `catalogName`, whatever the
   * current catalog: the V2 catalog of `catalogName` hands names on without their catalog.
   */
  def withCatalog[T](catalogName: String)(f: => T): T = {
    val previous = catalogOfCall.get()
    catalogOfCall.set(Some(catalogName))
    try f finally catalogOfCall.set(previous)
  }

  /** The catalog of a table name that names none. */
  private def catalogOfTableName: String = catalogOfCall.get().getOrElse(currentCatalog)

  /** The names of the catalogs the current user can use. */
  def listCatalogs(): Seq[String] = listCatalogs("*")

  def listCatalogs(pattern: String): Seq[String] = managedCatalog.listCatalogs(pattern).map(_.name)

  /** Whether the table is kept by the managed catalog, or is a table of its own provider. */
  def isUnityCatalogTable(table: Option[CatalogTable]): Boolean = table.exists { t =>
    UnityCatalogTableUtils.isUnityCatalogTable(t) || isUnityCatalogTable(t.identifier)
  }

  /** Whether the named table is kept by the managed catalog rather than the built-in one. */
  def isUnityCatalogTable(name: TableIdentifier): Boolean = inManagedCatalog(name)

  /** Notes that the session used the given metastore. */
  def recordMetastoreUsage(metastore: Metastore): Unit = usedMetastores.synchronized {
    if (usedMetastores.add(metastore)) {
      logInfo(s"Session used metastore $metastore")
    }
  }

  /** A name of a catalog object as this catalog keeps it: lower case unless case sensitive. */
  def formatObjectName(name: String): String = format(name)

  /** The schema of the current catalog, when the current schema is set in a managed catalog. */
  override def setCurrentDatabase(db: String): Unit = {
    if (isBuiltinCatalog(currentCatalog)) {
      super.setCurrentDatabase(db)
    } else {
      val dbName = format(db)
      if (!managedCatalog.schemaExists(currentCatalog, dbName)) {
        throw new NoSuchDatabaseException(dbName)
      }
      synchronized { currentDb = dbName }
    }
  }

  /** Qualifies the name with the current schema and catalog where it names none. */
  override def qualifyIdentifier(ident: TableIdentifier): TableIdentifier = {
    val catalog = ident.catalog.getOrElse(catalogOfTableName)
    if (isBuiltinCatalog(catalog)) {
      super.qualifyIdentifier(ident)
    } else {
      TableIdentifier(
        format(ident.table),
        Some(format(ident.database.getOrElse(getCurrentDatabase))),
        Some(catalog))
    }
  }

  /** A function name likewise: stock qualification names the built-in catalog. */
  override def qualifyIdentifier(ident: FunctionIdentifier): FunctionIdentifier = {
    val catalog = ident.catalog.getOrElse(currentCatalog)
    if (isBuiltinCatalog(catalog)) {
      super.qualifyIdentifier(ident)
    } else {
      FunctionIdentifier(
        format(ident.funcName),
        Some(format(ident.database.getOrElse(getCurrentDatabase))),
        Some(catalog))
    }
  }

  def qualifyIdentifier(ident: SchemaIdentifier): SchemaIdentifier =
    SchemaIdentifier(format(ident.schema), Some(ident.catalog.getOrElse(currentCatalog)))

  def qualifyIdentifier(ident: VolumeIdentifier): VolumeIdentifier = VolumeIdentifier(
    format(ident.volName),
    Some(format(ident.schema.getOrElse(getCurrentDatabase))),
    Some(ident.catalog.getOrElse(currentCatalog)))

  /** A table name of one to three parts (catalog, schema, table), qualified. */
  def qualifyMultiIdentifier(nameParts: Seq[String]): TableIdentifier = nameParts match {
    case Seq(table) => qualifyIdentifier(TableIdentifier(table))
    case Seq(schema, table) => qualifyIdentifier(TableIdentifier(table, Some(schema)))
    case Seq(catalog, schema, table) =>
      qualifyIdentifier(TableIdentifier(table, Some(schema), Some(catalog)))
    case _ => throw ManagedCatalogErrors.invalidTableIdentifier(nameParts.mkString("."))
  }

  private def inManagedCatalog(ident: TableIdentifier): Boolean =
    !isBuiltinCatalog(ident.catalog.getOrElse(catalogOfTableName))

  override def createTable(
      tableDefinition: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean = true): Unit = {
    if (inManagedCatalog(tableDefinition.identifier)) {
      val qualified = tableDefinition.copy(identifier = qualifyIdentifier(tableDefinition.identifier))
      // A managed table given no place lies where the managed catalog gives it one, as the
      // built-in catalog places its managed tables.
      val located = if (qualified.tableType != CatalogTableType.MANAGED) qualified else {
        qualified.copy(storage = qualified.storage.copy(locationUri = qualified.storage.locationUri
          .orElse(Some(defaultTablePath(qualified.identifier)))))
      }
      managedCatalog.createTable(located, ignoreIfExists, validateLocation)
    } else {
      super.createTable(tableDefinition, ignoreIfExists, validateLocation)
    }
  }

  /** A table of a managed catalog lies where the managed catalog gives it a place. */
  override def defaultTablePath(tableIdent: TableIdentifier): URI = {
    if (inManagedCatalog(tableIdent)) {
      managedCatalog.defaultTablePath(qualifyIdentifier(tableIdent))
    } else {
      super.defaultTablePath(tableIdent)
    }
  }

  /** Validates the creation of a table of a managed catalog without creating it. */
  def createTableDryRun(tableDefinition: CatalogTable, ignoreIfExists: Boolean): Unit = {
    val qualified = tableDefinition.copy(identifier = qualifyIdentifier(tableDefinition.identifier))
    managedCatalog.createTable(qualified, ignoreIfExists, validateLocation = true, dryRun = true)
  }

  override def tableExists(name: TableIdentifier): Boolean = {
    if (inManagedCatalog(name)) {
      managedCatalog.tableExists(qualifyIdentifier(name))
    } else {
      super.tableExists(name)
    }
  }

  override def getTableRawMetadata(name: TableIdentifier): CatalogTable = {
    if (inManagedCatalog(name)) {
      managedCatalog.getTableRawMetadata(qualifyIdentifier(name))
    } else {
      super.getTableRawMetadata(name)
    }
  }

  def updateCatalog(catalogName: String, change: CatalogChange): CatalogMetadata =
    managedCatalog.updateCatalog(catalogName, change)

  /** The metadata of a schema of the given catalog: the built-in one or a managed one. */
  def getDatabaseMetadata(catalogName: String, db: String): CatalogDatabase = {
    if (isBuiltinCatalog(catalogName)) {
      super.getDatabaseMetadata(db)
    } else {
      managedCatalog.getSchemaMetadata(catalogName, format(db))
    }
  }

  /** The managed catalog of [[withCatalog]], whose schemas a schema call names, if any. */
  private def managedCatalogOfCall: Option[String] =
    catalogOfCall.get().filterNot(isBuiltinCatalog)

  override def getDatabaseMetadata(db: String): CatalogDatabase =
    getDatabaseMetadata(catalogOfCall.get().getOrElse(LEGACY_SESSION_CATALOG_NAME), db)

  /** A schema of the catalog of [[withCatalog]] is created there, any other in the built-in one. */
  override def createDatabase(dbDefinition: CatalogDatabase, ignoreIfExists: Boolean): Unit = {
    managedCatalogOfCall match {
      case Some(catalog) => managedCatalog.createSchema(CatalogDatabaseEdge(
        format(dbDefinition.name), dbDefinition.description, dbDefinition.locationUri,
        dbDefinition.properties, catalogName = Some(catalog)), ignoreIfExists)
      case None => super.createDatabase(dbDefinition, ignoreIfExists)
    }
  }

  override def databaseExists(db: String): Boolean = managedCatalogOfCall
    .map(managedCatalog.schemaExists(_, format(db))).getOrElse(super.databaseExists(db))

  override def listDatabases(): Seq[String] = managedCatalogOfCall
    .map(managedCatalog.listSchemas(_, "*").map(_.name)).getOrElse(super.listDatabases())

  override def listDatabases(pattern: String): Seq[String] = managedCatalogOfCall
    .map(managedCatalog.listSchemas(_, pattern).map(_.name)).getOrElse(super.listDatabases(pattern))

  override def dropDatabase(db: String, ignoreIfNotExists: Boolean, cascade: Boolean): Unit = {
    managedCatalogOfCall match {
      case Some(catalog) =>
        managedCatalog.dropSchema(catalog, format(db), ignoreIfNotExists, cascade)
      case None => super.dropDatabase(db, ignoreIfNotExists, cascade)
    }
  }

  /** A schema of a managed catalog is altered there, any other in the built-in catalog. */
  override def alterDatabase(dbDefinition: CatalogDatabase): Unit = {
    if (dbDefinition.catalogName.exists(!isBuiltinCatalog(_))) {
      managedCatalog.alterSchema(dbDefinition)
    } else {
      super.alterDatabase(dbDefinition)
    }
  }

  override def alterTable(tableDefinition: CatalogTable): Unit = {
    if (inManagedCatalog(tableDefinition.identifier)) {
      val qualified = qualifyIdentifier(tableDefinition.identifier)
      managedCatalog.alterTable(
        qualified, tableDefinition.copy(identifier = qualified), dryRun = false)
    } else {
      super.alterTable(tableDefinition)
    }
  }

  /** A table of a managed catalog is dropped there, where it can be undropped. */
  override def dropTable(
      name: TableIdentifier,
      ignoreIfNotExists: Boolean,
      purge: Boolean): Unit = {
    if (inManagedCatalog(name)) {
      managedCatalog.dropTable(qualifyIdentifier(name), ignoreIfNotExists, purge)
    } else {
      super.dropTable(name, ignoreIfNotExists, purge)
    }
  }

  def undropTable(name: TableIdentifier): Unit = managedCatalog.undropTable(qualifyIdentifier(name))

  def undropTableById(id: TableId): Unit = managedCatalog.undropTableById(id)

  /** The dropped tables of the given schema, or of the current schema when none is given. */
  def listDeletedTables(
      schema: Option[SchemaIdentifier],
      maxResults: Option[Int]): Seq[TableInfo] = {
    val qualified = qualifyIdentifier(schema.getOrElse(SchemaIdentifier(getCurrentDatabase, None)))
    managedCatalog.listDeletedTables(qualified.catalog.get, qualified.schema, maxResults)
  }

  def setSecurableTags(securable: SecurableIdentifier, tags: Seq[String]): Unit =
    managedCatalog.setSecurableTags(qualifySecurable(securable), tags)

  def unsetSecurableTags(securable: SecurableIdentifier, tags: Seq[String]): Unit =
    managedCatalog.unsetSecurableTags(qualifySecurable(securable), tags)

  def setColumnTags(table: TableSecurableIdentifier, columnName: String, tags: Seq[String]): Unit =
    managedCatalog.setColumnTags(qualifyTableSecurable(table), columnName, tags)

  def unsetColumnTags(
      table: TableSecurableIdentifier,
      columnName: String,
      tags: Seq[String]): Unit =
    managedCatalog.unsetColumnTags(qualifyTableSecurable(table), columnName, tags)

  /** The securable with the current catalog and schema where the statement named none. */
  private def qualifySecurable(securable: SecurableIdentifier): SecurableIdentifier =
    securable match {
      case CatalogSecurableIdentifier(None) => CatalogSecurableIdentifier(Some(currentCatalog))
      case SchemaSecurableIdentifier(catalog, schema) =>
        val qualified = qualifyIdentifier(SchemaIdentifier(schema, catalog))
        SchemaSecurableIdentifier(qualified.catalog, qualified.schema)
      case table: TableSecurableIdentifier => qualifyTableSecurable(table)
      case VolumeSecurableIdentifier(volume) => VolumeSecurableIdentifier(qualifyIdentifier(volume))
      case other => other
    }

  private def qualifyTableSecurable(table: TableSecurableIdentifier): TableSecurableIdentifier = {
    val qualified = qualifyIdentifier(TableIdentifier(table.table, table.schema, table.catalog))
    TableSecurableIdentifier(qualified.catalog, qualified.database, qualified.table)
  }

  /** The path qualified by its file system, as the session catalog qualifies table locations. */
  protected def makeQualifiedPath(path: URI): URI = {
    val hadoopPath = new Path(path)
    val fs = hadoopPath.getFileSystem(hadoopConf)
    fs.makeQualified(hadoopPath).toUri
  }

  /** Whether the name is a temporary view of the session, local or global. */
  def isTemporaryTable(name: TableIdentifier): Boolean = isTempView(name)

  /**
   * The tables of a schema of the given catalog, the built-in one or a managed one, whose names
   * match the pattern; with the local temporary views that match it when asked.
   */
  def listTables(
      catalogName: String,
      db: String,
      pattern: String,
      includeLocalTempViews: Boolean): Seq[TableIdentifier] = {
    if (isBuiltinCatalog(catalogName)) {
      super.listTables(db, pattern, includeLocalTempViews)
    } else {
      val tables = managedCatalog.listTables(catalogName, format(db), pattern).map(_.identifier)
      if (includeLocalTempViews) tables ++ listLocalTempViews(pattern) else tables
    }
  }

  /** The tables of a schema of the catalog of [[withCatalog]], or else of the built-in one. */
  override def listTables(
      db: String,
      pattern: String,
      includeLocalTempViews: Boolean): Seq[TableIdentifier] = {
    listTables(catalogOfCall.get().getOrElse(LEGACY_SESSION_CATALOG_NAME), db, pattern,
      includeLocalTempViews)
  }

  /**
   * A name of the built-in catalog qualified with its schema (the current schema where it names
   * none) and the built-in catalog's name; temporary views are left as they are.
   */
  def qualifyLegacyIdentifier(ident: TableIdentifier): TableIdentifier = {
    if (isTemporaryTable(ident)) {
      ident
    } else {
      TableIdentifier(
        format(ident.table),
        Some(format(ident.database.getOrElse(getCurrentDatabase))),
        Some(LEGACY_SESSION_CATALOG_NAME))
    }
  }

  /**
   * Alters the managed catalog's table `oldName` into `tableDefinition`, whose name may differ
   * (the table is then renamed); with `dryRun` the change is only validated.
   */
  def alterTableWithRename(
      oldName: TableIdentifier,
      tableDefinition: CatalogTable,
      dryRun: Boolean): Unit = {
    val qualified = tableDefinition.copy(identifier = qualifyIdentifier(tableDefinition.identifier))
    managedCatalog.alterTable(qualifyIdentifier(oldName), qualified, dryRun)
  }
}

object ManagedCatalogSessionCatalog {
  /** Name of the legacy session catalog among the managed catalog's catalogs. */
  val LEGACY_SESSION_CATALOG_NAME = "hive_metastore"

  /** Name of the catalog that holds the system tables. */
  val SYSTEM_CATALOG = "system"

  /** A metastore a session can use. */
  sealed trait Metastore

  case object UnityCatalog extends Metastore

  private def impl(catalog: SessionCatalog): SessionCatalogImpl =
    catalog.asInstanceOf[SessionCatalogImpl]

  /** The members the fork's SessionState held. */
  implicit class SessionStateEdgeOps(state: SessionState) {
    def managedCatalogSessionCatalog: ManagedCatalogSessionCatalog =
      state.catalog.asInstanceOf[ManagedCatalogSessionCatalog]
  }
}

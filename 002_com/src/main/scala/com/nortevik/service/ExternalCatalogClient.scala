/*
 * Implements Spark's ExternalCatalog by turning catalog calls into CatalogOperation requests, sent
 * through the client that SparkClientManager.getForCurrentSession returns. Most methods build one
 * request, wrap every scalar argument in Some, and turn richer catalog objects (databases, tables,
 * schemas, statistics, partitions, expressions, functions) into protobuf form with a
 * ProtoSerializer instance. Methods that return data read the matching field of the response,
 * unwrap it with Option.get, and deserialize it back into Spark catalog types, so a response
 * without that field fails with NoSuchElementException. No state is kept in the class: the session
 * client is looked up again on every call, and the Hive-specific load methods throw without
 * sending anything.
 */
package com.nortevik.service

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.analysis.NoSuchPartitionException
import org.apache.spark.sql.catalyst.catalog.{CatalogDatabase, CatalogFunction, CatalogStatistics, CatalogTable, CatalogTablePartition, ExternalCatalog}
import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation.{AlterDatabase, AlterFunction, AlterPartitions, AlterTable, AlterTableSchema, AlterTableStats, CreateDatabase, CreateFunction, CreatePartitions, CreateTable, DatabaseExists, DropDatabase, DropFunction, DropPartitions, DropTable, FunctionExists, GetDatabase, GetFunction, GetPartition, GetTable, GetTablesByName, ListDatabases, ListFunctions, ListPartitionNames, ListPartitions, ListPartitionsByFilter, ListTables, ListViews, RenameFunction, RenamePartitions, RenameTable, TableExists}
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.ProtoSerializer.{newInstance => newSerializer}

// Implementation of the external catalog that forwards all public API
// calls to catalogOperation.
// Note that several Hive specific APIs are not supported.
class ExternalCatalogClient() extends ExternalCatalog {
  /**
   * The database definition is serialized before sending, and the response is ignored because the
   * method returns Unit.
   */
  override def createDatabase(dbDefinition: CatalogDatabase, ignoreIfExists: Boolean): Unit = {
    SparkClientManager.getForCurrentSession()
      .catalogOperation(CatalogOperation()
        .withCreateDatabase(CreateDatabase(
          dbDefinition = Some(newSerializer.serializeCatalogDatabase(dbDefinition)),
          ignoreIfExists = Some(ignoreIfExists)
        )))
  }

  /**
   * Both flags are forwarded as given, so whether a missing or non-empty database raises an error
   * is decided by whatever handles the request.
   */
  override def dropDatabase(db: String, ignoreIfNotExists: Boolean, cascade: Boolean): Unit = {
    SparkClientManager
      .getForCurrentSession().catalogOperation(CatalogOperation()
      .withDropDatabase(DropDatabase(
        db = Some(db),
        ignoreIfNotExists = Some(ignoreIfNotExists),
        cascade = Some(cascade)
      )))
  }

  /**
   * The whole database definition is sent, not just the changed fields.
   */
  override def alterDatabase(dbDefinition: CatalogDatabase): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterDatabase(AlterDatabase(dbDefinition = Some(newSerializer.serializeCatalogDatabase(dbDefinition)))))
  }

  /**
   * Option.get throws NoSuchElementException if the response has no getDatabaseResponse, before
   * deserialization is attempted.
   */
  override def getDatabase(db: String): CatalogDatabase = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withGetDatabase(GetDatabase(db = Some(db))))
    newSerializer.deserializeCatalogDatabase(resp.resp.getDatabaseResponse.get.getDatabase)
  }

  /**
   * The existence flag comes from the remote response, so the answer is never cached here.
   */
  override def databaseExists(db: String): Boolean = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withDatabaseExists(DatabaseExists(db = Some(db))))
    resp.resp.databaseExistsResponse.get.getExists
  }

  /**
   * A None db field means list with no pattern; the overload below puts its pattern into the same
   * db field.
   */
  override def listDatabases(): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListDatabases(ListDatabases(db = None)))
    resp.resp.listDatabasesResponse.get.databases
  }

  /**
   * The pattern is sent unchanged in the db field of ListDatabases.
   */
  override def listDatabases(pattern: String): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListDatabases(ListDatabases(db = Some(pattern))))
    resp.resp.listDatabasesResponse.get.databases
  }

  /**
   * Nothing is stored, so a call here has no effect on later calls, which all take the database
   * name explicitly.
   */
  override def setCurrentDatabase(db: String): Unit = {
    // The current database is not tracked by this client.
  }

  /**
   * The full table definition is serialized into the request together with ignoreIfExists.
   */
  override def createTable(tableDefinition: CatalogTable, ignoreIfExists: Boolean): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withCreateTable(CreateTable(
        tableDefinition = Some(newSerializer.serializeCatalogTable(tableDefinition)),
        ignoreIfExists = Some(ignoreIfExists))))
  }

  /**
   * purge and ignoreIfNotExists are both forwarded as Some, even when false.
   */
  override def dropTable(db: String, table: String, ignoreIfNotExists: Boolean, purge: Boolean): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withDropTable(DropTable(
        db = Some(db),
        table = Some(table),
        ignoreIfNotExists = Some(ignoreIfNotExists),
        purge = Some(purge)
      )))
  }

  /**
   * Only one db is sent, so the request names old and new table names within that same database.
   */
  override def renameTable(db: String, oldName: String, newName: String): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withRenameTable(RenameTable(
        db = Some(db),
        oldName = Some(oldName),
        newName = Some(newName)
      )))
  }

  /**
   * The complete table definition is serialized, replacing rather than patching what is sent.
   */
  override def alterTable(tableDefinition: CatalogTable): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterTable(AlterTable(
        tableDefinition = Some(newSerializer.serializeCatalogTable(tableDefinition))
      )))
  }

  /**
   * The new schema is serialized from StructType into the newSchema field.
   */
  override def alterTableDataSchema(db: String, table: String, schema: StructType): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterTableSchema(AlterTableSchema(
        db = Some(db),
        table = Some(table),
        newSchema = Some(newSerializer.serializeStructType(schema))
      )))
  }

  /**
   * A None stats argument leaves the stats field unset, instead of sending an empty statistics
   * value.
   */
  override def alterTableStats(db: String, table: String, stats: Option[CatalogStatistics]): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterTableStats(AlterTableStats(
        db = Some(db),
        table = Some(table),
        stats = stats.map(newSerializer.serializeStatistics(_))
      )))
  }

  /**
   * The returned table is read with Option.get and deserialized into a CatalogTable.
   */
  override def getTable(db: String, table: String): CatalogTable = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withGetTable(GetTable(
        db = Some(db),
        table = Some(table)
      )))
    newSerializer.deserializeCatalogTable(resp.resp.getTableResponse.get.getTable)
  }

  /**
   * Unlike the other arguments, tables is sent as a plain sequence, not wrapped in Some, and the
   * whole response list is deserialized in one call.
   */
  def getTablesByName(db: String, tables: Seq[String]): Seq[CatalogTable] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withGetTablesByName(GetTablesByName(
        db = Some(db),
        tables = tables
      )))
    newSerializer.deserializeCatalogTables(resp.resp.getTablesByNameResponse.get.tables)
  }

  /**
   * Option.get on tableExistsResponse throws if the response lacks that field.
   */
  override def tableExists(db: String, table: String): Boolean = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withTableExists(TableExists(
        db = Some(db),
        table = Some(table)
      )))
    resp.resp.tableExistsResponse.get.getExists
  }

  /**
   * pattern = None marks the unfiltered listing; the overload below sends Some(pattern) in the
   * same request type.
   */
  override def listTables(db: String): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListTables(ListTables(
        db = Some(db),
        pattern = None)))
    resp.resp.listTablesResponse.get.tables
  }

  override def listTables(db: String, pattern: String): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListTables(ListTables(
        db = Some(db),
        pattern = Some(pattern)
      )))
    resp.resp.listTablesResponse.get.tables
  }

  /**
   * Delegates to listTables(db, pattern), so the request sent is the same one listTables sends.
   */
  def listTablesWithoutCheck(db: String, pattern: String): Seq[String] = {
    listTables(db, pattern)
  }

  /**
   * Views are listed with a ListViews request and read from listViewsResponse.views.
   */
  override def listViews(db: String, pattern: String): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListViews(ListViews(
        db = Some(db),
        pattern = Some(pattern)
      )))
    resp.resp.listViewsResponse.get.views
  }

  // The following are Hive specific APIs, it is not supported to use.
  override def loadTable(db: String, table: String, loadPath: String, isOverwrite: Boolean, isSrcLocal: Boolean): Unit = {
    // The exception from notSupported is thrown before any request is built, so nothing reaches
    // the session client.
    throw notSupported()
  }

  override def loadPartition(db: String, table: String, loadPath: String, partition: TablePartitionSpec, isOverwrite: Boolean, inheritTableSpecs: Boolean, isSrcLocal: Boolean): Unit = {
    // Same behaviour as loadTable: the exception is thrown without contacting the session client.
    throw notSupported()
  }

  override def loadDynamicPartitions(db: String, table: String, loadPath: String, partition: TablePartitionSpec, replace: Boolean, numDP: Int): Unit = {
    // Same behaviour as loadTable: the exception is thrown without contacting the session client.
    throw notSupported()
  }

  /**
   * Partitions are serialized one by one with serializePartition, keeping their order in the
   * request.
   */
  override def createPartitions(db: String, table: String, parts: Seq[CatalogTablePartition], ignoreIfExists: Boolean): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withCreatePartitions(CreatePartitions(
        db = Some(db),
        table = Some(table),
        parts = parts.map(newSerializer.serializePartition(_)),
        ignoreIfExists = Some(ignoreIfExists)
      )))
  }

  /**
   * Only partition specs are sent, not full partitions; purge, retainData and ignoreIfNotExists
   * are all forwarded as Some.
   */
  override def dropPartitions(db: String, table: String, partSpecs: Seq[TablePartitionSpec], ignoreIfNotExists: Boolean, purge: Boolean, retainData: Boolean): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withDropPartitions(DropPartitions(
        db = Some(db),
        table = Some(table),
        parts = partSpecs.map(newSerializer.serializePartitionSpec(_)),
        ignoreIfNotExists = Some(ignoreIfNotExists),
        purge = Some(purge),
        retainData = Some(retainData)
      )))
  }

  /**
   * specs and newSpecs are serialized as two separate lists whose order is kept by map; their
   * lengths are not compared here, so pairing by position relies on the caller.
   */
  override def renamePartitions(db: String, table: String, specs: Seq[TablePartitionSpec], newSpecs: Seq[TablePartitionSpec]): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withRenamePartitions(RenamePartitions(
        db = Some(db),
        table = Some(table),
        specs = specs.map(newSerializer.serializePartitionSpec(_)),
        newSpecs = newSpecs.map(newSerializer.serializePartitionSpec(_))
      )))
  }

  /**
   * Full partitions, not just specs, are serialized for the alter request.
   */
  override def alterPartitions(db: String, table: String, parts: Seq[CatalogTablePartition]): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterPartitions(AlterPartitions(
        db = Some(db),
        table = Some(table),
        parts = parts.map(newSerializer.serializePartition(_))
      )))
  }

  /**
   * Reuses getPartitionOption and turns its None into NoSuchPartitionException carrying db, table
   * and spec.
   */
  override def getPartition(db: String, table: String, spec: TablePartitionSpec): CatalogTablePartition =
    getPartitionOption(db, table, spec)
      .getOrElse(throw new NoSuchPartitionException(db, table, spec))

  /**
   * A missing partition comes back as None in part and is returned as None, but a response without
   * getPartitionResponse still throws through Option.get.
   */
  override def getPartitionOption(db: String, table: String, spec: TablePartitionSpec): Option[CatalogTablePartition] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withGetPartition(GetPartition(
        db = Some(db),
        table = Some(table),
        spec = Some(newSerializer.serializePartitionSpec(spec))
      )))
    resp.resp.getPartitionResponse.get.part.map(newSerializer.deserializePartition)
  }

  /**
   * With the default None, the spec field is left unset and the request is not narrowed by a
   * partial spec.
   */
  override def listPartitionNames(db: String, table: String, partialSpec: Option[TablePartitionSpec] = None): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListPartitionNames(ListPartitionNames(
        db = Some(db),
        table = Some(table),
        spec = partialSpec.map(newSerializer.serializePartitionSpec(_))
      )))
    resp.resp.listPartitionNamesResponse.get.names
  }

  /**
   * Delegates with limit 0, which is sent as Some(0).
   */
  override def listPartitions(db: String, table: String, partialSpec: Option[TablePartitionSpec]): Seq[CatalogTablePartition] =
    listPartitions(db, table, partialSpec, 0)

  /**
   * The limit is sent as given; for example the overload above produces limit = Some(0).
   */
  def listPartitions(db: String, table: String, partialSpec: Option[TablePartitionSpec], limit: Int): Seq[CatalogTablePartition] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListPartitions(ListPartitions(
        db = Some(db),
        table = Some(table),
        spec = partialSpec.map(newSerializer.serializePartitionSpec(_)),
        limit = Some(limit)
      )))
    // One serializer instance is created and reused for every returned partition, not one per
    // element.
    val serializer = newSerializer
    resp.resp.listPartitionsResponse.get.parts.map(serializer.deserializePartition(_))
  }

  override def listPartitionsByFilter(db: String, table: String, predicates: Seq[Expression], defaultTimeZoneId: String): Seq[CatalogTablePartition] =
    listPartitionsByFilter(db, table, predicates, defaultTimeZoneId, 0)

  /**
   * Each predicate is serialized with serializeExpr, and the time zone id is forwarded so the
   * predicates can be evaluated remotely.
   */
  def listPartitionsByFilter(db: String, table: String, predicates: Seq[Expression], defaultTimeZoneId: String, limit: Int): Seq[CatalogTablePartition] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListPartitionsByFilter(ListPartitionsByFilter(
        db = Some(db),
        table = Some(table),
        predicates = predicates.map(newSerializer.serializeExpr(_)),
        defaultTimeZoneId = Some(defaultTimeZoneId),
        limit = Some(limit)
      )))
    // The result is read from listPartitionsResponse, the same response field that listPartitions
    // uses, with one shared serializer.
    val serializer = newSerializer
    resp.resp.listPartitionsResponse.get.parts.map(serializer.deserializePartition(_))
  }

  /**
   * The function definition is serialized with serializeCatalogFunction, while the database is
   * sent as a separate field.
   */
  override def createFunction(db: String, func: CatalogFunction): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withCreateFunction(CreateFunction(
        db = Some(db),
        func = Some(newSerializer.serializeCatalogFunction(func))
      )))
  }

  /**
   * Only the database and function name are sent; no existence flag is passed, unlike dropTable.
   */
  override def dropFunction(db: String, funcName: String): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withDropFunction(DropFunction(
        db = Some(db),
        funcName = Some(funcName)
      )))
  }

  /**
   * Sends the whole serialized function, so the function name comes from the CatalogFunction
   * itself.
   */
  override def alterFunction(db: String, func: CatalogFunction): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withAlterFunction(AlterFunction(
        db = Some(db),
        func = Some(newSerializer.serializeCatalogFunction(func))
      )))
  }

  /**
   * Renames within a single database, as renameTable does.
   */
  override def renameFunction(db: String, oldName: String, newName: String): Unit = {
    SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withRenameFunction(RenameFunction(
        db = Some(db),
        oldName = Some(oldName),
        newName = Some(newName)
      )))
  }

  /**
   * Any Throwable, including NoSuchElementException from Option.get, has its stack trace printed
   * and is then rethrown unchanged, so callers still see the original exception.
   */
  override def getFunction(db: String, funcName: String): CatalogFunction = try {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withGetFunction(GetFunction(
        db = Some(db),
        funcName = Some(funcName)
      )))
    newSerializer.deserializeCatalogFunction(resp.resp.getFunctionResponse.get.getFunc)
    // TODO: decide what to log for catalogOperation request, response and error
  } catch {
    case e: Throwable => e.printStackTrace()
      throw e
  }

  /**
   * Existence is read from functionExistsResponse, and Option.get throws if that field is absent.
   */
  override def functionExists(db: String, funcName: String): Boolean = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withFunctionExists(FunctionExists(
        db = Some(db),
        funcName = Some(funcName)
      )))
    resp.resp.functionExistsResponse.get.getExists
  }

  /**
   * The pattern is always sent as Some, since this override has no pattern-free variant.
   */
  override def listFunctions(db: String, pattern: String): Seq[String] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperation(CatalogOperation()
      .withListFunctions(ListFunctions(
        db = Some(db),
        pattern = Some(pattern)
      )))
    resp.resp.listFunctionsResponse.get.functions
  }

  /**
   * Returns rather than throws the SparkException, with an error class, no message parameters and
   * a null cause; callers throw it themselves.
   */
  private def notSupported(): Exception =
    new SparkException("_LEGACY_ERROR_TEMP_DBR_0219", Map.empty, null)
}

package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.service.FileInfo
import com.nortevik.sql.acl.{SecurableIdentifier, TableSecurableIdentifier}
import com.nortevik.sql.catalyst.catalog.RoutineLanguage
import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.managedcatalog.dependency.Dependency
import com.nortevik.sql.managedcatalog.volumes.{VolumeInfo, VolumeOperation}
import com.nortevik.unity.EncryptionDetails
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * Only getCatalog, listCatalogs, getSchema, listSchemas, deleteTable, the three-argument getTable
 * and listTables, and getMetastoreSummary are abstract. Every other member has a body that throws,
 * so an implementation supports an operation only by overriding it. Overloads never forward to one
 * another, so overriding one leaves its siblings throwing. Three failure kinds appear:
 * ManagedCatalogErrors.operationNotSupportedException, a bare UnsupportedOperationException, and
 * NotImplementedError. NotImplementedError is a Scala Error, so a handler matching only Exception
 * lets it pass; NonFatal or Throwable is needed to catch all three.
 */
trait ManagedCatalogClient {

  // ================== //
  // BULK METADATA APIs //
  // ================== //

  /**
   * Get the metadata of all the given securables in one call.
   */
  def bulkGetMetadata(securables: Seq[Securable]): MetadataSnapshotResult = {
    // No default here falls back to per-securable getters. A caller using the bulk path must
    // handle this exception itself.
    throw ManagedCatalogErrors.operationNotSupportedException("bulk get metadata")
  }

  /**
   * Get the metadata of all the given securables in one call, together with their permissions.
   */
  def bulkGetMetadataWithPermissions(
      securables: Seq[Securable]): MetadataSnapshotResultWithPermissions = {
    // This is independent of bulkGetMetadata; supporting one does not enable the other.
    throw ManagedCatalogErrors.operationNotSupportedException(
      "bulk get metadata with permissions")
  }

  // ==================== //
  // CATALOG-RELATED APIs //
  // ==================== //

  /**
   * Get the catalog specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  @throws[NoSuchCatalogException]
  def getCatalog(catalogName: String): CatalogInfo

  /**
   * List all catalogs with names matching a catalog name regex.
   */
  def listCatalogs(catalogNameRegex: String): Seq[CatalogInfo]

  /**
   * Create the catalog.
   *
   * Throws CatalogAlreadyExistsException if the catalog already exists.
   */
  @throws[CatalogAlreadyExistsException]
  def createCatalog(
      name: String,
      comment: Option[String] = None): CatalogInfo = {
    // Scala lets only one alternative of an overloaded method define default arguments. That is
    // why only this first createCatalog has defaults and the other two take every argument
    // explicitly. This exception carries no message, unlike the ManagedCatalogErrors ones, so the
    // operation shows only in the stack trace.
    throw new UnsupportedOperationException()
  }

  /**
   * Create the catalog.
   *
   * Throws CatalogAlreadyExistsException if the catalog already exists.
   */
  @throws[CatalogAlreadyExistsException]
  def createCatalog(
      name: String,
      providerName: Option[String],
      shareName: Option[String],
      comment: Option[String]): CatalogInfo = {
    throw new UnsupportedOperationException()
  }

  /**
   * Create the catalog.
   *
   * Throws CatalogAlreadyExistsException if the catalog already exists.
   */
  @throws[CatalogAlreadyExistsException]
  def createCatalog(
      name: String,
      providerName: Option[String],
      shareName: Option[String],
      storageRoot: Option[URI],
      comment: Option[String]): CatalogInfo = {
    throw new UnsupportedOperationException()
  }

  /**
   * Delete the catalog specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist. NOTE: For the
   * second overload, if "force" is "false" and the catalog isn't empty, a
   * "CatalogNotEmptyException" is thrown. If using the first overload without
   * "force", the operation is always carried out in "cascade"=true mode.
   */
  @throws[NoSuchCatalogException]
  @throws[SystemOwnedResourceIsNotDeletableException]
  def deleteCatalog(name: String): Unit = {
    throw new UnsupportedOperationException()
  }

  /**
   * Delete the catalog specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist. NOTE: For the
   * second overload, if "force" is "false" and the catalog isn't empty, a
   * "CatalogNotEmptyException" is thrown. If using the first overload without
   * "force", the operation is always carried out in "cascade"=true mode.
   */
  @throws[NoSuchCatalogException]
  @throws[SystemOwnedResourceIsNotDeletableException]
  def deleteCatalog(name: String, force: Boolean): Unit = {
    throw new UnsupportedOperationException()
  }

  /**
   * Alter metadata of the catalog specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  @throws[NoSuchCatalogException]
  def updateCatalog(
      name: String,
      newName: Option[String] = None,
      comment: Option[String] = None): CatalogInfo = {
    // Only this overload may carry default arguments. The overload with enableAutoMaintenance does
    // not forward here, and this one does not forward there, so each must be overridden
    // separately.
    throw new UnsupportedOperationException()
  }

  /**
   * Alter metadata of the catalog specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  @throws[NoSuchCatalogException]
  def updateCatalog(
      name: String,
      newName: Option[String],
      comment: Option[String],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): CatalogInfo = {
    throw new UnsupportedOperationException()
  }

  // ===================== //
  // DATABASE-RELATED APIs //
  // ===================== //

  /**
   * Create a database (a.k.a. a schema).
   *
   * Throws NoSuchCatalogException if the parent catalog does not exist.
   * Throws DatabaseAlreadyExistsException if the schema already exists
   */
  @throws[NoSuchCatalogException]
  @throws[DatabaseAlreadyExistsException]
  def createSchema(
      name: String,
      catalogName: String,
      comment: Option[String] = None,
      properties: Map[String, String] = Map.empty): SchemaInfo = {
    // Defaults are allowed only on this overload. The storageRoot overload below is a separate
    // entry point and throws independently.
    throw new UnsupportedOperationException()
  }

  /**
   * Create a database (a.k.a. a schema).
   *
   * Throws NoSuchCatalogException if the parent catalog does not exist.
   * Throws DatabaseAlreadyExistsException if the schema already exists
   */
  @throws[NoSuchCatalogException]
  @throws[DatabaseAlreadyExistsException]
  def createSchema(
      name: String,
      catalogName: String,
      storageRoot: Option[URI],
      comment: Option[String],
      properties: Map[String, String]): SchemaInfo = {
    throw new UnsupportedOperationException()
  }

  /**
   * Delete database (a.k.a. a schema) specified by catalog and schema names.
   *
   * Throws NoSuchCatalogException if the parent catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[SystemOwnedResourceIsNotDeletableException]
  def deleteSchema(catalogName: String, schemaName: String): Unit = {
    throw new UnsupportedOperationException()
  }

  /**
   * Delete database (a.k.a. a schema) specified by catalog and schema names.
   *
   * Throws NoSuchCatalogException if the parent catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[SystemOwnedResourceIsNotDeletableException]
  def deleteSchema(catalogName: String, schemaName: String, force: Boolean): Unit = {
    throw new UnsupportedOperationException()
  }

  /**
   * Get the database (a.k.a. schema) specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def getSchema(catalogName: String, schemaName: String): SchemaInfo


  /**
   * Alter metadata of the database (a.k.a. schema) specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def updateSchema(
      name: String,
      catalogName: String,
      newName: Option[String] = None,
      comment: Option[String] = None,
      properties: Option[Map[String, String]] = None): SchemaInfo = {
    // NotImplementedError is an Error, not an Exception, so callers catching Exception will not
    // intercept it. Defaults live on this overload only.
    throw new NotImplementedError()
  }

  /**
   * Alter metadata of the database (a.k.a. schema) specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def updateSchema(
      name: String,
      catalogName: String,
      newName: Option[String],
      comment: Option[String],
      properties: Option[Map[String, String]],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): SchemaInfo = {
    // The enableAutoMaintenance variant does not forward to the shorter overload.
    throw new NotImplementedError()
  }

  /**
   * List database (a.k.a. schemas) matching a name regex pattern within the parent catalog.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def listSchemas(catalogName: String, schemaNameRegex: String): Seq[SchemaInfo]

  // ================== //
  // TABLE-RELATED APIs //
  // ================== //

  /**
   * Create a table.
   *
   * Throws TableAlreadyExistsException if table already exists
   * Throws NoSuchDatabaseException if the parent database does not exist
   * Throws NoSuchCatalogException if the parent catalog does not exist
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[TableAlreadyExistsException]
  @throws[NoSuchConstraintException]
  @throws[ConstraintAlreadyExistsException]
  @throws[ForeignKeyColumnsMismatchedException]
  @throws[NoSuchColumnException]
  @throws[PrimaryKeyColumnsNullableException]
  def createTable(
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
      rowFilter: Option[RowFilter]): TableInfo = {
    throw new NotImplementedError()
  }

  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[TableAlreadyExistsException]
  @throws[NoSuchConstraintException]
  @throws[ConstraintAlreadyExistsException]
  @throws[ForeignKeyColumnsMismatchedException]
  @throws[NoSuchColumnException]
  def createTableDryRun(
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
      rowFilter: Option[RowFilter]): Unit = {
    throw new NotImplementedError()
  }

  /**
   * Delete a table.
   *
   * Throw "NoSuchTableException" if the table doesn't exist.
   * Otherwise, the table is moved to the trash and ready to be "undropped".
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[SystemOwnedResourceIsNotDeletableException]
  def deleteTable(catalogName: String, schemaName: String, tableName: String): Unit

  /**
   * Undrop a table.
   *
   * Throw "NoSuchTableException" if the table doesn't exist.
   * Otherwise, previously deleted table is restored.
   *
   * @param catalogName catalog name of the table to undrop
   * @param schemaName schema name of the table to undrop
   * @param tableName table name of the table to undrop
   * @param destCatalogName catalog to which the table is recovered
   * @param destSchemaName schema to which the table is recovered
   * @param destTableName new name of the table to be recovered
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  def undropTable(
      catalogName: String,
      schemaName: String,
      tableName: String,
      destCatalogName: Option[String],
      destSchemaName: Option[String],
      destTableName: Option[String]): Unit = {
    // This overload with destination options does not forward to the three-argument undropTable,
    // and the reverse is also true. Passing all three destinations as None is still a separate
    // call path.
    throw new NotImplementedError()
  }

  /**
   * Undrop a table by ID.
   *
   * Throw "NoSuchTableWithIdException" if the table doesn't exist.
   * Otherwise, previously deleted table is restored.
   *
   * @param tableId metastore-unique id of the table. Id uniqueness is guaranteed by the ids'
   *                UUID nature; no metastore id is needed.
   * @param destCatalogName catalog to which the table is recovered
   * @param destSchemaName schema to which the table is recovered
   * @param destTableName new name of the table to be recovered
   */
  @throws[NoSuchTableWithIdException]
  def undropTableById(
      tableId: TableId,
      destCatalogName: Option[String],
      destSchemaName: Option[String],
      destTableName: Option[String]): Unit = {
    // The id alone identifies the table, so no catalog or schema name is needed to locate it, only
    // to pick a destination.
    throw new NotImplementedError()
  }

  /**
   * Undrop a table.
   * Throw "NoSuchTableException" if the table doesn't exist.
   * Otherwise, previously deleted table is restored.
   */
  def undropTable(
      catalogName: String,
      schemaName: String,
      tableName: String): Unit = {
    // This does not forward to the overload with destination options, so overriding that one alone
    // leaves this form throwing.
    throw new NotImplementedError()
  }

  /**
   * Undrop a table by ID.
   * Throw "NoSuchTableWithIdException" if the table doesn't exist.
   * Otherwise, previously deleted table is restored.
   */
  def undropTableById(tableId: TableId): Unit = {
    // This is independent of the destination overload of undropTableById.
    throw new NotImplementedError()
  }

  /**
   * Does the given table exist?
   *
   * Throws NoSuchCatalogException if the parent catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist.
   */
  def tableExists(catalogName: String, schemaName: String, tableName: String): Boolean = {
    // The default throws rather than returning false, so a caller cannot read a failure as "table
    // absent". Overriding getTable does not make this work; it must be overridden separately.
    throw new NotImplementedError()
  }

  /**
   * Get the table specified by name.
   *
   * Throws NoSuchTableException if the table does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  def getTable(catalogName: String, schemaName: String, tableName: String): TableInfo

  /**
   * Get the table specified by name with the provided options.
   *
   * Throws NoSuchTableException if the table does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  def getTable(
      catalogName: String,
      schemaName: String,
      tableName: String,
      getTableOptions: GetTableOptions): TableInfo = {
    // The three-argument getTable is abstract, but this overload is not and does not fall back to
    // it. Passing options to an implementation that skips this override fails even though plain
    // getTable works.
    throw new NotImplementedError()
  }

  /**
   * This calls the three-argument getTable, so an implementation that overrides only the
   * GetTableOptions overload is not reached here. Because that getTable is abstract, this default
   * never throws on its own account; it fails only as getTable does.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  def privilegedGetTable(catalogName: String, schemaName: String, tableName: String): TableInfo = {
    // By default, privileged get table is the same as the regular get table. However,
    // implementations can override it.
    getTable(catalogName, schemaName, tableName)
  }
  /**
   * Alter metadata of the table specified by name.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist.
   * Throws NoSuchTableException if the table does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[PrimaryKeyColumnsNullableException]
  @throws[UnSupportedPropertiesOnSharedTableException]
  def updateTable(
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
      rowFilter: Option[RowFilter]): TableInfo = {
    throw new NotImplementedError()
  }

  /**
   * This adds enableAutoMaintenance to the first updateTable. Neither overload forwards to the
   * other. UnSupportedPropertiesOnSharedTableException is declared only on the first.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[PrimaryKeyColumnsNullableException]
  def updateTable(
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
      rowFilter: Option[RowFilter],
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): TableInfo = {
    throw new NotImplementedError()
  }

  /**
   * newSchemaName sits right after newName, and both are Option[String], as are many neighbours. A
   * positional call that shifts an argument still compiles, so named arguments keep these
   * distinct.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[PrimaryKeyColumnsNullableException]
  def updateTable(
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
      enableAutoMaintenance: Option[AutoMaintenanceFlag]): TableInfo = {
    throw new NotImplementedError()
  }

  /**
   * This mirrors the parameter list of the first updateTable overload. It has no
   * enableAutoMaintenance or newSchemaName, so a dry run cannot cover those changes.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[PrimaryKeyColumnsNullableException]
  @throws[UnSupportedPropertiesOnSharedTableException]
  def updateTableDryRun(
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
      rowFilter: Option[RowFilter]): Unit = {
    throw new NotImplementedError()
  }

  /**
   * Create a table constraint.
   *
   * Throws NoSuchTableException if the table does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[NoSuchConstraintException]
  @throws[ConstraintAlreadyExistsException]
  @throws[ForeignKeyColumnsMismatchedException]
  @throws[NoSuchColumnException]
  @throws[PrimaryKeyColumnsNullableException]
  def createTableConstraint(
      tableName: String,
      catalogName: String,
      schemaName: String,
      constraint: TableConstraint): Unit = {
    throw new NotImplementedError()
  }

  /**
   * Delete table constraint.
   *
   * Throw "NoSuchConstraintException" if the table constraint doesn't exist.
   * Otherwise, the table constraint is deleted.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchTableException]
  @throws[NoSuchConstraintException]
  @throws[AmbiguousConstraintException]
  @throws[DependentConstraintsExistException]
  def deleteTableConstraint(
      tableName: String,
      catalogName: String,
      schemaName: String,
      constraintName: String,
      cascade: Boolean): Unit = {
    throw new NotImplementedError()
  }

  /**
   * List all table that match a name regex pattern within the parent schema.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def listTables(catalogName: String, schemaName: String, tableNameRegex: String): Seq[TableInfo]

  /**
   * List all table that match a name regex pattern within the parent schema.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   * Throws NoSuchDatabaseException if the schema does not exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String,
      getTableOptions: GetTableOptions): Seq[TableInfo] = {
    // This does not fall back to the abstract three-argument listTables, so options are never
    // ignored silently; the call fails instead.
    throw new NotImplementedError()
  }

  /**
   * List all tables that are already deleted but still undroppable in the schema.
   * Returns a list of TableInfo with catalog name, schema name and table name
   * correctly set, i.e. catalog name of the table should be equal to the
   * @param catalogName, etc.
   */
  def listDeletedTables(catalogName: String, schemaName: String): Seq[TableInfo] = {
    // Both listDeletedTables overloads throw independently. The maxResults variant does not trim
    // the result of this one.
    throw ManagedCatalogErrors.operationNotSupportedException("listDeletedTables")
  }

  /**
   * List all tables that are already deleted but still undroppable in the schema.
   * Returns a list of TableInfo with catalog name, schema name and table name
   * correctly set, i.e. catalog name of the table should be equal to the
   * @param catalogName, etc.
   */
  def listDeletedTables(
      catalogName: String,
      schemaName: String,
      maxResults: Option[Int]): Seq[TableInfo] = {
    // maxResults is an Option, so None and Some(n) reach the same override. How None is treated is
    // up to the implementation.
    throw ManagedCatalogErrors.operationNotSupportedException("listDeletedTables")
  }

  /**
   * Get a list of table summaries under a catalog. When schema pattern is set, table summaries
   * under the matching schemas are returned. When table name pattern is set, table summaries
   * with matching table names are returned.
   */
  @throws[NoSuchCatalogException]
  def listTableSummaries(
      catalogName: String,
      schemaNamePattern: Option[String],
      tableNamePattern: Option[String]): Seq[TableSummary] = {
    throw new NotImplementedError()
  }

  // ===================================== //
  // Staging-Table-Related APIs //
  // ===================================== //

  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[TableAlreadyExistsException]
  def createStagingTable(catalogName: String, schemaName: String, tableName: String)
    : StagingTableInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("create staging table")
  }

  // ===================================== //
  // Function-Related APIs (UDF/UDTF/UDAF) //
  // ===================================== //

  /**
   * Create a function.
   *
   * Throws FunctionAlreadyExistsException if the function already exists.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[FunctionAlreadyExistsException]
  def createFunction(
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
  ): FunctionInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("createFunction")
  }

  /**
   * Delete a function.
   * Throws "NoSuchFunctionException" if the function doesn't exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchFunctionException]
  def deleteFunction(catalogName: String, schemaName: String, functionName: String): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("deleteFunction")
  }

  /**
   * Get a function.
   * Throws "NoSuchFunctionException" if the function doesn't exist.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchFunctionException]
  def getFunction(catalogName: String, schemaName: String, functionName: String): FunctionInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("getFunction")
  }

  /**
   * List functions.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  def listFunctions(
      catalogName: String,
      schemaName: String,
      functionNameRegex: String): Seq[FunctionInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("listFunctions")
  }


  // ==================== //
  // METASTORE-RELATED APIs //
  // ==================== //
  def getMetastoreSummary(): MetastoreSummaryInfo

  def updateMetastore(newMetastoreName: Option[String]): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("updateMetastore")
  }

  def getCurrentUserGroups(enforceAccountLevel: Option[Boolean]): Set[String] = {
    throw ManagedCatalogErrors.operationNotSupportedException("getCurrentUserGroups")
  }

  // ==================== //
  // PERMISSION MANAGEMENT-RELATED APIs //
  // ==================== //

  /**
   * Get all the permissions that exist on the securables (Metastore/Catalog/Database/Table) and
   * all their ancestor securables in the Metastore. This call is used in preparation for the
   * resource explorer UI in data explorer. It gets permissions on all the Metastore's securables
   * and then infer implicit permissions.
   *
   * Since this API is used to display permissions on a particular securable to users that have
   * some permissions on that securable and/or its children, this API is optimized to return
   * all permissions on that securable AND its direct children (one-level deep). It returns
   * null as value for securables whose permissions do not exist or will not be returned.
   * However, the caller should be aware that this may also return permissions on indirect
   * children if those are cheaper to get within the same call. you'd either (1) discard it or
   * (2) see how what you can do with it (maybe we're already showing the indirect children?..)
   *
   * The caller might use getPermissions if the permissions of indirect children is desired,
   * or to get the latest result for a particular securable (to account for concurrent updates).
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  def getAllPermissions(securables: Seq[Securable]): SecurablePermissionsList = {
    // This does not build its result from getPermissions, so overriding only getPermissions leaves
    // this throwing.
    throw ManagedCatalogErrors.operationNotSupportedException("getAllPermissions")
  }

  /**
   * Get all the explicit permissions that exist on the specified securable. This
   * call is mainly used for the permissions UI in data explorer.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  def getPermissions(
      securable: Securable,
      principal: Option[String]): PrivilegesList = {
    // getEffectivePermissions depends on this method, so leaving it unimplemented also disables
    // that default.
    throw ManagedCatalogErrors.operationNotSupportedException("get permissions")
  }

  /**
   * Get all the effective permissions (including inherited) that exist on the specified securable.
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  def getEffectivePermissions(
      securable: Securable,
      principal: Option[String]): EffectivePermissionsList = {
    // This default works only if getPermissions is overridden, because the base getPermissions
    // throws. Every explicit grant is copied as-is, with inheritedFromType and inheritedFromName
    // set to None, so nothing is ever reported as inherited, even where an ancestor grant applies.
    // For example, one principal holding two privileges p1 and p2 becomes one
    // EffectivePrivilegeAssignment with two EffectivePrivilege entries, both with inherited-from
    // None, in the same order.
    val permissions = getPermissions(securable, principal)
    val privilegeAssignments = permissions.privilegeAssignments.map(assignment =>
      EffectivePrivilegeAssignment(
        assignment.principal,
        assignment.privileges.map(privilege =>
          EffectivePrivilege(
            privilege = privilege,
            inheritedFromType = None,
            inheritedFromName = None)
        ))
    )
    // The result holds exactly the assignments from getPermissions, one for one. An empty explicit
    // list gives an empty effective list, not an error.
    EffectivePermissionsList(privilegeAssignments)
  }

  /**
   * Update the permissions on securables (Metastore/Catalog/Database/Table).
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  def updatePermissions(
      securable: Securable,
      privilegesDiff: PrivilegesDiff): PrivilegesList = {
    // replacePermissions does not fall back to this diff-based update, and this does not fall back
    // to replacePermissions.
    throw ManagedCatalogErrors.operationNotSupportedException("update permissions")
  }

  /**
   * Update the permissions on securables (Metastore/Catalog/Database/Table).
   *
   * Throws NoSuchCatalogException if the catalog does not exist.
   */
  def replacePermissions(
      securable: Securable,
      privilegesList: PrivilegesList): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("replace permissions")
  }

  def changeSecurableOwner(
      securable: Securable,
      next: String): Unit = {
    // The parameter named next is the owner to set; the error names the operation "alter owner".
    throw ManagedCatalogErrors.operationNotSupportedException("alter owner")
  }

  def changeTableOwnerDryRun(
      tableSecurable: TableSecurable,
      newOwner: String): Unit = {
    // This dry run covers tables only; no dry-run counterpart exists for other securable kinds.
    throw ManagedCatalogErrors.operationNotSupportedException("alter table owner dryrun")
  }

  // ================== //
  // DATA SHARING APIS //
  // ================== //

  /**
   * Create a share.
   */
  @throws[ShareAlreadyExistsException]
  def createShare(
      name: String,
      comment: Option[String] = None): ShareInfo = {
    // Defaults are fine here because createShare has a single alternative.
    throw ManagedCatalogErrors.operationNotSupportedException("create share")
  }

  /**
   * Delete a share.
   */
  @throws[NoSuchShareException]
  def deleteShare(name: String): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("delete share")
  }

  /**
   * Update a share.
   */
  @throws[NoSuchShareException]
  def updateShare(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject] = Nil,
      dataObjectsToRemove: Seq[SharedDataObject] = Nil): ShareInfo = {
    // Both change lists default to Nil. updateShare2 is a separate method, not an overload, so it
    // may have its own signature without defaults, and neither forwards to the other.
    throw ManagedCatalogErrors.operationNotSupportedException("update share")
  }

  /**
   * Update a share.
   */
  @throws[ShareAlreadyExistsException]
  @throws[NoSuchShareException]
  @throws[NoSuchUserException]
  def updateShare2(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject],
      dataObjectsToRemove: Seq[SharedDataObject],
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String]): ShareInfo = {
    // The error text matches updateShare's, so the message alone does not tell which of the two
    // methods failed.
    throw ManagedCatalogErrors.operationNotSupportedException("update share")
  }

  /**
   * Get a share.
   */
  @throws[NoSuchShareException]
  def getShare(name: String, includeSharedData: Boolean = false): ShareInfo = {
    // includeSharedData defaults to false.
    throw ManagedCatalogErrors.operationNotSupportedException("get share")
  }

  /**
   * List shares.
   */
  def listShares(): Seq[ShareInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("list shares")
  }

  /**
   * Get the permissions that are granted on share to users.
   */
  @throws[NoSuchShareException]
  def getSharePermissions(share: String): Seq[RecipientPrivileges] = {
    throw ManagedCatalogErrors.operationNotSupportedException("get share permissions")
  }

  /**
   * Get the share permissions for the recipient on all shares that are accessible to the recipient.
   */
  @throws[NoSuchRecipientException]
  def getRecipientSharePermissions(
      recipient: String): Seq[ShareToPrivileges] = {
    throw ManagedCatalogErrors.operationNotSupportedException("get recipient permissions")
  }

  /**
   * Update the permissions that are granted to users on share.
   */
  @throws[NoSuchShareException]
  def updateSharePermissions(
      share: String,
      changes: Seq[SharePermissionChange]): Seq[RecipientPrivileges] = {
    throw ManagedCatalogErrors.operationNotSupportedException("update share permissions")
  }

  /**
   * Create a recipient.
   */
  @throws[RecipientAlreadyExistsException]
  def createRecipient(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String],
      globalMetastoreId: Option[String],
      properties: Option[Map[String, String]]): RecipientInfo = {
    // The error text mentions a sharing code, although no such parameter appears in this
    // signature.
    throw ManagedCatalogErrors.operationNotSupportedException("create recipient with sharingcode")
  }

  /**
   * Delete a recipient.
   */
  @throws[NoSuchRecipientException]
  def deleteRecipient(name: String): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("delete recipient")
  }

  /**
   * Update a recipient.
   */
  @throws[RecipientAlreadyExistsException]
  @throws[NoSuchRecipientException]
  @throws[NoSuchUserException]
  def updateRecipient(
      name: String,
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String],
      newProperties: Option[Map[String, String]]): RecipientInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("update recipient")
  }

  /**
   * Get a recipient.
   */
  @throws[NoSuchRecipientException]
  def getRecipient(name: String): RecipientInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("get recipient")
  }

  /**
   * List recipients.
   */
  def listRecipients(): Seq[RecipientInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("list recipient")
  }

  /**
   * Create External Location
   */
  @throws[ExternalLocationAlreadyExistsException]
  @throws[ExternalLocationPathAlreadyExistsException]
  @throws[NoSuchStorageCredentialException]
  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String] = None): Unit = {
    // Only this first createExternalLocation may define defaults, which is why comment defaults to
    // None here and is required in the longer overloads.
    throw ManagedCatalogErrors.operationNotSupportedException("create external location")
  }

  /**
   * Create External Location with an access point
   */
  @throws[ExternalLocationAlreadyExistsException]
  @throws[ExternalLocationPathAlreadyExistsException]
  @throws[NoSuchStorageCredentialException]
  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      accessPoint: Option[String]): Unit = {
    // The accessPoint overload does not forward to the shorter one or to the encryption overload;
    // each must be overridden.
    throw ManagedCatalogErrors.operationNotSupportedException("create external location")
  }

  /**
   * Create External Location with encryption details
   */
  @throws[ExternalLocationAlreadyExistsException]
  @throws[ExternalLocationPathAlreadyExistsException]
  @throws[NoSuchStorageCredentialException]
  def createExternalLocation(
    locationName: String,
    url: URI,
    credentialName: String,
    comment: Option[String],
    accessPoint: Option[String],
    encryptionDetails: Option[EncryptionDetails]): Unit = {
      // All three createExternalLocation overloads raise the same message, so the message does not
      // show which arity was called.
      throw ManagedCatalogErrors.operationNotSupportedException("create external location")
  }


  /**
   * Drop External Location
   */
  @throws[NoSuchExternalLocationException]
  def dropExternalLocation(locationName: String, force: Boolean = false): Unit = {
    // force defaults to false. This method has a single alternative, so the default is permitted.
    throw ManagedCatalogErrors.operationNotSupportedException("drop external location")
  }

  /**
   * Get External Location specified by name
   */
  @throws[NoSuchExternalLocationException]
  def getExternalLocation(locationName: String): ExternalLocationInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("get external location")
  }

  /**
   * List all external locations with matching name prefix
   */
  def listExternalLocations(pattern: Option[String]): Seq[ExternalLocationInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("list external locations")
  }

  /**
   * Update metadata of an external location in the metastore.
   */
  @throws[ExternalLocationAlreadyExistsException]
  @throws[ExternalLocationPathAlreadyExistsException]
  @throws[NoSuchExternalLocationException]
  @throws[NoSuchStorageCredentialException]
  @throws[NoSuchUserException]
  def updateExternalLocation(
      locationName: String,
      newLocationName: Option[String] = None,
      newUrl: Option[URI] = None,
      newCredentialName: Option[String] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None,
      force: Boolean = false): Unit = {
    // Every change argument defaults to None and force to false, so a call naming only
    // locationName compiles. The error names the operation "alter external location".
    throw ManagedCatalogErrors.operationNotSupportedException("alter external location")
  }

  /**
   * list objects in supplied external location iff the caller has file
   * operation privileges on the associated storage credential or the caller
   * owns the associated storage credential.
   */
  @throws[NoSuchExternalLocationException]
  def listObjectsInExternalLocation(
      url: URI, credentialName: Option[String] = None,
      maxResults: Option[Int] = None): Seq[FileInfo] = {
    // credentialName and maxResults default to None, and the location is given by URL rather than
    // by name.
    throw ManagedCatalogErrors.operationNotSupportedException("list objects in external location")
  }

  @throws[NoParentExternalLocationForPathException]
  def generateTemporaryPathCredentials(
      uri: URI,
      pathOperation: PathOperation,
      credsId: Option[UUID]): TempSessionCredentials = {
    // credsId is optional. The dryRun overload below is independent and does not forward here.
    throw ManagedCatalogErrors.operationNotSupportedException("generate temporary path credentials")
  }

  @throws[NoParentExternalLocationForPathException]
  def generateTemporaryPathCredentials(
    uri: URI,
    pathOperation: PathOperation,
    credsId: Option[UUID],
    dryRun: Option[Boolean]): TempSessionCredentials = {
      // dryRun is an Option[Boolean], so None is distinct from Some(false) at this layer.
      throw ManagedCatalogErrors.operationNotSupportedException("generate temporary path credentials")
  }

  @throws[UnauthorizedAccessException]
  def generateTemporaryTableCredentials(
      tableId: TableId,
      tableOperation: TableOperation): TempSessionCredentials = {
    // The table is addressed by TableId, not by name, so no catalog or schema lookup appears in
    // the signature.
    throw ManagedCatalogErrors.operationNotSupportedException(
      "generate temporary table credentials")
  }

  def generateTemporaryStagingPresignedUrl(
      path: String,
      operation: StagingOperation): StagingPresignedUrl = {
    // The path is a plain String rather than a URI, unlike the path-credential methods.
    throw ManagedCatalogErrors.operationNotSupportedException(
        "generate temporary staging per-signed url")
  }

  /**
   *  Get a storage credential specified by name
   */
  @throws[NoSuchStorageCredentialException]
  @throws[UnauthorizedAccessException]
  def getStorageCredential(credentialName: String): StorageCredentialInfo = {
    // UnauthorizedAccessException is declared alongside the not-found case, so callers can tell
    // "missing" from "not permitted" by type.
    throw ManagedCatalogErrors.operationNotSupportedException("get storage credential")
  }

  /**
   * Update metadata of a storage credential in the metastore.
   */
  @throws[StorageCredentialAlreadyExistsException]
  @throws[NoSuchStorageCredentialException]
  def updateStorageCredential(
      credentialName: String,
      newCredentialName: Option[String] = None,
      newCredential: Option[Credential] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None): Unit = {
    // Every change defaults to None. There is no force flag here, unlike dropStorageCredential.
    throw ManagedCatalogErrors.operationNotSupportedException("update storage credential")
  }

  /**
   * List all storage credential with matching name prefix
   */
  def listStorageCredentials(pattern: Option[String]): Seq[StorageCredentialInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("list storage credentials")
  }

  /**
   * Drop a storage credential
   */
  @throws[NoSuchStorageCredentialException]
  def dropStorageCredential(credentialName: String, force: Boolean = false): Unit = {
    // force defaults to false.
    throw ManagedCatalogErrors.operationNotSupportedException("drop storage credential")
  }

  // ================== //
  // Delta Sharing Provider APIs //
  // ================== //

  /**
   * Create a provider.
   */
  @throws[ProviderAlreadyExistsException]
  def createProvider(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String] = None): ProviderInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("create provider")
  }

  /**
   * Delete a provider.
   */
  @throws[NoSuchProviderException]
  def deleteProvider(name: String): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("delete provider")
  }

  /**
   * Update a provider.
   */
  @throws[ProviderAlreadyExistsException]
  @throws[NoSuchProviderException]
  @throws[NoSuchUserException]
  def updateProvider(
      name: String,
      newName: Option[String],
      newComment: Option[String],
      newOwner: Option[String]): ProviderInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("update provider")
  }

  /**
   * Get a provider.
   */
  @throws[NoSuchProviderException]
  def getProvider(providerName: String): ProviderInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("get provider")
  }

  /**
   * List providers.
   */
  def listProviders(): Seq[ProviderInfo] = {
    throw ManagedCatalogErrors.operationNotSupportedException("list providers")
  }

  /**
   * List provider's shares.
   */
  @throws[NoSuchProviderException]
  def listProviderShares(providerName: String): Seq[ProviderShare] = {
    // This lists the shares offered by a provider; it is independent of listShares, which has no
    // provider argument.
    throw ManagedCatalogErrors.operationNotSupportedException("list provider shares")
  }

  // ================== //
  // INFORMATION SCHEMA //
  // ================== //

  def getInformationSchema(
    tableType: String,
    pushedFilters: Seq[Filter],
    requiredColumns: Seq[String]): Iterator[InformationSchemaRowSet] = {
    // The result is an Iterator, so it can be consumed only once; a caller needing two passes must
    // buffer it.
    throw new NotImplementedError()
  }

  // Resets the client; a no-op by default
  def reset(): Unit = {}

  // =================== //
  // Pipeline Registry //
  // =================== //

  // Create (or register) a pipeline without definition of objects in the pipeline
  def createPipeline(
      id: PipelineId,
      targetCatalogName: String): PipelineInfo = {
    // The three createPipeline overloads do not forward to one another. hasWorkspaceDefinition and
    // storageRoot are not given defaults, because each overload must be overridden on its own.
    throw ManagedCatalogErrors.operationNotSupportedException("create pipeline")
  }

  def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean): PipelineInfo = {
    // This is a separate entry point from the two-argument form.
    throw ManagedCatalogErrors.operationNotSupportedException("create pipeline")
  }

  def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo = {
    // storageRoot is an Option, so None still reaches this overload rather than the shorter ones.
    throw ManagedCatalogErrors.operationNotSupportedException("create pipeline")
  }

  // Delete a pipeline without definition of objects in the pipeline
  def deletePipeline(id: PipelineId): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("delete pipeline")
  }

  // Get a pipeline
  def getPipeline(id: PipelineId): PipelineInfo = {
    throw ManagedCatalogErrors.operationNotSupportedException("get pipeline")
  }

  // ================== //
  // Tagging APIs        //
  // ================== //

  // Assign tags to a securable (Excluding table columns)
  def setSecurableTags(securableIdentifier: SecurableIdentifier, tags: Seq[String]): Unit = {
    // Column tags go through setColumnTags; this method does not reach table columns.
    throw ManagedCatalogErrors.operationNotSupportedException("set securable tags")
  }

  // Remove tags from a securable (Excluding table columns)
  def unsetSecurableTags(securableIdentifier: SecurableIdentifier, tags: Seq[String]): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("unset securable tags")
  }

  // Assign tags to table columns
  def setColumnTags(tableIdentifier: TableSecurableIdentifier,
      columnName: String, tags: Seq[String]): Unit = {
    // Tags are applied to one column per call; several columns need several calls.
    throw ManagedCatalogErrors.operationNotSupportedException("set table column tags")
  }

  // Remove tags from table columns
  def unsetColumnTags(tableIdentifier: TableSecurableIdentifier,
      columnName: String, tags: Seq[String]): Unit = {
    throw ManagedCatalogErrors.operationNotSupportedException("unset table column tags")
  }

  // ================== //
  // VOLUME APIs //
  // ================== //

  /**
   * Create a volume.
   */
  @throws [NoSuchCatalogException]
  @throws [NoSuchDatabaseException]
  @throws [NoParentExternalLocationForPathException]
  @throws [UnauthorizedAccessException]
  @throws [VolumeAlreadyExistsException]
  def createVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      locationPath: Option[URI],
      comment: Option[String]): VolumeInfo = {
    // locationPath is optional, and NoParentExternalLocationForPathException is declared for the
    // case where a path is given.
    throw ManagedCatalogErrors.operationNotSupportedException("create volume")
  }

  /**
   * Get a volume.
   */
  @throws [NoSuchCatalogException]
  @throws [NoSuchDatabaseException]
  @throws [NoSuchVolumeException]
  @throws [NoStorageLocationForVolumeException]
  @throws [UnauthorizedAccessException]
  def getVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): VolumeInfo = {
    // NoStorageLocationForVolumeException is declared separately from NoSuchVolumeException, so a
    // volume can exist yet still fail here.
    throw ManagedCatalogErrors.operationNotSupportedException("get volume")
  }

  /**
   * Lists Volumes.
   */
  @throws [NoSuchCatalogException]
  @throws [NoSuchDatabaseException]
  @throws [UnauthorizedAccessException]
  def listVolumes(
      catalogName: String,
      schemaName: String,
      pattern: Option[String]): Seq[VolumeInfo] = {
    // pattern is optional. How None filters is left to the implementation.
    throw ManagedCatalogErrors.operationNotSupportedException("list volumes")
  }

  /**
   * Updates a Volume.
   */
  @throws [NoStorageLocationForVolumeException]
  @throws [NoSuchCatalogException]
  @throws [NoSuchDatabaseException]
  @throws [NoSuchVolumeException]
  @throws [UnauthorizedAccessException]
  def updateVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      targetCatalogName: Option[String],
      targetSchemaName: Option[String],
      targetVolName: Option[String],
      newLocation: Option[URI],
      newComment: Option[String],
      newOwner: Option[String]): VolumeInfo = {
    // Renaming and moving share one call. Any target option left as None keeps the current value
    // only if the override treats it that way.
    throw ManagedCatalogErrors.operationNotSupportedException("update volume")
  }

  @throws[NoSuchVolumeException]
  @throws[NoStorageLocationForVolumeException]
  @throws[UnauthorizedAccessException]
  def generateTemporaryVolumeCredentials(
      volumeId: VolumeId,
      volumeOperation: VolumeOperation): TempSessionCredentials = {
    // The volume is addressed by VolumeId rather than by catalog, schema and name.
    throw ManagedCatalogErrors.operationNotSupportedException(
      "generate temporary volume credentials")
  }

  /**
   * Delete a volume.
   */
  @throws[NoSuchCatalogException]
  @throws[NoSuchDatabaseException]
  @throws[NoSuchVolumeException]
  @throws[UnauthorizedAccessException]
  def dropVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): Unit = {
    // dropVolume has no force flag, unlike the drop methods for external locations and storage
    // credentials.
    throw ManagedCatalogErrors.operationNotSupportedException("drop volume")
  }
}

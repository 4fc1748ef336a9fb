/*
 * Builds the exceptions and message text that managed-catalog code raises when a command,
 * identifier or table setting is not allowed. Most methods pair an error-class name with a map of
 * message parameters, then return an AnalysisException or UCIllegalArgumentException so the caller
 * decides when to throw it. The throwIf… and sync… helpers check their input themselves and throw
 * only when a rule is broken. The read-only overloads throw SecurityException with text rendered
 * by SparkThrowableHelper. The object keeps no state, so its methods can be called in any order.
 */
package com.nortevik.sql.managedcatalog

import com.nortevik.sql.managedcatalog.dependency.Dependency
import com.nortevik.sql.managedcatalog.volumes.VolumeOperation

import org.apache.spark.{SparkThrowableHelperEdge => SparkThrowableHelper}
import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.{CatalystIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogStorageFormat}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * Exceptions for Unity Catalog.
 */
object ManagedCatalogErrors {

  /**
   * Returns a plain message rather than an exception, so the caller can wrap it. The table's
   * quoted name is placed inside a ready-to-run MSCK REPAIR TABLE … SYNC METADATA command.
   */
  def deltaMetadataOutdated(table: TableIdentifier): String = {
    "Table schema and/or properties in catalog do not match actual schema and/or properties." +
      s""" Please refresh using "MSCK REPAIR TABLE ${table.quotedString} SYNC METADATA"."""
  }

  def repairTableMetadataOnHive: Throwable = {
    new AnalysisException("SYNC_METADATA_NOT_SUPPORTED", Map.empty[String, String])
  }

  def repairTableMetadataOnNonDelta: Throwable = {
    new AnalysisException("SYNC_METADATA_DELTA_ONLY", Map.empty[String, String])
  }

  def invalidNamespaceError: Throwable = {
    new AnalysisException("UC_INVALID_NAMESPACE", Map.empty[String, String])
  }

  /**
   * usePlural only picks the verb for the message: true fills isOrAre with "are", and false, the
   * default, fills it with "is".
   */
  def operationNotSupportedException(
      operationName: String, usePlural: Boolean = false): Throwable = {
    val isOrAre = if (usePlural) "are" else "is"
    new AnalysisException(
      "UC_COMMAND_NOT_SUPPORTED", Map("commandName" -> operationName, "isOrAre" -> isOrAre))
  }

  def builtinCatalogNotSupportedException(operationName: String): Throwable = {
    new UCIllegalArgumentException(
      "BUILT_IN_CATALOG", Map("operation" -> operationName))
  }

  def cannotModifyBuiltinCatalog(catalogName: String): Throwable = {
    new AnalysisException("MODIFY_BUILTIN_CATALOG", Map("catalogName" -> catalogName))
  }

  def cannotCopyToOtherSessionCatalog: Throwable = {
    new UCIllegalArgumentException("CANNOT_COPY_STATE")
  }

  def cannotRenameTableAcrossMetastoreServices: Throwable = {
    new AnalysisException("CANNOT_RENAME_ACROSS_METASTORE", Map.empty[String, String])
  }

  def cannotRenameRelationAcrossCatalog(relation: String): Throwable = {
    new AnalysisException("CANNOT_RENAME_ACROSS_CATALOG", Map("type" -> relation))
  }

  def cannotRenameRelationAcrossSchema(relation: String): Throwable = {
    new AnalysisException("CANNOT_RENAME_ACROSS_SCHEMA", Map("type" -> relation))
  }

  def shouldSpecifyTheCatalogName: Throwable = {
    new AnalysisException("UC_CATALOG_NAME_NOT_PROVIDED", Map.empty[String, String])
  }

  def unityCatalogNotEnabled: Throwable = {
    new AnalysisException("UC_NOT_ENABLED", Map.empty[String, String])
  }

  def defaultFileSchemeNotSupported(name: String): Throwable = {
    new UCIllegalArgumentException("UC_INVALID_SCHEME",
      Map("name" -> name))
  }

  /**
   * Only the storage properties map is checked. An empty map returns normally, and any single
   * option throws.
   */
  def throwIfDatasourceOptionsPresent(
      tableStorage: CatalogStorageFormat): Unit = {
    if (tableStorage.properties.nonEmpty) {
      throw new AnalysisException(
        "UC_DATASOURCE_OPTIONS_NOT_SUPPORTED", Map.empty[String, String])
    }
  }

  /**
   * The plan is rendered with simpleString, capped by maxToStringFields from the active SQLConf,
   * so large plans are shortened in the message.
   */
  def throwSecurityExceptionReadOnlyMode(plan: LogicalPlan): Unit = {
    throw new SecurityException(
      SparkThrowableHelper.getMessage("OP_NOT_SUPPORTED_READ_ONLY",
        Map("plan" -> plan.simpleString(org.apache.spark.sql.internal.SQLConf.get.maxToStringFields))))
  }

  /**
   * Shares the OP_NOT_SUPPORTED_READ_ONLY message with the plan overload, passing "File operation
   * <operation>" as the plan parameter.
   */
  def throwSecurityExceptionReadOnlyMode(operation: PathOperation): Unit = {
    throw new SecurityException(SparkThrowableHelper.getMessage("OP_NOT_SUPPORTED_READ_ONLY",
      Map("plan" -> s"File operation $operation")))
  }

  def throwSecurityExceptionReadOnlyMode(operation: VolumeOperation): Unit = {
    throw new SecurityException(SparkThrowableHelper.getMessage("OP_NOT_SUPPORTED_READ_ONLY",
      Map("plan" -> s"Volume operation $operation")))
  }

  def sampleTablesPermissionNotSupported: Throwable = {
    new AnalysisException("SAMPLE_TABLE_PERMISSIONS", Map.empty[String, String])
  }

  /**
   * Picks the not-found exception from the securable's case. A schema is passed as one dotted
   * "catalog.schema" string, so catalog c and schema s give "c.s". A function passes that same
   * dotted string plus the function name separately. The metastore case uses none of its fields.
   */
  def securableDoesNotExist(securable: Securable): Throwable = {
    securable match {
      case _: MetastoreSecurable =>
        new NoSuchMetastoreException
      case TableSecurable(catalog, schema, table) =>
        new NoSuchTableException(Seq(catalog, schema, table))
      case SchemaSecurable(catalog, schema) =>
        new NoSuchDatabaseException(s"$catalog.$schema")
      case CatalogSecurable(catalog) =>
        new NoSuchCatalogException(catalog)
      case ExternalLocationSecurable(name) =>
        new NoSuchExternalLocationException(name)
      case StorageCredentialSecurable(name) =>
        new NoSuchStorageCredentialException(name)
      case VolumeSecurable(catalog, schema, volume) =>
        new NoSuchVolumeException(catalog, schema, volume)
      case ShareSecurable(name) =>
        new NoSuchShareException(name)
      case RecipientSecurable(name) =>
        new NoSuchRecipientException(name)
      case ProviderSecurable(name) =>
        new NoSuchProviderException(name)
      case FunctionSecurable(catalog, schema, function) =>
        new NoSuchFunctionException(s"$catalog.$schema", function)
    }
  }

  def invalidTableIdentifier(identifier: String): AnalysisException = {
    new AnalysisException("INVALID_IDENTIFIER", Map("ident" -> identifier))
  }

  def storageCredentialInsufficientPrivilege(credentialName: String): Throwable = {
    new AnalysisException("INSUFFICIENT_PERMISSIONS_STORAGE_CRED",
      Map("credentialName" -> credentialName))
  }

  def externalLocationInsufficientPrivilege(user: String, locationName: String): Throwable = {
    new AnalysisException("INSUFFICIENT_PERMISSIONS_EXT_LOC",
      Map("user" -> user, "location" -> locationName))
  }

  /**
   * WITH_CREDENTIAL is shared by three methods, which differ only in the "type" text naming what
   * the credential clause was used on.
   */
  def withCredentialNotSupportedForHive: Throwable = {
    new AnalysisException("WITH_CREDENTIAL", Map("type" -> "Hive Metastore tables "))
  }

  def withCredentialNotSupportedForCloneTable: Throwable = {
    new AnalysisException("WITH_CREDENTIAL", Map("type" -> "Clone Table"))
  }

  def withCredentialNotSupportedForManagedTable: Throwable = {
    new AnalysisException("MANAGED_TABLE_WITH_CRED", Map.empty[String, String])
  }

  def externalTableSchemeNotSupported(scheme: String): Throwable = {
    new AnalysisException("EXTERNAL_TABLE_INVALID_SCHEME", Map("scheme" -> scheme))
  }

  def withCredentialNotSupportedForTableIdentifiers: Throwable = {
    new AnalysisException("WITH_CREDENTIAL", Map("type" -> "table identifiers"))
  }

  /**
   * The sub-class is appended to the error class with a dot, so subClass "X" yields
   * "UPGRADE_NOT_SUPPORTED.X". params defaults to empty for sub-classes that take no parameters.
   */
  def tableNotEligibleForUpgrade(subClass: String,
      params: Map[String, String] = Map.empty): Throwable = {
    new AnalysisException(s"UPGRADE_NOT_SUPPORTED.$subClass", params)
  }

  /**
   * The flag picks the phrase: true gives "requires", false gives "is not supported when".
   */
  def invalidUpgradeSyntax(command: String, wantSrcDestInHmsAndUC: Boolean): Throwable = {
    val supported = if (wantSrcDestInHmsAndUC) "requires" else "is not supported when"
    new AnalysisException("INVALID_UPGRADE_SYNTAX",
      Map("command" -> command, "supportedOrNot" -> supported))
  }

  /**
   * None is accepted without lookup. A name throws only when DataSourceFormat.fromName maps it to
   * UnsupportedDataSourceFormat.
   */
  @throws[AnalysisException]
  def throwIfDataSourceFormatNameIsNotSupported(name: Option[String]): Unit = {
    if (name.isDefined) {
      val format = DataSourceFormat.fromName(name.get)
      if (format == UnsupportedDataSourceFormat) {
        throw datasourceFormatNotSupported(name.get)
      }
    }
  }

  def datasourceFormatNotSupported(dataSourceFormatName: String): Throwable = {
    new AnalysisException("UC_DATASOURCE_NOT_SUPPORTED",
      Map("dataSourceFormatName" -> dataSourceFormatName))
  }

  def UnsupportedUserDefinedFunction(language: String): Throwable = {
    new UCIllegalArgumentException("UNSUPPORTED_FN_TYPE", Map("language" -> language))
  }

  /**
   * Any defined bucket spec is rejected, whatever its bucket count or columns.
   */
  @throws[AnalysisException]
  def throwIfBucketedTable(bucketSpec: Option[BucketSpec]): Unit = {
    if (bucketSpec.isDefined) {
      throw new AnalysisException("UC_BUCKETED_TABLES", Map.empty[String, String])
    }
  }

  def invalidDependencyError(name: CatalystIdentifier): Throwable = {
    new AnalysisException("UC_INVALID_REFERENCE", Map("name" -> name.toString))
  }

  /**
   * Each dependency set is rendered through toString in set iteration order, wrapped as "[a, b]".
   * An empty set shows as "[]".
   */
  def dependencyMismatchError(
      viewName: Securable,
      parsedDeps: Set[Dependency],
      storedDeps: Set[Dependency],
      viewText: String): Throwable = {
    new AnalysisException(
      "UC_INVALID_DEPENDENCIES",
      Map(
        "viewName" -> viewName.name,
        "parsedDeps" -> parsedDeps.map(_.toString).mkString("[", ", ", "]"),
        "storedDeps" -> storedDeps.map(_.toString).mkString("[", ", ", "]"),
        "viewText" -> viewText
      )
    )
  }

  /**
   * Only the unqualified table names are compared, ignoring case and any database or catalog part.
   * So "sales" and "SALES" in different schemas pass, and "sales" versus "orders" throws.
   */
  def syncCommandSrcAndTargetMustBeSame(
    srcTable: TableIdentifier, destTable: TableIdentifier): Unit = {
    if (!srcTable.table.equalsIgnoreCase(destTable.table)) {
      throw new AnalysisException(
        "SYNC_SRC_TARGET_TBL_NOT_SAME",
        Map("srcTable" -> srcTable.table, "destTable" -> destTable.table))
    }
  }

  def actionNotAllowedOnTableSincePartitionMetadataNotSupportedError(
      action: String, tableName: String): Throwable = {
    throw new AnalysisException("PARTITION_METADATA",
      Map("action" -> action, "tableName" -> tableName))
  }

  def illegalTableType(tableType: String): Throwable = {
    new UCIllegalArgumentException("UNKNOWN_TABLE_TYPE", Map("type" -> tableType))
  }

  /**
   * Both values are rendered with toString in the message.
   */
  def illegalPrivilege(privilege: Privilege, securable: Securable): Throwable = {
    new UCIllegalArgumentException("INVALID_PRIVILEGE",
      Map("privilege" -> privilege.toString, "securable" -> securable.toString))
  }

  def fileInStagingPathAlreadyExists(stagingPath: String): Throwable = {
    new AnalysisException("FILE_IN_STAGING_PATH_ALREADY_EXISTS", Map("path" -> stagingPath))
  }

  def stagingPathCurrentlyInaccessible(stagingPath: String): Throwable = {
    new AnalysisException("STAGING_PATH_CURRENTLY_INACCESSIBLE", Map("path" -> stagingPath))
  }

  def volumeLocationForManagedVolumeNotSupported(): Throwable = {
    new AnalysisException("UC_LOCATION_FOR_MANAGED_VOLUME_NOT_SUPPORTED",
      Map.empty[String, String])
  }
}

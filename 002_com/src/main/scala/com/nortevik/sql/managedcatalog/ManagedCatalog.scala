package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.service.FileInfo
import com.nortevik.sql.acl.{SecurableIdentifier, TableSecurableIdentifier}
import com.nortevik.sql.catalyst.catalog.UserDefinedFunction
import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.managedcatalog.volumes.{VolumeInfo, VolumeOperation}
import com.nortevik.unity.EncryptionDetails
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * Interface for the [[ManagedCatalog]].
 *
 * ManagedCatalog is a centralized metastore that manages the metadata of all databases/tables, etc.
 */
trait ManagedCatalog {
  /**
   * Check the existence of a particular catalog
   */
  def catalogExists(catalogName: String): Boolean

  /**
   * List all the catalogs that match the given `pattern` and the current user can use.
   * Note that if the current user can use a catalog, then the current user can use all the
   * schemas, tables, columns and views under this catalog, even if the current user does not have
   * permissions to these objects.
   */
  def listCatalogs(pattern: String): Seq[CatalogMetadata]

  /**
   * Create a new catalog with the provided metadata.
   */
  def createCatalog(
    catalog: CatalogMetadata,
    providerName: Option[String],
    shareName: Option[String],
    ignoreIfExists: Boolean): Unit

  /**
   * Get the catalog metadata.
   */
  def getCatalogMetadata(catalogName: String): CatalogMetadata

  /**
   * Drop a catalog. If cascade is false, this drop action only succeeds when the catalog is empty.
   */
  def dropCatalog(catalogName: String, ignoreIfNotExists: Boolean, cascade: Boolean): Unit

  /**
   * Change the information of a catalog.
   */
  def updateCatalog(catalogName: String, change: CatalogChange): CatalogMetadata

  /**
   * Create a new schema with the provided metadata.
   *
   * Note that, if databaseDefinition contains a locationUri when using UC
   * (in contrast to doing so in HMS), then we will store this locationUri as
   * the managed location of a schema.
   * Otherwise, calling getSchemaMetadata will add a managed storage location based
   * on the managed location provided for the catalog or metastore.
   *
   */
  def createSchema(scDefinition: CatalogDatabase, ignoreIfExists: Boolean): Unit

  /**
   * Drop a schema. If cascade is true, then drops all the objects in this database.
   */
  def dropSchema(catalogName: String, schemaName: String,
      ignoreIfNotExists: Boolean, cascade: Boolean): Unit

  /** Update the metadata of an existing database. */
  def alterSchema(scDefinition: CatalogDatabase): Unit

  /**
   * Check the existence of a particular schema.
   * @param catalogName catalog of schema
   * @param schemaName schema name
   * @return true if schema exists false if it doesn't
   */
  def schemaExists(catalogName: String, schemaName: String): Boolean

  /**
   * Get the schema metadata.
   */
  def getSchemaMetadata(catalogName: String, schemaName: String): CatalogDatabase

  /**
   * List all the schemas that match the given `pattern` and the current user can use.
   * Note that if the current user can use a schema, then the current user can use all the
   * tables, columns and views under this schema, even if the current user does not have
   * permissions to these objects.
   * @param catalogName catalog to list schemas from
   * @param pattern pattern to match with schemas
   * @return Sequence of schemas in the catalog that satisfy the above conditions
   */
  def listSchemas(catalogName: String, pattern: String): Seq[CatalogDatabase]

  /**
   * A function to generate the information schema table when required. It supplies filters
   * (which are column pruning filters to reduce the amount of data generated) and requiredColumns
   * which are a list of columns needed for the query.
   */
  def getInformationSchema(
      name: String,
      filters: Seq[Filter],
      requiredColumns: Seq[String]): Iterator[InformationSchemaRowSet]

  /**
   * Create a table with the provided metadata.
   */
  def createTable(
      table: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean,
      dryRun: Boolean = false): Unit

  /** Check the existence of a particular table. */
  def tableExists(tableIdent: TableIdentifier): Boolean

  /** Retrieve the default table path based on catalog and schema management configuration */
  def defaultTablePath(tableIdent: TableIdentifier): URI

  /** Retrieve the metadata of an existing table. */
  def getTableRawMetadata(
      tableIdent: TableIdentifier, getTableOptions: Option[GetTableOptions] = None): CatalogTable

  /**
   * Retrieve the metadata of a batch of tables.
   * When a table does not exist or the current user is not authorized to access the table/view
   * metadata, it will be excluded from the results.
   *
   * @param tableIdents  the identifiers of the tables, belonging to a single catalog and schema.
   *                     (The catalog and schema can optionally be specified, but if specified
   *                     they must be the same.)
   * @return             the metadata of the existing tables and views that the current user is
   *                     allowed to access.
   */
  def getTablesByName(tableIdents: Seq[TableIdentifier]): Seq[CatalogTable]

  /**
   * Drop a table.
   * @param name The TableIdentifier of the table.
   * @param ignoreIfNotExists Whether to ignore the operation if the table does not exists.
   * @param purge Whether to attempt to delete the data in storage, or whether to just remove the
   *              metadata from UC and leave the physical data in storage.
   */
  def dropTable(name: TableIdentifier, ignoreIfNotExists: Boolean, purge: Boolean): Unit

  /**
   * Undrop a table.
   * @param name The TableIdentifier of the table.
   */
  def undropTable(name: TableIdentifier): Unit

  /**
   * Undrop a table.
   * @param id The table id of the table.
   */
  def undropTableById(id: TableId): Unit

  /**
   * List all matching tables in the specified schema.
   *
   * @param catalogName   the name of the catalog.
   * @param schemaName    the name of the schema.
   * @param tableNameRegex  the pattern to match for tables within the schema.
   * @param getTableOptionsOpt Additional options to parameterize the get table call.
   * @return a list of the metadata for every matching table.
   */
  def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String,
      getTableOptionsOpt: Option[GetTableOptions] = None): Seq[CatalogTable]

  /**
   * Get table summaries in the specified catalog.
   *
   * @param catalogName       the name of the catalog.
   * @param schemaNamePattern the pattern to match for schemas. If None, all schemas are searched.
   * @param tableNamePattern  the pattern to match for tables within a schema.
   *                          If None, all tables are searched.
   * @return a list of table summaries for matching tables.
   */
  def listTableSummaries(
      catalogName: String,
      schemaNamePattern: Option[String],
      tableNamePattern: Option[String]): Seq[CatalogTableSummary]

  /**
   * Unlike listTables, this takes one exact schema name rather than a pattern and returns
   * TableInfo rather than CatalogTable; maxResults is optional, so None sets no bound here.
   */
  def listDeletedTables(
      catalogName: String,
      schemaName: String,
      maxResults: Option[Int]
  ): Seq[TableInfo]

  /**
   * Alter the table identified by `identifier`, assuming the table exists.
   *
   * Note: If the underlying implementation does not support altering a certain field,
   * this becomes a no-op.
   *
   * @param dryRun when enabled, the table will only be validated, not altered.
   */
  def alterTable(
      identifier: TableIdentifier, table: CatalogTable, dryRun: Boolean): Unit

  /** Alter the data schema of a table identified by the provided database and table name. */
  def alterTableDataSchema(
      identifier: TableIdentifier, newDataSchema: StructType): Unit

  /** Alter Table statistics. */
  def alterTableStats(
      identifier: TableIdentifier, newStats: Option[CatalogStatistics]): Unit

  /** Add table constraint. */
  def addTableConstraint(identifier: TableIdentifier, constraint: TableConstraint): Unit

  /** Drop table constraint. */
  def dropTableConstraint(
      identifier: TableIdentifier,
      name: String,
      ignoreIfNotExists: Boolean,
      cascade: Boolean): Unit

  /** Rename a table from oldName to newName. */
  def renameTable(oldName: TableIdentifier, newName: TableIdentifier): Unit

  /** Create a user defined function with the provided metadata. */
  def createUserDefinedFunction(
      function: UserDefinedFunction, ignoreIfExists: Boolean): Unit

  /** Check the existence of a particular function. */
  def functionExists(functionIdent: FunctionIdentifier): Boolean

  /** Retrieve the metadata of an existing function. */
  def getUserDefinedFunction(functionIdent: FunctionIdentifier): UserDefinedFunction

  /** Retrieve function metadata without checking permissions first. */
  def getUserDefinedFunctionWithoutCheck(functionIdent: FunctionIdentifier): UserDefinedFunction

  /** Drop a user defined function. */
  def dropFunction(functionIdent: FunctionIdentifier, ignoreIfNotExists: Boolean): Unit

  /**
   * List all matching functions in the specified schema.
   *
   * @param catalogName         the name of the catalog.
   * @param schemaName          the name of the schema.
   * @param functionNameRegex   the pattern to match for functions within the schema.
   * @return a list of the metadata for every matching function.
   */
  def listFunctions(
      catalogName: String,
      schemaName: String,
      functionNameRegex: String): Seq[FunctionInfo]

  /**
   * Declared without parentheses, so callers write getMetastoreSummary and any override must also
   * omit the parameter list.
   */
  def getMetastoreSummary: MetastoreSummaryInfo
  /**
   * Because newMetastoreName defaults to None, a bare updateMetastore() call passes no new name.
   */
  def updateMetastore(newMetastoreName: Option[String] = None): Unit

  /**
   * enforceAccountLevel has three states (None, Some(true), Some(false)), and the result is a Set,
   * so repeated group names collapse to one entry.
   */
  def getCurrentUserGroups(enforceAccountLevel: Option[Boolean]): Set[String]

  /**
   * Get a list of permissions for the specified principal on the specified securable.
   * If no principal is specified, default to the current user.
   */
  def getPermissions(
      principal: Option[String],
      securable: Securable): PrivilegesList

  /**
   * Get a list of effective permissions for the specified principal on the specified securable.
   * If no principal is specified, default to the current user.
   */
  def getEffectivePermissions(
      principal: Option[String],
      securable: Securable): EffectivePermissionsList

  /**
   * Add the specified privileges to the specified principal. Note that the principal must be a
   * valid workspace user, user group or service principal.
   */
  def addPermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit

  /**
   * Revoke the specified privileges from the specified principal.
   */
  def revokePermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit

  /**
   * Change owner of the given securable.
   */
  def changeSecurableOwner(securable: Securable, next: String): Unit

  /** Change the owner of a table. */
  def changeTableOwner(
      tableSecurable: TableSecurable, newOwner: String, dryRun: Boolean)

  /**
   * Create a "share" in the metastore that can be used to grant read access
   * to data objects to a "recipient".
   */
  def createShare(name: String, comment: Option[String]): ShareInfo

  /**
   * Delete a share.
   */
  def deleteShare(name: String): Unit

  /**
   * Update a share.
   * @param name name of the share
   * @param dataObjectsToAdd list of data objects to add to the share.
   *        Attributes of the data objects that may be updated: dataObjectName,
   *        sharedAs(only value other than null supported), partitionSpecs.
   * @param dataObjectsToRemove list of data objects to remove from the share.
   *        The following fields can be set: dataObjectName
   * @param newName new name of the share
   * @param newComment new comment for the share
   * @param newOwner new owner for the share
   * @return ShareInfo with updated share
   */
  def updateShare(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject] = Nil,
      dataObjectsToRemove: Seq[SharedDataObject] = Nil,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None): ShareInfo

  /**
   * Get share details. If includeSharedData then include top-level details of the
   * shared data objects in the response.
   * @param name share name
   * @param includeSharedData if true then include details of shared data objects
   * @return ShareInfo
   */
  def getShare(
      name: String,
      includeSharedData: Boolean = false): ShareInfo

  /**
   * List all shares in the metastore.
   */
  def listShares(): Seq[ShareInfo]

  /**
   * Get permissions for a share.
   * @param share  name of the share
   * @return list of recipients and privileges
   */
  def getSharePermissions(share: String): Seq[RecipientPrivileges]

  /**
   * Get the list of shares the given recipient has privileges on.
   *
   * @param recipient recipient name
   * @return list of shares to which the recipient has some privileges, along with the privileges.
   *         Does not include shares with no privileges.
   */
  def getRecipientSharePermissions(recipient: String): Seq[ShareToPrivileges]

  /**
   * Modify a share's permissions. A recipient may be granted permission to `SELECT` or `MODIFY`
   * (currently not supported) rows from a share.
   *
   * Grantee/revokee data in SharePermissionChange (either a single recipient name or a
   * sequence of recipient names) messages is checked for duplicates. In case of duplicates
   * the entire request will fail.
   *
   * The operations are applied in the order that they appear in `changes`.
   * The ADD/REMOVE operations support batched requests, which in the case of ADD translates
   * to a multi-grant, and in the case of REMOVE translates to a multi-revocation.
   *
   * Recipient names from the ADD/REMOVE operations are checked for duplicates. In case of
   * duplicates the entire request will fail. The multi-grants and -revocations are
   * treated as follows:
   * - In ADD operation if a recipient associated with a multi-grant already has some
   *   privileges, the recipient privileges will be added. This mimics the logic applied
   *   to user grants.
   * - In REMOVE operation if a recipient associated with a multi-revocation duplicates
   *   certain privileges granted, they will be removed and the others ignored rather
   *   than failing the request. This again mimics the logic applied to user revocations.
   *
   * The multi-grants and multi-revocations inside ADD/REMOVE entries are executed
   * in the same transaction, therefore, fail/succeed together.
   * The entire SharePermissionsChanges request, however, is not transactional and
   * partial changes could be applied if an operation fails.
   *
   * Returns the updated list of recipients and privileges.
   */
  def updateSharePermissions(
      share: String, changes: Seq[SharePermissionChange]): Seq[RecipientPrivileges]

  /**
   * Create a "recipient" which can be provided access to "shares".
   */
  def createRecipient(
    name: String,
    authenticationType: DeltaSharingAuthenticationType,
    comment: Option[String],
    globalMetastoreId: Option[String],
    properties: Option[Map[String, String]]): RecipientInfo

  /**
   * Delete a recipient.
   */
  def deleteRecipient(name: String): Unit

  /**
   * Update a recipient.
   * @param name name of the recipient
   * @param newName new name of the recipient
   * @param newComment new comment for the recipient
   * @param newOwner new owner for the recipient
   * @param newProperties new properties for the recipient
   * @return RecipientInfo with updated recipient info
   */
  def updateRecipient(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None,
      newProperties: Option[Map[String, String]] = None): RecipientInfo

  /**
   * Get recipient details.
   * @param name recipient name
   * @return RecipientInfo
   */
  def getRecipient(name: String): RecipientInfo

  /**
   * List all recipients in the metastore.
   */
  def listRecipients(): Seq[RecipientInfo]

  /**
   * Create an external location in UC.
   */
  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean): Unit

  /**
   * This overload adds accessPoint and encryptionDetails to the five-argument form above; both are
   * abstract, so every implementation must provide both.
   */
  def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean,
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): Unit

  /**
   * Delete an external location from UC.
   */
  def dropExternalLocation(locationName: String, ifExists: Boolean, force: Boolean): Unit

  /**
   * Update an external location in UC.
   * @param locationName name of the external location
   * @param newLocationName new name of the external location
   * @param newUrl new url of the external location
   * @param newCredentialName new credential name of the external location
   * @param newOwner new owner of the external location
   * @param newComment new comment of the external location
   * @param force force update even if it changes file path
   */
  def updateExternalLocation(
      locationName: String,
      newLocationName: Option[String] = None,
      newUrl: Option[URI] = None,
      newCredentialName: Option[String] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None,
      force: Boolean = false): Unit

  /**
   * Get details of a UC external location.
   * @param locationName name of the external location
   * @return ExternalLocationInfo
   */
  def getExternalLocation(locationName: String): ExternalLocationInfo

  /**
   * List all external locations in UC.
   */
  def listExternalLocations(pattern: Option[String]): Seq[ExternalLocationInfo]

  /**
   * List objects in an external location.
   *
   * @param url external location url path
   * @param credentialName optional name of the credential to use
   * @param maxResults max number of results to return
   * @return sequence of FileInfo
   */
  def listObjectsInExternalLocation(
      url: URI,
      credentialName: Option[String] = None,
      maxResults: Option[Int] = None): Seq[FileInfo]

  /**
   * Generate temporary path creds.
   */
  def generateTemporaryPathCredentials(
      uri: URI,
      operation: PathOperation,
      credsId: Option[UUID]): TempSessionCredentials

  /**
   * Generate temporary path creds, optionally as a dry run.
   */
  def generateTemporaryPathCredentials(
      uri: URI,
      operation: PathOperation,
      credsId: Option[UUID],
      dryRun: Option[Boolean]): TempSessionCredentials

  /**
   * Generate temporary table creds.
   */
  @throws[UnauthorizedAccessException]
  def generateTemporaryTableCredentials(
    tableId: TableId,
    operation: TableOperation): TempSessionCredentials

  /**
   * Credentials are looked up by name here, while the temporary-credential methods above are keyed
   * by URI, TableId or VolumeId.
   */
  def getStorageCredential(credentialName: String): StorageCredentialInfo

  /**
   * Every change parameter defaults to None, so callers name only the fields they want to pass;
   * credentialName identifies the credential and is not itself a change.
   */
  def updateStorageCredential(
      credentialName: String,
      newCredentialName: Option[String] = None,
      newCredential: Option[Credential] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None): Unit

  /**
   * Like listExternalLocations, the pattern is optional.
   */
  def listStorageCredentials(pattern: Option[String]): Seq[StorageCredentialInfo]

  /**
   * The ifExists and force flags mirror those of dropExternalLocation.
   */
  def dropStorageCredential(credentialName: String, ifExists: Boolean, force: Boolean): Unit

  /**
   * Uses the same DeltaSharingAuthenticationType as createRecipient, but takes no properties or
   * global metastore id.
   */
  def createProvider(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String]): ProviderInfo

  /**
   * Providers are addressed by name, as recipients and shares are.
   */
  def deleteProvider(name: String): Unit

  /**
   * Each change defaults to None, so callers pass only the fields they want to change; the updated
   * ProviderInfo is returned.
   */
  def updateProvider(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None): ProviderInfo

  /**
   * Takes the provider name only; listProviderShares below uses the same name to list that
   * provider's shares.
   */
  def getProvider(providerName: String): ProviderInfo

  def listProviders(): Seq[ProviderInfo]

  /**
   * Returns ProviderShare values for the named provider, not ShareInfo as listShares does.
   */
  def listProviderShares(providerName: String): Seq[ProviderShare]

  /**
   * The three createPipeline overloads each add one parameter to the previous one.
   * NonPermissionEnforcingManagedCatalog overrides every one of them to throw, so a new overload
   * needs a matching override there.
   */
  def createPipeline(id: PipelineId, targetCatalogName: String): PipelineInfo

  /**
   * Same as the two-argument form plus hasWorkspaceDefinition.
   */
  def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean): PipelineInfo

  /**
   * Same as the three-argument form plus an optional storage root URI.
   */
  def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo

  /**
   * Also overridden to throw in NonPermissionEnforcingManagedCatalog.
   */
  def deletePipeline(id: PipelineId): Unit

  /**
   * Also overridden to throw in NonPermissionEnforcingManagedCatalog.
   */
  def getPipeline(id: PipelineId): PipelineInfo

  /**
   * Tags are passed as a Seq, so the type neither removes duplicates nor fixes any order.
   */
  def setSecurableTags(
    securableIdentifier: SecurableIdentifier,
    tags: Seq[String]): Unit

  /**
   * Takes the same identifier and tag shape as setSecurableTags.
   */
  def unsetSecurableTags(
    securableIdentifier: SecurableIdentifier,
    tags: Seq[String]): Unit

  /**
   * The column is addressed by name inside a table identifier, not through a securable of its own.
   */
  def setColumnTags(
    tableIdentifier: TableSecurableIdentifier,
    columnName: String,
    tags: Seq[String]): Unit

  /**
   * Mirrors setColumnTags with the same identifier, column name and tag list.
   */
  def unsetColumnTags(
    tableIdentifier: TableSecurableIdentifier,
    columnName: String,
    tags: Seq[String]): Unit

  /**
   * locationPath is optional, so a volume can be created without a location; ifNotExists plays the
   * role that ignoreIfExists plays for tables.
   */
  def createVolume(
    catalogName: String,
    schemaName: String,
    volumeName: String,
    locationPath: Option[URI],
    comment: Option[String],
    ifNotExists: Boolean): Unit

  /**
   * A volume is identified by its three name parts, not by a VolumeId; only the credential call
   * below takes an id.
   */
  def getVolume(catalogName: String, schemaName: String, volumeName: String): VolumeInfo

  /**
   * Unlike listCatalogs and listSchemas, the pattern here is optional.
   */
  def listVolumes(catalogName: String, schemaName: String, pattern: Option[String]): Seq[VolumeInfo]

  /**
   * Every change parameter defaults to None, and the resulting VolumeInfo is returned; the three
   * target name parameters are independent, so any subset can be passed.
   */
  def updateVolume(
    catalogName: String,
    schemaName: String,
    volumeName: String,
    targetCatalogName: Option[String] = None,
    targetSchemaName: Option[String] = None,
    targetVolName: Option[String] = None,
    newLocation: Option[URI] = None,
    newComment: Option[String] = None,
    newOwner: Option[String] = None): VolumeInfo

  def generateTemporaryVolumeCredentials(
    volumeId: VolumeId, pathOperation: VolumeOperation): TempSessionCredentials

  /**
   * ifExists is the only flag; unlike external locations and storage credentials, there is no
   * force option.
   */
  def dropVolume(catalogName: String, schemaName: String, volumeName: String, ifExists: Boolean): Unit

  def reset(): Unit
}

/*
 * Implements the ManagedCatalog contract so that every member has one fixed outcome. Only catalog
 * listing and reset return normally; every other member throws the value of
 * ManagedCatalogErrors.unityCatalogNotEnabled. No method reads its arguments or keeps state, so
 * the outcome never depends on call order or on input, including null, empty or out-of-range
 * values. Flags such as ignoreIfExists, ifExists, force or dryRun never turn a throwing member
 * into a no-op.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.service.FileInfo
import com.nortevik.sql.acl.{SecurableIdentifier, TableSecurableIdentifier}
import com.nortevik.sql.catalyst.catalog.UserDefinedFunction
import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.volumes.{VolumeInfo, VolumeOperation}
import com.nortevik.unity.EncryptionDetails
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

// Managed catalog for when Unity Catalog is not enabled: listing catalogs yields nothing,
// reset does nothing and every other operation fails.
class ExceptionManagedCatalog(client: ManagedCatalogClient) extends ManagedCatalog {

  /**
   * Throws rather than returning false, so a caller cannot use this to probe for a catalog. A
   * caller that lists first and then checks each catalog never reaches this call, because the list
   * it gets is empty.
   */
  override def catalogExists(catalogName: String): Boolean =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The pattern is ignored: listCatalogs("*") and listCatalogs("") both give Seq(), so a loop over
   * the catalogs runs zero times and raises nothing.
   */
  override def listCatalogs(pattern: String): Seq[CatalogMetadata] = Seq()

  /**
   * With ignoreIfExists = true the call still throws; providerName and shareName are never
   * inspected.
   */
  override def createCatalog(
      catalog: CatalogMetadata,
      providerName: Option[String],
      shareName: Option[String],
      ignoreIfExists: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No CatalogMetadata is built. A throw expression has type Nothing, which conforms to every
   * declared result type, so the same expression serves CatalogMetadata here and Boolean, URI or
   * Seq elsewhere.
   */
  override def getCatalogMetadata(catalogName: String): CatalogMetadata =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * dropCatalog("c", ignoreIfNotExists = true, cascade = true) throws the same error as with both
   * flags false.
   */
  override def dropCatalog(
      catalogName: String,
      ignoreIfNotExists: Boolean,
      cascade: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The CatalogChange is never applied or validated, so even an empty change throws.
   */
  override def updateCatalog(catalogName: String, change: CatalogChange): CatalogMetadata =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Same outcome whether or not the schema definition is complete or ignoreIfExists is set.
   */
  override def createSchema(scDefinition: CatalogDatabase, ignoreIfExists: Boolean): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Neither ct nor sc is looked at, so dropSchema("a", "b", true, true) throws just as a call with
   * missing names would.
   */
  override def dropSchema(
      ct: String,
      sc: String,
      ignoreIfNotExists: Boolean,
      cascade: Boolean): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * The passed CatalogDatabase is never read, so an invalid definition gives the same error, not a
   * validation error.
   */
  override def alterSchema(scDefinition: CatalogDatabase): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * No schema metadata is read; the request fails immediately for any ct and sc.
   */
  override def getSchemaMetadata(ct: String, sc: String): CatalogDatabase =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Throws instead of answering false, like catalogExists.
   */
  override def schemaExists(ct: String, sc: String): Boolean =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Unlike listCatalogs this does not yield an empty sequence: code that gets an empty catalog
   * list and then lists schemas of a named catalog fails here.
   */
  override def listSchemas(ct: String, pattern: String): Seq[CatalogDatabase] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The Iterator is never created, so the error surfaces at the call itself, not on the first
   * hasNext or next. Filters and requiredColumns are not evaluated.
   */
  override def getInformationSchema(
      name: String,
      filters: Seq[Filter],
      requiredColumns: Seq[String]): Iterator[InformationSchemaRowSet] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * dryRun = true still throws, and validateLocation does not trigger any location check.
   */
  override def createTable(
      table: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean,
      dryRun: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Throws rather than answering false for any identifier.
   */
  override def tableExists(tableIdent: TableIdentifier): Boolean =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No path is derived from the identifier; the call fails before any URI exists.
   */
  override def defaultTablePath(tableIdent: TableIdentifier): URI =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Omitting getTableOptions (default None) or passing Some options gives the same error.
   */
  override def getTableRawMetadata(
      tableIdent: TableIdentifier,
      getTableOptions: Option[GetTableOptions] = None): CatalogTable =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * An empty identifier list still throws; it does not short-circuit to an empty result.
   */
  override def getTablesByName(tableIdents: Seq[TableIdentifier]): Seq[CatalogTable] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Neither ignoreIfNotExists nor purge changes the outcome.
   */
  override def dropTable(name: TableIdentifier, ignoreIfNotExists: Boolean, purge: Boolean): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Undropping by name fails without checking whether the table exists.
   */
  override def undropTable(name: TableIdentifier): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The id-based undrop fails exactly like the name-based one.
   */
  override def undropTableById(tableId: TableId): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * dryRun = true still throws.
   */
  override def alterTable(identifier: TableIdentifier, table: CatalogTable, dryRun: Boolean): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The new schema is never compared with the current one; the call fails first.
   */
  override def alterTableDataSchema(
      identifier: TableIdentifier,
      newDataSchema: StructType): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Passing None to clear statistics throws just as passing Some does.
   */
  override def alterTableStats(
      identifier: TableIdentifier,
      newStats: Option[CatalogStatistics]): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * The constraint is not checked; the error comes first.
   */
  override def addTableConstraint(
      identifier: TableIdentifier,
      constraint: TableConstraint): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * ignoreIfNotExists = true does not suppress the error for an absent constraint.
   */
  override def dropTableConstraint(
      identifier: TableIdentifier,
      name: String,
      ignoreIfNotExists: Boolean,
      cascade: Boolean): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Neither the old nor the new name is checked; the rename fails before either is read.
   */
  override def renameTable(oldName: TableIdentifier, newName: TableIdentifier): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * tableNameRegex is never compiled, so a malformed pattern yields this error, not a regex error.
   */
  override def listTables(
      catalogName: String,
      schemaName: String,
      tableNameRegex: String,
      getTableOptionsOpt: Option[GetTableOptions] = None): Seq[CatalogTable] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Passing None for both patterns, meaning no filter, still throws.
   */
  def listTableSummaries(
      catalogName: String,
      schemaNamePattern: Option[String],
      tableNamePattern: Option[String]): Seq[CatalogTableSummary] = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * maxResults is not range-checked: Some(0), Some(-1) and None all give the same error.
   */
  def listDeletedTables(
      catalogName: String,
      schemaName: String,
      maxResults: Option[Int]): Seq[TableInfo] = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * No summary is fetched; callers get the error even for read-only metastore queries.
   */
  override def getMetastoreSummary: MetastoreSummaryInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Calling with the default None throws just as a new name does.
   */
  override def updateMetastore(newMetastoreName: Option[String] = None): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * ignoreIfExists does not avoid the error.
   */
  override def createUserDefinedFunction(
      function: UserDefinedFunction,
      ignoreIfExists: Boolean): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Throws rather than answering false, like the other existence checks.
   */
  override def functionExists(functionIdent: FunctionIdentifier): Boolean =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No function is looked up for any identifier.
   */
  override def getUserDefinedFunction(functionIdent: FunctionIdentifier): UserDefinedFunction =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Behaves exactly like getUserDefinedFunction: skipping the check gives no other result.
   */
  override def getUserDefinedFunctionWithoutCheck(
      functionIdent: FunctionIdentifier): UserDefinedFunction = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * ignoreIfNotExists = true still throws.
   */
  def dropFunction(functionIdent: FunctionIdentifier, ignoreIfNotExists: Boolean): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * functionNameRegex is never compiled or matched.
   */
  def listFunctions(
      catalogName: String,
      schemaName: String,
      functionNameRegex: String): Seq[FunctionInfo] = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Both None and Some(true) throw; no empty group set is returned.
   */
  override def getCurrentUserGroups(enforceAccountLevel: Option[Boolean]): Set[String] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * A principal of None throws just as a named principal does.
   */
  override def getPermissions(principal: Option[String], securable: Securable): PrivilegesList =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No permissions are computed, even for the current principal (None).
   */
  override def getEffectivePermissions(
      principal: Option[String],
      securable: Securable): EffectivePermissionsList =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * An empty privileges set is not treated as a no-op; the call throws.
   */
  override def addPermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * Revoking an empty set also throws.
   */
  override def revokePermissions(
      principal: String,
      securable: Securable,
      privileges: Set[Privilege]): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * The new owner string is never checked.
   */
  override def changeSecurableOwner(securable: Securable, next: String): Unit = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * dryRun = true still throws.
   */
  override def changeTableOwner(
      tableSecurable: TableSecurable,
      newOwner: String,
      dryRun: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No ShareInfo is built whatever the name or comment.
   */
  override def createShare(name: String, comment: Option[String]): ShareInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def deleteShare(name: String): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * A call giving only the name, with every other argument at its default, still throws.
   */
  override def updateShare(
      name: String,
      dataObjectsToAdd: Seq[SharedDataObject] = Seq.empty,
      dataObjectsToRemove: Seq[SharedDataObject] = Seq.empty,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None): ShareInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * includeSharedData has no effect on the outcome.
   */
  override def getShare(name: String, includeSharedData: Boolean = false): ShareInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Listing shares throws; only listCatalogs answers with an empty sequence.
   */
  override def listShares(): Seq[ShareInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getSharePermissions(share: String): Seq[RecipientPrivileges] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getRecipientSharePermissions(recipient: String): Seq[ShareToPrivileges] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * An empty changes sequence still throws.
   */
  override def updateSharePermissions(
      share: String,
      changes: Seq[SharePermissionChange]): Seq[RecipientPrivileges] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No recipient is created for any authentication type or properties.
   */
  override def createRecipient(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String],
      globalMetastoreId: Option[String],
      properties: Option[Map[String, String]]): RecipientInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def deleteRecipient(name: String): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Calling with only the name still throws.
   */
  override def updateRecipient(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None,
      newProperties: Option[Map[String, String]] = None): RecipientInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getRecipient(name: String): RecipientInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Listing recipients throws rather than returning empty.
   */
  override def listRecipients(): Seq[RecipientInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * ifNotExists = true does not avoid the error.
   */
  override def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The overload with accessPoint and encryptionDetails fails the same way as the shorter one.
   */
  override def createExternalLocation(
      locationName: String,
      url: URI,
      credentialName: String,
      comment: Option[String],
      ifNotExists: Boolean,
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Neither ifExists nor force changes the outcome.
   */
  override def dropExternalLocation(
      locationName: String,
      ifExists: Boolean,
      force: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Calling with only locationName and all defaults still throws.
   */
  override def updateExternalLocation(
      locationName: String,
      newLocationName: Option[String] = None,
      newUrl: Option[URI] = None,
      newCredentialName: Option[String] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None,
      force: Boolean = false): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getExternalLocation(locationName: String): ExternalLocationInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * None as pattern throws as well.
   */
  override def listExternalLocations(pattern: Option[String]): Seq[ExternalLocationInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The URL is not accessed, so no storage call happens; maxResults is not range-checked.
   */
  override def listObjectsInExternalLocation(
      url: URI,
      credentialName: Option[String] = None,
      maxResults: Option[Int] = None): Seq[FileInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No credentials are issued for any operation.
   */
  override def generateTemporaryPathCredentials(
      uri: URI,
      operation: PathOperation,
      credsId: Option[UUID]): TempSessionCredentials =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * dryRun = Some(true) throws like the shorter overload.
   */
  override def generateTemporaryPathCredentials(
      uri: URI,
      operation: PathOperation,
      credsId: Option[UUID],
      dryRun: Option[Boolean]): TempSessionCredentials =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Table-scoped credentials fail just like path-scoped ones.
   */
  def generateTemporaryTableCredentials(
      tableId: TableId,
      tableOperation: TableOperation): TempSessionCredentials = {
    throw ManagedCatalogErrors.unityCatalogNotEnabled
  }

  /**
   * No credential is looked up by name.
   */
  override def getStorageCredential(credentialName: String): StorageCredentialInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Calling with only credentialName and the defaults still throws.
   */
  override def updateStorageCredential(
      credentialName: String,
      newCredentialName: Option[String] = None,
      newCredential: Option[Credential] = None,
      newOwner: Option[String] = None,
      newComment: Option[String] = None): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Listing storage credentials throws rather than returning empty.
   */
  override def listStorageCredentials(pattern: Option[String]): Seq[StorageCredentialInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * ifExists = true does not suppress the error.
   */
  override def dropStorageCredential(
      credentialName: String,
      ifExists: Boolean,
      force: Boolean): Unit = throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No provider is created for any authentication type.
   */
  override def createProvider(
      name: String,
      authenticationType: DeltaSharingAuthenticationType,
      comment: Option[String]): ProviderInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def deleteProvider(name: String): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Calling with only the name still throws.
   */
  override def updateProvider(
      name: String,
      newName: Option[String] = None,
      newComment: Option[String] = None,
      newOwner: Option[String] = None): ProviderInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getProvider(providerName: String): ProviderInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Listing providers throws rather than returning empty.
   */
  override def listProviders(): Seq[ProviderInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The provider name is never looked up; the call throws for any name.
   */
  override def listProviderShares(providerName: String): Seq[ProviderShare] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The class declares no fields, so there is nothing to clear; this returns the unit value and
   * repeated calls have the same effect.
   */
  override def reset(): Unit = ()

  /**
   * All three createPipeline overloads throw, whatever hasWorkspaceDefinition or storageRoot is.
   */
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String): PipelineInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * hasWorkspaceDefinition has no effect on the outcome.
   */
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean): PipelineInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * A storageRoot of None or Some gives the same error.
   */
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No pipeline is looked up before failing.
   */
  override def deletePipeline(id: PipelineId): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  override def getPipeline(id: PipelineId): PipelineInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * An empty tags sequence still throws.
   */
  override def setSecurableTags(
      securableIdentifier: SecurableIdentifier,
      tags: Seq[String]): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Unsetting an empty tag list also throws.
   */
  override def unsetSecurableTags(
      securableIdentifier: SecurableIdentifier,
      tags: Seq[String]): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * The column name is not checked against the table.
   */
  override def setColumnTags(
      tableIdentifier: TableSecurableIdentifier,
      columnName: String,
      tags: Seq[String]): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Same outcome as setColumnTags for any arguments.
   */
  override def unsetColumnTags(
      tableIdentifier: TableSecurableIdentifier,
      columnName: String,
      tags: Seq[String]): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * ifNotExists = true does not avoid the error; locationPath is not checked.
   */
  override def createVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      locationPath: Option[URI],
      comment: Option[String],
      ifNotExists: Boolean): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * No volume is looked up for any name.
   */
  override def getVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String): VolumeInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * A pattern of None throws as well.
   */
  override def listVolumes(
      catalogName: String,
      schemaName: String,
      pattern: Option[String]): Seq[VolumeInfo] =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * A call with every target and new value as None, which changes nothing, still throws.
   */
  override def updateVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      targetCatalogName: Option[String],
      targetSchemaName: Option[String],
      targetVolName: Option[String],
      newLocation: Option[URI],
      newComment: Option[String],
      newOwner: Option[String]): VolumeInfo =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * Volume credentials fail like table and path credentials.
   */
  override def generateTemporaryVolumeCredentials(
      volumeId: VolumeId,
      volumeOperation: VolumeOperation): TempSessionCredentials =
    throw ManagedCatalogErrors.unityCatalogNotEnabled

  /**
   * ifExists = true does not suppress the error.
   */
  override def dropVolume(
      catalogName: String,
      schemaName: String,
      volumeName: String,
      ifExists: Boolean): Unit =
    throw ManagedCatalogErrors.unityCatalogNotEnabled
}

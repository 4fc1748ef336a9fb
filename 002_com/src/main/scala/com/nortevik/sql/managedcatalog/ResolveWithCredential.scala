/*
 * Analyzer rule that, when Unity Catalog credential scope is on, rewrites table-creating plans so
 * their storage location carries a storage credential, and registers credentials for the source
 * paths of COPY INTO and path-based CONVERT TO DELTA. apply walks the plan top-down and sends V1
 * creates, clone commands and V2 create or replace plans on a UnityCatalogV2Proxy catalog to the
 * maybeDecorate helpers. Each helper asks credentialHandler whether the table qualifies; if it
 * does, the helper swaps in the injected location and normalizes the credential-name property
 * through formatObjectName. The companion object holds the path-level helpers and the
 * configuration checks.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.hadoop.fs.{Path => HadoopPath}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.ResolvedIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableObjectEdge.CatalogTableObjectEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.{CreateTableAsSelect, LogicalPlan, ReplaceTable, ReplaceTableAsSelect, TableSpec}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.internal.SQLConf

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.acl.fs.CredentialPassthroughFileSystem
import com.nortevik.sql.transaction.tahoe.commands.{CloneTableCommand, ConvertToDeltaCommandEdge, CreateDeltaTableCommand, TableCreationModes}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoStatementEdge
import com.nortevik.unity.CredentialScopeSQLHelper
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

/**
 * Decorates the locationUri of catalog tables and the location of DSv2 table specs for
 * Unity Catalog with the storage credential, and registers the credential for the source
 * paths of COPY INTO and CONVERT TO DELTA.
 */
class ResolveWithCredential(session: SparkSession)
  extends Rule[LogicalPlan] {

  /**
   * Lazy, and read only inside the formatter closures passed to formatCredNameForProperties, so
   * the session catalog is touched only when a credential-name property is actually present.
   */
  private lazy val managedCatalogSessionCatalog = session.sessionState.managedCatalogSessionCatalog

  /**
   * Chosen once, when the rule is built, from the conf at that moment; a later flag change does
   * not switch the handler on an existing rule instance.
   */
  val credentialHandler: ExternalTableCredentialHandler = {
    if (ResolveWithCredential.isCredentialScopeEnabled(conf)) {
      new CredentialScopeTableCredentialHandler()
    } else {
      new NoOPTableCredentialHandler()
    }
  }

  /**
   * Returns the table unchanged unless the handler accepts it; otherwise the location becomes the
   * handler's injected path and any credential name in ignoredProperties is normalized.
   */
  private def maybeDecorateCatalogTable(table: CatalogTable): CatalogTable = {
    val tableObject = TableObject(table, session)
    if (!credentialHandler.isApplicableForCredential(tableObject)) {
      return table
    }
    val decoratedLocation = credentialHandler.injectCredential(tableObject).toUri
    table.copy(
      storage = table.storage.copy(locationUri = Some(decoratedLocation)),
      ignoredProperties = ResolveWithCredential.formatCredNameForProperties(
        table.ignoredProperties,
        managedCatalogSessionCatalog.formatObjectName(_))
    )
  }

  private def maybeDecorateCloneCommand(cmd: CreateDeltaTableCommand): CreateDeltaTableCommand = {
    val table = cmd.table
    val tableObject = TableObject(table, session)
    // Rejected before any mode check, so even a clone that would otherwise be left undecorated
    // fails if it names an escape-hatch credential.
    if (tableObject.hasEscapeHatchCredential) {
      throw ManagedCatalogErrors.withCredentialNotSupportedForCloneTable
    }
    // For example, a replace of a table that already exists returns untouched, while a replace
    // whose target does not exist yet is still decorated.
    if ((cmd.operation != TableCreationModes.Create) && cmd.existingTableOpt.isDefined) {
      // Only table creation is required to do decoration
      return cmd
    }
    if (!credentialHandler.isApplicableForCredential(tableObject)) {
      return cmd
    }
    val decoratedLocation = credentialHandler.injectCredential(tableObject).toUri
    val newTable = table.copy(
      storage = table.storage.copy(locationUri = Some(decoratedLocation)),
      ignoredProperties = ResolveWithCredential.formatCredNameForProperties(
        table.ignoredProperties,
        managedCatalogSessionCatalog.formatObjectName(_)))
    // apply routes only commands whose query matches Some(_: CloneTableCommand), so the get and
    // the cast hold here.
    val query = cmd.query.get.asInstanceOf[CloneTableCommand]
    // The clone's target path gets the same injected path as the catalog location, so the copied
    // data and the table entry point to the same place.
    val decoratedTargetPath = credentialHandler.injectCredential(tableObject)
    val newQuery = query.copy(targetPath = decoratedTargetPath)
    cmd.copy(
      table = newTable,
      query = Some(newQuery)
    )
  }

  private def maybeDecorateDSv2Table(
      catalogProvider: UnityCatalogV2Proxy,
      ident: Identifier,
      spec: TableSpec,
      isReplace: Boolean): TableSpec = {
    val tableObject = TableObject(
      catalogProvider,
      ident,
      spec,
      session)
    if (!credentialHandler.isApplicableForCredential(tableObject)) {
      return spec
    }
    // Converted with toString because the V2 spec keeps its location as a string, unlike the URI
    // used for V1 CatalogTable storage.
    val decoratedLocation = credentialHandler.injectCredential(tableObject).toString
    spec.copy(
      properties = ResolveWithCredential.formatCredNameForProperties(
        spec.properties,
        managedCatalogSessionCatalog.formatObjectName(_)),
      location = Some(decoratedLocation))
  }

  override def apply(plan: LogicalPlan): LogicalPlan = {
    // When credential scope is off the plan is returned as is, and no node is visited.
    if (!ResolveWithCredential.isUnityCatalogCredentialEnabled(conf)) {
      return plan
    }
    // Top-down traversal; nodes that match none of the cases below are left as they are.
    plan.resolveOperatorsDown {
      // DataSource V1
      case t @ org.apache.spark.sql.execution.datasources.CreateTable(table, mode, query) =>
        t.copy(tableDesc = maybeDecorateCatalogTable(table))
      // Matches only clone-backed commands whose sixth field is false; other
      // CreateDeltaTableCommand shapes are not decorated.
      case clone @ CreateDeltaTableCommand(
          _, _, _, Some(_: CloneTableCommand), _, false, _) =>
        maybeDecorateCloneCommand(clone)
      // DataSource V2
      case c @ org.apache.spark.sql.catalyst.plans.logical.CreateTable(
          ResolvedIdentifier(catalogProvider: UnityCatalogV2Proxy, ident),
          _,
          _,
          tableSpec: TableSpec,
          _) =>
        // The V2 cases apply only when the identifier resolved to a UnityCatalogV2Proxy catalog;
        // plans on other catalogs fall through unchanged.
        c.copy(tableSpec = maybeDecorateDSv2Table(catalogProvider, ident, tableSpec, false))
      case c @ ReplaceTable(
          ResolvedIdentifier(catalogProvider: UnityCatalogV2Proxy, ident),
          _,
          _,
          tableSpec: TableSpec,
          _) =>
        c.copy(tableSpec = maybeDecorateDSv2Table(catalogProvider, ident, tableSpec, true))
      case c @ CreateTableAsSelect(
          ResolvedIdentifier(catalogProvider: UnityCatalogV2Proxy, ident),
          _,
          _,
          tableSpec: TableSpec,
          _,
          _,
          _) =>
        c.copy(tableSpec =
          maybeDecorateDSv2Table(catalogProvider, ident, tableSpec, false))
      case c @ ReplaceTableAsSelect(
          ResolvedIdentifier(catalogProvider: UnityCatalogV2Proxy, ident),
          _,
          _,
          tableSpec: TableSpec,
          _,
          _,
          _) =>
        c.copy(tableSpec = maybeDecorateDSv2Table(catalogProvider, ident, tableSpec, true))

      case c: CopyIntoStatementEdge =>
        // Only an explicit source credential triggers registration; passthrough is disabled, so
        // under credential scope the source string itself comes back unchanged.
        val newSource = c.sourceCredential match {
          case Some(srcCredName) =>
            ResolveWithCredential.injectUnityCatalogCredential(
              c.source, session, Some(srcCredName), fallBackToPassthrough = false)
          case None => c.source
        }
        // The credential name is also passed in the format options, overwriting any existing entry
        // under that key.
        val newFormatOptions = c.sourceCredential match {
          case Some(srcCredName) =>
            c.formatOptions ++
              Map(ResolveWithCredential.PROP_STORAGE_CREDENTIAL_NAME -> srcCredName)
          case None => c.formatOptions
        }
        c.copy(source = newSource, formatOptions = newFormatOptions)

      // Only path-based conversions are handled; here the identifier's table field holds the
      // directory, which is registered without a credential name.
      case c @ ConvertToDeltaCommandEdge(tableId: TableIdentifier, _, _, _)
          if !c.isCatalogTable(session.sessionState.analyzer, tableId) =>
        val targetDir = ResolveWithCredential.injectUnityCatalogCredential(
          tableId.table, session, None, fallBackToPassthrough = false)
        c.copy(tableIdentifier = tableId.copy(table = targetDir))
    }
  }
}

object ResolveWithCredential extends Logging {
  val PROP_STORAGE_CREDENTIAL_NAME = CatalogTable.UNITY_CATALOG_STORAGE_CREDENTIAL_NAME
  /**
   * Option keys whose values are single paths; "paths" is handled separately as a JSON array.
   */
  val OPTIONS_TO_INJECT_CREDENTIALS = Seq("basePath", "path", "badRecordsPath", "avroSchemaUrl")

  /**
   * Inject the corresponding storage credential name for a given path.
   *
   * @param path the path to be wrapped
   * @param credNameOpt the credential name pointing to a storage credential in Unity Catalog
   * @param fallBackToPassthrough whether to resolve the path through Credential Passthrough
   *                              when credential scope is not enabled
   */
  def injectUnityCatalogCredential(
      path: String,
      session: SparkSession,
      credNameOpt: Option[String],
      fallBackToPassthrough: Boolean): String = {
    val conf = session.sessionState.conf
    // The name is resolved to a credential id before the branch, so the catalog lookup runs even
    // when neither branch uses the id.
    val credIdOpt = credNameOpt.map(resolveCredentialName(session, _))
    // Under credential scope, access is registered for the path and the path string is returned as
    // is; the registration is the side effect that matters.
    if (isCredentialScopeEnabled(conf)) {
      CredentialScopeSQLHelper.registerPathAccess(new HadoopPath(path), credIdOpt)
      path
    } else {
      if (fallBackToPassthrough) {
        // resolveAndWrapPath will wrap path with CredentialPassthroughFileSystem
        CredentialPassthroughFileSystem.resolveAndWrapPath(path, session)
      } else {
        path
      }
    }
  }

  /**
   * @param options all original options for the data source
   * @param session current SparkSession
   * @param credNameOpt name of the UC storage credential
   * @param fallBackToPassthrough whether to resolve the paths through Credential Passthrough
   *                              when credential scope is not enabled
   * @return all original options for the data source, with appropriate options modified
   *         by injecting the storage credential
   */
  def injectUnityCatalogCredential(
      options: CaseInsensitiveMap[String],
      session: SparkSession,
      credNameOpt: Option[String],
      fallBackToPassthrough: Boolean): CaseInsensitiveMap[String] = {
    // Lookups are case-insensitive, so a key such as "PATH" also matches. For example, paths =
    // ["/a","/b"] has each entry processed and is written back as a JSON array.
    var newOptions = options
    options.get("paths").foreach { pathString =>
      val objectMapper = new ObjectMapper()
      val paths =objectMapper.readValue(pathString, classOf[Array[String]])
      val wrappedPath = paths.map(
        injectUnityCatalogCredential(_, session, credNameOpt, fallBackToPassthrough))
      newOptions += "paths" -> objectMapper.writeValueAsString(wrappedPath)
    }

    // Single-path options are processed after "paths". A key that is absent is skipped, not added.
    for (option <- OPTIONS_TO_INJECT_CREDENTIALS) {
      newOptions.get(option).foreach { p =>
        val wrappedPath = injectUnityCatalogCredential(
          p, session, credNameOpt, fallBackToPassthrough)
        newOptions += option -> wrappedPath
      }
    }
    newOptions
  }

  /**
   * The name is normalized the same way as table properties before it is looked up, so the id
   * matches the catalog's canonical name.
   */
  def resolveCredentialName(spark: SparkSession, name: String): UUID = {
    val mcsc = spark.sessionState.managedCatalogSessionCatalog
    val mc = spark.sharedState.managedCatalog
    val credName = mcsc.formatObjectName(name)
    mc.getStorageCredential(credName).id
  }

  def isUnityCatalogEnabled(conf: SQLConf): Boolean = {
    conf.getConf(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED)
  }

  /**
   * Currently the same test as isCredentialScopeEnabled.
   */
  def isUnityCatalogCredentialEnabled(conf: SQLConf): Boolean = {
    isCredentialScopeEnabled(conf)
  }

  /**
   * Both flags must be true; the credential-scope flag alone has no effect while Unity Catalog is
   * disabled.
   */
  def isCredentialScopeEnabled(conf: SQLConf): Boolean = {
    isUnityCatalogEnabled(conf) &&
      conf.getConf(
        DatabricksSparkConf.UnityCatalog.UNITY_CREDENTIAL_SCOPE_ENABLED)
  }

  def getStorageCredential(properties: Map[String, String]): Option[String] = {
    properties.get(PROP_STORAGE_CREDENTIAL_NAME)
  }

  /**
   * For example, a property value "X" under PROP_STORAGE_CREDENTIAL_NAME becomes formatter("X").
   * Without that key the map is returned unchanged and formatter is never called.
   */
  def formatCredNameForProperties(
      properties: Map[String, String],
      formatter: String => String): Map[String, String] = {
    getStorageCredential(properties) match {
      case None => properties
      case Some(v) => properties + (PROP_STORAGE_CREDENTIAL_NAME ->formatter(v))
    }
  }

  /**
   * Removes the UC storage credential name from the given properties.
   *
   * @param properties properties to be filtered
   * @return filtered properties without UC credential properties
   */
  def removeCredNameFromProperties(properties: Map[String, String]): Map[String, String] = {
    // Removing a key that is not present returns an equal map.
    properties - PROP_STORAGE_CREDENTIAL_NAME
  }
}

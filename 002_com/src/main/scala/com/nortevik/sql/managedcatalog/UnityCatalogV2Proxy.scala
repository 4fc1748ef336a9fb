/*
 * Presents one catalog name to Spark's V2 catalog API while all the work happens in the session
 * catalog plugin. Each table, namespace and function method casts that plugin to the matching
 * interface and runs the call through inCatalog, so it happens inside the managed catalog session
 * catalog's withCatalog for this proxy's name. Only name and defaultNamespace skip that wrapper.
 * The proxy keeps no state beyond its three constructor values.
 */
package com.nortevik.sql.managedcatalog

import java.util

import org.apache.spark.sql.connector.catalog.{CatalogPlugin, FunctionCatalog, Identifier, NamespaceChange, SupportsNamespaces, Table, TableCatalog, TableChange}
import org.apache.spark.sql.connector.catalog.functions.UnboundFunction
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * The V2 catalog that a Unity Catalog catalog name (or a builtin catalog name) resolves to: it
 * carries the catalog's name and serves its tables, namespaces and functions through the session
 * catalog.
 * The managed catalog session catalog is the Unity Catalog view of the same names.
 */
class UnityCatalogV2Proxy(
    catalogName: String,
    val sessionCatalog: CatalogPlugin,
    val managedCatalogSessionCatalog: ManagedCatalogSessionCatalog)
  extends TableCatalog with SupportsNamespaces with FunctionCatalog {

  /**
   * The cast runs on every call rather than once, so a session catalog that lacks TableCatalog
   * fails with ClassCastException only when a table method is used.
   */
  private def tableCatalog: TableCatalog = sessionCatalog.asInstanceOf[TableCatalog]

  /**
   * Runs a table or namespace call of the session catalog with the names taken in this catalog.
   */
  private def inCatalog[T](f: => T): T = managedCatalogSessionCatalog.withCatalog(catalogName)(f)

  private def namespaceCatalog: SupportsNamespaces =
    sessionCatalog.asInstanceOf[SupportsNamespaces]

  /**
   * Function calls go through inCatalog like table and namespace calls, and a plugin without
   * FunctionCatalog fails only when a function method is called.
   */
  private def functionCatalog: FunctionCatalog = sessionCatalog.asInstanceOf[FunctionCatalog]

  /** The proxy is built ready by the catalog manager; there is nothing to initialize. */
  override def initialize(name: String, options: CaseInsensitiveStringMap): Unit = {}

  /**
   * Returns the name the proxy was built with, not the session catalog's name.
   * ResolveProxyV1Tables puts this value in the catalog slot of the TableIdentifier it builds.
   */
  override def name(): String = catalogName

  /**
   * Not wrapped in inCatalog, so this is the session catalog's default namespace whatever name the
   * proxy carries.
   */
  override def defaultNamespace(): Array[String] = sessionCatalog.defaultNamespace()

  override def listTables(namespace: Array[String]): Array[Identifier] =
    inCatalog(tableCatalog.listTables(namespace))

  /**
   * The DataSourceV2Relation Spark builds from a table loaded here has this proxy as its catalog,
   * which is what ResolveProxyV1Tables matches on.
   */
  override def loadTable(ident: Identifier): Table = inCatalog(tableCatalog.loadTable(ident))

  override def loadTable(ident: Identifier, version: String): Table =
    inCatalog(tableCatalog.loadTable(ident, version))

  override def loadTable(ident: Identifier, timestamp: Long): Table =
    inCatalog(tableCatalog.loadTable(ident, timestamp))

  override def invalidateTable(ident: Identifier): Unit =
    inCatalog(tableCatalog.invalidateTable(ident))

  override def tableExists(ident: Identifier): Boolean =
    inCatalog(tableCatalog.tableExists(ident))

  /**
   * ResolveProxyV1Tables replaces the create plan before it reaches this method when the provider
   * has no V2 implementation and the session catalog is not a DeltaCatalog.
   */
  override def createTable(
      ident: Identifier,
      schema: StructType,
      partitions: Array[Transform],
      properties: util.Map[String, String]): Table =
    inCatalog(tableCatalog.createTable(ident, schema, partitions, properties))

  override def alterTable(ident: Identifier, changes: TableChange*): Table =
    inCatalog(tableCatalog.alterTable(ident, changes: _*))

  override def dropTable(ident: Identifier): Boolean = inCatalog(tableCatalog.dropTable(ident))

  override def purgeTable(ident: Identifier): Boolean = inCatalog(tableCatalog.purgeTable(ident))

  override def renameTable(oldIdent: Identifier, newIdent: Identifier): Unit =
    inCatalog(tableCatalog.renameTable(oldIdent, newIdent))

  override def listNamespaces(): Array[Array[String]] =
    inCatalog(namespaceCatalog.listNamespaces())

  override def listNamespaces(namespace: Array[String]): Array[Array[String]] =
    inCatalog(namespaceCatalog.listNamespaces(namespace))

  override def namespaceExists(namespace: Array[String]): Boolean =
    inCatalog(namespaceCatalog.namespaceExists(namespace))

  override def loadNamespaceMetadata(namespace: Array[String]): util.Map[String, String] =
    inCatalog(namespaceCatalog.loadNamespaceMetadata(namespace))

  override def createNamespace(
      namespace: Array[String],
      metadata: util.Map[String, String]): Unit =
    inCatalog(namespaceCatalog.createNamespace(namespace, metadata))

  override def alterNamespace(namespace: Array[String], changes: NamespaceChange*): Unit =
    inCatalog(namespaceCatalog.alterNamespace(namespace, changes: _*))

  override def dropNamespace(namespace: Array[String], cascade: Boolean): Boolean =
    inCatalog(namespaceCatalog.dropNamespace(namespace, cascade))

  override def listFunctions(namespace: Array[String]): Array[Identifier] =
    inCatalog(functionCatalog.listFunctions(namespace))

  override def loadFunction(ident: Identifier): UnboundFunction =
    inCatalog(functionCatalog.loadFunction(ident))

  override def functionExists(ident: Identifier): Boolean =
    inCatalog(functionCatalog.functionExists(ident))
}

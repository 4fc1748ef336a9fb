package com.nortevik.sql.acl

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.{ResolvedIdentifier, ResolvedNamespace,
  ResolvedPersistentFunc}
import org.apache.spark.sql.catalyst.plans.logical.{DropFunction, DropNamespace, DropTable,
  DropView, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.connector.catalog.{CatalogManagerEdge, CatalogPlugin}
import org.apache.spark.sql.execution.command.{DropDatabaseCommand, DropFunctionCommand,
  DropTableCommand}

import com.nortevik.sql.managedcatalog.{ManagedCatalogSessionCatalog, UnityCatalogV2Proxy}

/**
 * Resolves DROP TABLE, VIEW, FUNCTION and DATABASE of the built-in catalog, named by either of its
 * names, into the session catalog's commands, whose names the permission checks take the
 * securable from (a table, function or database of the legacy catalog). Stock resolution does so
 * only for the name `spark_catalog`; under `hive_metastore` the v2 statement would stay. DROP TABLE
 * of a catalog of the managed catalog, which its proxy serves through the same session catalog,
 * becomes the session catalog's command as well.
 */
class ResolveDropCommand(session: SparkSession) extends Rule[LogicalPlan] {

  private def isBuiltinCatalog(catalog: CatalogPlugin): Boolean =
    catalog.name.equalsIgnoreCase(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME) ||
      catalog.name.equalsIgnoreCase(CatalogManagerEdge.SESSION_CATALOG_NAME)

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    case DropTable(ResolvedIdentifier(catalog, ident), ifExists, purge)
        if (isBuiltinCatalog(catalog) || catalog.isInstanceOf[UnityCatalogV2Proxy]) &&
          ident.namespace.length == 1 =>
      DropTableCommand(
        TableIdentifier(ident.name, Some(ident.namespace.head), Some(catalog.name)),
        ifExists, isView = false, purge = purge)
    case DropView(ResolvedIdentifier(catalog, ident), ifExists)
        if isBuiltinCatalog(catalog) && ident.namespace.length == 1 =>
      DropTableCommand(
        TableIdentifier(ident.name, Some(ident.namespace.head), Some(catalog.name)),
        ifExists, isView = true, purge = false)
    case DropFunction(ResolvedPersistentFunc(catalog, ident, _), ifExists)
        if isBuiltinCatalog(catalog) && ident.namespace.length == 1 =>
      DropFunctionCommand(
        FunctionIdentifier(ident.name, Some(ident.namespace.head), Some(catalog.name)),
        ifExists, isTemp = false)
    case DropNamespace(ResolvedNamespace(catalog, Seq(db)), ifExists, cascade)
        if isBuiltinCatalog(catalog) =>
      DropDatabaseCommand(db, ifExists, cascade)
  }
}

/*
 * Turns catalog, schema, table and function names into securable values for permission checks,
 * resolving names through the session catalog. Each builder returns None when the resolved catalog
 * is built-in, so objects there get no securable. The Strictly variants turn that None into an
 * invalid-dependency error. Table and function builders first qualify the identifier and read
 * catalog and database from the result.
 */
package com.nortevik.sql.managedcatalog.acl

import com.nortevik.sql.managedcatalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}

object SecurableUtils {

  /**
   * The built-in test uses the raw name, but the securable holds the name after formatObjectName.
   */
  def toCatalogSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      catalog: String): Option[CatalogSecurable] =
    // Built-in catalogs have no securable.
    if (mcsc.isBuiltinCatalog(catalog)) None
    else Some(CatalogSecurable(mcsc.formatObjectName(catalog)))

  /**
   * Both catalog and schema pass through formatObjectName, while the built-in test is made on the
   * unformatted catalog name.
   */
  def toSchemaSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      catalog: String,
      schema: String): Option[SchemaSecurable] =
    if (mcsc.isBuiltinCatalog(catalog)) None
    else Some(SchemaSecurable(mcsc.formatObjectName(catalog), mcsc.formatObjectName(schema)))

  def toSchemaSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      database: String): Option[SchemaSecurable] =
    // The session's current catalog is read at call time, so the same database name can map to
    // different securables as the current catalog changes.
    toSchemaSecurable(mcsc, mcsc.getCurrentCatalog, database)

  def toTableSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      identifier: TableIdentifier): Option[TableSecurable] = {
    val qualifiedIdent = mcsc.qualifyIdentifier(identifier)
    // No temp-view check here; use `toTableSecurableTempViewPossible` when temp views
    // must be excluded.
    if (mcsc.isBuiltinCatalog(qualifiedIdent.catalog.get)) None
    else Some(
      TableSecurable(
        qualifiedIdent.catalog.get,
        qualifiedIdent.database.get,
        qualifiedIdent.table
      )
    )
  }

  def toTableSecurableStrictly(
      mcsc: ManagedCatalogSessionCatalog,
      identifier: TableIdentifier): TableSecurable = {
    // A built-in catalog here is an error rather than None.
    toTableSecurable(mcsc, identifier).getOrElse {
      throw ManagedCatalogErrors.invalidDependencyError(identifier)
    }
  }

  def toTableSecurableTempViewPossible(
      mcsc: ManagedCatalogSessionCatalog,
      identifier: TableIdentifier): Option[TableSecurable] = {
    // Temp views are rejected before qualifyIdentifier, so they never resolve to a catalog table.
    if (mcsc.isTempView(identifier)) None else toTableSecurable(mcsc, identifier)
  }

  def toTableSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      catalogTable: CatalogTable): Option[TableSecurable] = {
    // Only the table's identifier is used, so this gives the same result as the identifier
    // overload.
    toTableSecurable(mcsc, catalogTable.identifier)
  }

  private def toFunctionSecurable(
      mcsc: ManagedCatalogSessionCatalog,
      identifier: FunctionIdentifier): Option[FunctionSecurable] = {
    val qualifiedIdent = mcsc.qualifyIdentifier(identifier)
    // This mirrors the table builder, with the same get assumptions and no temp check.
    if (mcsc.isBuiltinCatalog(qualifiedIdent.catalog.get)) None
    else Some(
      FunctionSecurable(
        qualifiedIdent.catalog.get,
        qualifiedIdent.database.get,
        qualifiedIdent.funcName
      )
    )
  }

  def toFunctionSecurableStrictly(
      mcsc: ManagedCatalogSessionCatalog,
      identifier: FunctionIdentifier): FunctionSecurable = {
    toFunctionSecurable(mcsc, identifier).getOrElse {
      throw ManagedCatalogErrors.invalidDependencyError(identifier)
    }
  }
}

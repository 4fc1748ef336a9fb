/*
 * Detects V1 catalog tables whose provider names this catalog type, ignoring case, and rewraps
 * them as a UnityCatalogTableV2 bound to the given session catalog; every other table, including
 * None, is returned unchanged.
 */
package org.apache.spark.sql.execution.datasources.v2.unitycatalog

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.connector.catalog.{Table, V1Table}

object UnityCatalogTableUtils extends Logging {

  val NAME = "unity_catalog"

  def isUnityCatalogTable(catalogTable: CatalogTable): Boolean = {
    // A missing provider becomes an empty string, so it never matches.
    catalogTable.provider.getOrElse("").toLowerCase == NAME
  }

  def resolveUnityCatalog(
      table: Option[Table],
      catalog: ManagedCatalogSessionCatalog): Option[Table] = {
    table match {
      case Some(v1: V1Table) if UnityCatalogTableUtils.isUnityCatalogTable(v1.catalogTable) =>
        logInfo(s"Resolve table ${v1.name()} to a UnityCatalogTable")
        Some(new UnityCatalogTableV2(Some(v1.catalogTable), catalog))
      case _ => table
    }
  }
}

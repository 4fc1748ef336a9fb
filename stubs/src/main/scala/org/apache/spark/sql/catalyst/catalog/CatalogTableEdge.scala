// Stand-in for the private Spark fork, which added to CatalogTable the catalog service's id of the
// table and a test for view-like tables. Stock Spark 3.4 has neither; the id is read from the
// ignored property under which the catalog keeps it. Callers import
// `org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps`.
package org.apache.spark.sql.catalyst.catalog

import java.util.UUID

import com.nortevik.sql.managedcatalog.TableId

object CatalogTableEdge {

  /** The ignored property that carries the catalog service's id of the table. */
  val UNITY_CATALOG_RESOURCE_ID = "unityCatalog.resourceId"

  /** The table type of materialized views, which stock Spark does not name. */
  val MATERIALIZED_VIEW = CatalogTableType("MATERIALIZED_VIEW")

  implicit class CatalogTableEdgeOps(table: CatalogTable) {

    /** Views and materialized views: their rows are not read from storage of their own. */
    def isViewLike: Boolean =
      table.tableType == CatalogTableType.VIEW || table.tableType == MATERIALIZED_VIEW

    /** The catalog service's id of the table; None for tables that it does not hold. */
    def tableId: Option[TableId] =
      table.ignoredProperties.get(UNITY_CATALOG_RESOURCE_ID).map(id => TableId(UUID.fromString(id)))
  }
}

// Stand-in for the private Spark fork, which added to CatalogTable the catalog service's id of the
// table and tests for view-like tables, materialized views and streaming tables. Stock Spark 3.4
// has none; the id is read from the ignored property under which the catalog keeps it. Callers
// import `org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps`. The fork's
// further table types (materialized views, streaming tables, unknown tables) come from
// CatalogTableTypeEdge, which callers import as
// `org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}`, so that
// patterns such as `case CatalogTableType.STREAMING_TABLE =>` keep a stable identifier.
package org.apache.spark.sql.catalyst.catalog

import java.util.UUID

import com.nortevik.sql.managedcatalog.TableId

object CatalogTableEdge {

  /** The ignored property that carries the catalog service's id of the table. */
  val UNITY_CATALOG_RESOURCE_ID = "unityCatalog.resourceId"

  /** The table type of materialized views, which stock Spark does not name. */
  val MATERIALIZED_VIEW = CatalogTableType("MATERIALIZED_VIEW")

  /** The table type of streaming tables, which stock Spark does not name. */
  val STREAMING_TABLE = CatalogTableType("STREAMING_TABLE")

  /** The table type of tables whose type the catalog does not know. */
  val UNKNOWN_TABLE = CatalogTableType("UNKNOWN_TABLE")

  implicit class CatalogTableEdgeOps(table: CatalogTable) {

    /** Views and materialized views: their rows are not read from storage of their own. */
    def isViewLike: Boolean =
      table.tableType == CatalogTableType.VIEW || table.tableType == MATERIALIZED_VIEW

    /** The catalog service's id of the table; None for tables that it does not hold. */
    def tableId: Option[TableId] =
      table.ignoredProperties.get(UNITY_CATALOG_RESOURCE_ID).map(id => TableId(UUID.fromString(id)))

    /** Whether the table is a materialized view. */
    def isMaterializedView: Boolean = table.tableType == MATERIALIZED_VIEW

    /** Whether the table is a streaming table. */
    def isStreamingTable: Boolean = table.tableType == STREAMING_TABLE
  }
}

/** The stock table types of CatalogTableType with the fork's further ones beside them. */
object CatalogTableTypeEdge {
  val EXTERNAL = CatalogTableType.EXTERNAL
  val MANAGED = CatalogTableType.MANAGED
  val VIEW = CatalogTableType.VIEW
  val MATERIALIZED_VIEW = CatalogTableEdge.MATERIALIZED_VIEW
  val STREAMING_TABLE = CatalogTableEdge.STREAMING_TABLE
  val UNKNOWN_TABLE = CatalogTableEdge.UNKNOWN_TABLE
}

/*
 * Works out which table properties may be shown for materialized views and streaming tables.
 * Internal properties under the MV or ST prefix are removed unless the matching alter-properties
 * setting is on.
 */
package com.nortevik.sql.util

import com.nortevik.spark.DatabricksEdgeConfigs
import com.nortevik.spark.DatabricksEdgeConfigs.DBSQLTier
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.util.materializedviews.MaterializedViewMaintenance
import com.nortevik.sql.util.streamingtables.StreamingTableMaintenance

import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.internal.SQLConf

trait SupportsMVAndST extends MaterializedViewMaintenance with StreamingTableMaintenance {

  protected def pruneMVAndSTProperties(metadata: CatalogTable): Map[String, String] = {
    val prunedMVProperties = if (metadata.isMaterializedView) {
      // On the classic tier, a materialized view is rejected outright when materialized views are
      // not enabled.
      if (DatabricksEdgeConfigs.dbsqlTier == DBSQLTier.CLASSIC) {
        if (!materializedViewsEnabled) {
          throw QueryCompilationErrors.showPropertiesMaterializedViewNotSupportedInDbsqlClassicError
        }
      }
      if (SQLConf.get.getConf(DatabricksSQLConf.MaterializedViews.ALTER_MATERIALIZED_VIEW_PROPERTIES)) {
        metadata.properties
      } else {
        metadata.properties.filterKeys(p => !p.startsWith(MV_PROPERTY_PREFIX))
      }
    } else {
      metadata.properties
    }
    // The streaming-table filter runs on the MV result, so a table flagged as both loses both
    // prefixes when both settings are off.
    if (metadata.isStreamingTable) {
      if (SQLConf.get.getConf(DatabricksSQLConf.STREAMING_TABLE_ALTER_PROPERTIES_ENABLED)) {
        prunedMVProperties
      } else {
        prunedMVProperties.filterKeys(p => !p.startsWith(ST_PROPERTY_PREFIX))
      }
    } else {
      prunedMVProperties
    }
  }
}

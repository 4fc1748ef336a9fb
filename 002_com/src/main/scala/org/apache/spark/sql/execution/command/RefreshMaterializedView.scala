/*
 * Refreshes a materialized view: run reads the table's raw catalog metadata under the REFRESH_MV
 * analysis context, then passes it with refresh = true to the mixed-in
 * createOrRefreshMaterializedView routine.
 */
package org.apache.spark.sql.execution.command

import com.nortevik.sql.util.materializedviews.MaterializedViewMaintenance
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{AnalysisContextEdge => AnalysisContext, CommandType}
import org.apache.spark.sql.catalyst.plans.logical._

case class RefreshMaterializedView(
    tableIdent: TableIdentifier)
  extends LeafRunnableCommand with IgnoreCachedData with MaterializedViewMaintenance {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Only the metadata lookup runs inside the REFRESH_MV analysis context.
    val metadata = AnalysisContext.withAnalysisContext(CommandType.REFRESH_MV) {
      sparkSession.sessionState.catalog.getTableRawMetadata(tableIdent)
    }
    // The metadata goes in unchanged, exactly as the catalog returned it.
    createOrRefreshMaterializedView(sparkSession, tableIdent, metadata, refresh = true)
    // The command yields no result rows.
    Nil
  }
}

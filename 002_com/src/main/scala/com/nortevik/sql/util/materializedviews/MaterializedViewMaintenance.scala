package com.nortevik.sql.util.materializedviews

import com.nortevik.spark.DatabricksEdgeConfigs
import com.nortevik.sql.managedcatalog.PipelineId
import org.apache.spark.sql.{AnalysisExceptionEdge, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.connector.expressions.Transform

/**
 * reconciliationQuery and partitioning have defaults, so callers may omit them and get None and
 * Nil.
 */
case class PrepareMaterializedViewEntry(
    originalText: Option[String],
    comment: Option[String],
    pipelineId: Option[PipelineId],
    internalCatalogName: Option[String],
    internalSchemaName: Option[String],
    reconciliationQuery: Option[String] = None,
    partitioning: Seq[Transform] = Nil)

/**
 * What the commands that maintain materialized views share: the prefix of the properties the
 * runtime keeps on a materialized view, whether materialized views are enabled, and the refresh
 * that recomputes a view into its storage.
 */
trait MaterializedViewMaintenance {

  /** Prefix of the properties the runtime keeps on a materialized view. */
  val MV_PROPERTY_PREFIX: String = "materializedView."

  /** Whether materialized views (and streaming tables) may be created and maintained. */
  protected def materializedViewsEnabled: Boolean = DatabricksEdgeConfigs.materializedViewEnabled

  /**
   * Computes the query of the materialized view `metadata` (its view text, run in the current
   * catalog and namespace that it was defined in) and writes the result over the view's storage, in
   * the view's provider. With `refresh`, `metadata` must already be a materialized view.
   */
  protected def createOrRefreshMaterializedView(
      sparkSession: SparkSession,
      tableIdent: TableIdentifier,
      metadata: CatalogTable,
      refresh: Boolean): Unit = {
    if (!materializedViewsEnabled) {
      throw AnalysisExceptionEdge("Materialized views are not enabled.")
    }
    if (refresh && !metadata.isMaterializedView) {
      throw AnalysisExceptionEdge(
        s"${tableIdent.unquotedString} is not a materialized view and cannot be refreshed.")
    }
    val query = metadata.viewText.getOrElse {
      throw AnalysisExceptionEdge(
        s"Materialized view ${tableIdent.unquotedString} has no query.")
    }
    val session = sparkSession.newSession()
    metadata.viewCatalogAndNamespace match {
      case Seq(catalog, namespace @ _*) if namespace.nonEmpty =>
        session.sessionState.catalogManager.setCurrentCatalog(catalog)
        session.sessionState.catalogManager.setCurrentNamespace(namespace.toArray)
      case _ =>
    }
    session.sql(query).write
      .format(metadata.provider.getOrElse(sparkSession.sessionState.conf.defaultDataSourceName))
      .mode(SaveMode.Overwrite)
      .save(metadata.location.toString)
  }
}

package com.nortevik.sql.util.streamingtables

import java.util.UUID

import com.nortevik.spark.util.streamingtables.StreamingTableMetadata
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import com.nortevik.sql.managedcatalog.PipelineId

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

/**
 * What the commands that maintain streaming tables share: the names of the properties the runtime
 * keeps on a streaming table, the test of who maintains one, and the settings its updates run with.
 */
trait StreamingTableMaintenance extends StreamingTableMetadata {

  /**
   * Whether the streaming table was made by SQL (CREATE STREAMING TABLE), so that SQL may run
   * `operation` on it: the pipeline that the catalog records for it, if any, has no workspace
   * definition, which the pipelines users define have. A table that is not a streaming table is
   * not.
   */
  protected def isDBSQLStreamingTable(
      session: SparkSession,
      metadata: CatalogTable,
      operation: String): Boolean = {
    metadata.isStreamingTable && metadata.ignoredProperties
      .get(StreamingTableMaintenance.PIPELINE_ID)
      .map(id => PipelineId(UUID.fromString(id)))
      .forall { id =>
        val managedCatalog = session.sessionState.managedCatalogSessionCatalog.managedCatalog
        !managedCatalog.getPipeline(id).hasWorkspaceDefinition
      }
  }

  /** Runs an update of a streaming table with `session` as the active session. */
  protected def withStreamingTableEnzymeSettings[T](session: SparkSession, update: () => T): T =
    session.withActive(update())
}

object StreamingTableMaintenance {

  /** The ignored property that carries the id of the pipeline that maintains a streaming table. */
  val PIPELINE_ID = "unityCatalog.pipelineId"
}

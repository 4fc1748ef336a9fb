package com.nortevik.sql.managedcatalog

import java.net.URI

import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * The managed catalog over the given catalog service, for tests of the commands that only reach
 * the service's catalogs, locations and credentials: no tables or pipelines are made.
 */
class CatalogServiceManagedCatalog(client: ManagedCatalogClient)
  extends ManagedCatalogCommon(client) {
  override def createTable(
      table: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean,
      dryRun: Boolean): Unit = throw new UnsupportedOperationException
  override def preprocessCatalogTable(table: CatalogTable): CatalogTable = table
  override def createPipeline(id: PipelineId, targetCatalogName: String): PipelineInfo =
    throw new UnsupportedOperationException
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean): PipelineInfo = throw new UnsupportedOperationException
  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot: Option[URI]): PipelineInfo = throw new UnsupportedOperationException
  override def deletePipeline(id: PipelineId): Unit = throw new UnsupportedOperationException
  override def getPipeline(id: PipelineId): PipelineInfo = throw new UnsupportedOperationException
}

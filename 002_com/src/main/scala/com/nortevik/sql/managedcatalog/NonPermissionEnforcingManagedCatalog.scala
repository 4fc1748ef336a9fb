/*
 * Keeps the shared metadata cache filled while leaving permission checks to the parent catalog,
 * and refuses pipeline operations. updateCache takes table and function identifiers, keeps only
 * those not already cached, fetches them all in one bulk client call, and writes the results into
 * the process-wide cache. The five pipeline overrides throw before they do anything else.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI

import org.apache.spark.internal.Logging

/**
 * The [[PermissionEnforcingManagedCatalog]] that enables cache and fetching.
 */
class NonPermissionEnforcingManagedCatalog(
    client: ManagedCatalogClient)
  extends PermissionEnforcingManagedCatalog(client)
  with Logging {

  override protected def updateCache(idents: Seq[TableOrFunctionSecurable]): Unit = {
    val unityCatalogCache = UnityCatalogCacheImpl.get
    // Only cache misses are kept, so with three identifiers of which two are cached, the bulk
    // request carries one.
    val newIdentifiersFound = idents.filterNot {
      case table: TableSecurable => unityCatalogCache.tableCache.contains(table)
      case function: FunctionSecurable => unityCatalogCache.functionCache.contains(function)
    }
    // When every identifier is already cached, no remote call is made and the cache is left
    // unchanged.
    if (newIdentifiersFound.nonEmpty) {
      // The time is taken before the request, so table entries carry the moment the fetch began,
      // not when the response arrived.
      val requestInitiationTimeMs = System.currentTimeMillis()
      val batchGetMetadataResponse = client.bulkGetMetadata(
        newIdentifiersFound)

      // All four caches are updated from the one response in a single call.
      unityCatalogCache.update(
        catalogCache = getCatalogCacheToUpdate(batchGetMetadataResponse),
        schemaCache = getSchemaCacheToUpdate(batchGetMetadataResponse),
        tableCache = getTableCacheToUpdate(batchGetMetadataResponse,
          requestInitiationTimeMs),
        functionCache = getFunctionCacheToUpdate(batchGetMetadataResponse)
      )
    }
  }

  /**
   * Throw unsupported exceptions in all the pipeline CRUD methods in non permission enforcing mode.
   * These should only be available in shared clusters/SQL warehouses
   * (permission enforcing UC clients)
   */
  override def createPipeline(id: PipelineId, targetCatalogName: String): PipelineInfo = {
    // Each pipeline method throws unconditionally in this mode, whatever its arguments.
    throw new UnsupportedOperationException(
      s"createPipeline can only be called from a SHARED cluster or the Databricks SQL warehouse")
  }

  override def createPipeline(
      id: PipelineId, targetCatalogName: String, hasWorkspaceDefinition: Boolean
  ): PipelineInfo = {
    throw new UnsupportedOperationException(
      s"createPipeline can only be called from a SHARED cluster or the Databricks SQL warehouse")
  }

  override def createPipeline(
      id: PipelineId,
      targetCatalogName: String,
      hasWorkspaceDefinition: Boolean,
      storageRoot : Option[URI]): PipelineInfo = {
    throw new UnsupportedOperationException(
      s"createPipeline can only be called from a SHARED cluster or the Databricks SQL warehouse")
  }

  override def deletePipeline(id: PipelineId): Unit = {
    throw new UnsupportedOperationException(
      s"deletePipeline can only be called from a SHARED cluster or the Databricks SQL warehouse")
  }

  override def getPipeline(id: PipelineId): PipelineInfo = {
    throw new UnsupportedOperationException(
      s"getPipeline can only be called from a SHARED cluster or the Databricks SQL warehouse")
  }
}

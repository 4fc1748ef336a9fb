package com.nortevik.sql.managedcatalog

import java.net.URI

/**
 * A pipeline and where it keeps its tables.
 *
 * @param materializationSchemaName the internal schema of the pipeline, as "catalog.schema".
 */
case class PipelineInfo(
    id: PipelineId,
    targetCatalogName: String,
    materializationSchemaName: String,
    hasWorkspaceDefinition: Boolean = false,
    storageRoot: Option[URI] = None)

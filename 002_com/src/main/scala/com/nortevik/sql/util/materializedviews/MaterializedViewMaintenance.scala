package com.nortevik.sql.util.materializedviews

import com.nortevik.sql.managedcatalog.PipelineId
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

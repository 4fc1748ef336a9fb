/*
 * Runs SHOW PROVIDERS by listing every provider of the managed catalog and emitting one row for
 * each, with its name, creation time, creator and comment.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * SHOW PROVIDERS: one (name, created_at, created_by, comment) row for each provider of the
 * metastore.
 */
case class ShowProvidersCommand() extends LeafRunnableCommand with DeltaSharingCommand {
  /**
   * comment is the only nullable column; every other value must be present for each provider.
   */
  override val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)(),
    AttributeReference("created_at", LongType, nullable = false)(),
    AttributeReference("created_by", StringType, nullable = false)(),
    AttributeReference("comment", StringType)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // No name is formatted here, as the listing takes no argument. Rows follow the order
    // listProviders returns, and an empty listing gives an empty result.
    sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog.listProviders().map {
      provider =>
        // comment.orNull turns a missing comment into SQL NULL in the nullable column.
        Row(provider.name, provider.createdAt, provider.createdBy, provider.comment.orNull)
    }
  }
}

/*
 * Runs SHOW SHARES IN PROVIDER: it formats the provider name, lists the shares that provider
 * offers from the managed catalog and returns one row with each share's name.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * SHOW SHARES IN PROVIDER provider: one row with the name of each share the provider offers.
 */
case class ShowSharesInProviderCommand(providerName: String)
  extends LeafRunnableCommand with DeltaSharingCommand {
  /**
   * The one column is non-nullable, so each listed share is expected to have a name.
   */
  override val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val name = formatObjectName(sparkSession, providerName)
    // The catalog gets the formatted provider name. Rows follow the listing's order, and a
    // provider that offers no shares gives an empty result.
    sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog
      .listProviderShares(name)
      .map(share => Row(share.name))
  }
}

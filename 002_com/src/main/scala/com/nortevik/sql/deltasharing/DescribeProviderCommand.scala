/*
 * Runs DESCRIBE PROVIDER by formatting the given name, fetching that provider from the managed
 * catalog and turning it into rows through DeltaSharingHelpers.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}

/**
 * DESCRIBE PROVIDER provider: the provider's fields as (info_name, info_value) rows.
 */
case class DescribeProviderCommand(providerName: String)
  extends DeltaSharingCreateOrDescribeCommand with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The catalog lookup receives the result of formatObjectName, not the name as typed.
    val name = formatObjectName(sparkSession, providerName)
    DeltaSharingHelpers.providerInfoToRows(
      sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog.getProvider(name))
  }
}

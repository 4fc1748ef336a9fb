package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}

/**
 * DESCRIBE SHARE share: the share's fields as (info_name, info_value) rows.
 */
case class DescribeShareCommand(shareName: String)
  extends DeltaSharingCreateOrDescribeCommand with DeltaSharingCommand {

  /**
   * Formats the share name, fetches that share from the managed catalog and lets
   * DeltaSharingHelpers.shareInfoToRows build the rows.
   */
  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The lookup uses the formatted name, not the raw text of the statement.
    val name = formatObjectName(sparkSession, shareName)
    DeltaSharingHelpers.shareInfoToRows(
      sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog.getShare(name))
  }
}

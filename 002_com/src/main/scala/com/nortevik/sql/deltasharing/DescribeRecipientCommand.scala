package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}

/**
 * DESCRIBE RECIPIENT recipient: the recipient's fields as (info_name, info_value) rows.
 */
case class DescribeRecipientCommand(recipientName: String)
  extends DeltaSharingCreateOrDescribeCommand with DeltaSharingCommand {

  /**
   * Formats the recipient name, fetches that recipient from the managed catalog and lets
   * DeltaSharingHelpers.recipientInfoToRows build the rows.
   */
  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The lookup uses the formatted name, not the raw text of the statement.
    val name = formatObjectName(sparkSession, recipientName)
    DeltaSharingHelpers.recipientInfoToRows(
      sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog.getRecipient(name))
  }
}

/*
 * Runs SHOW GRANT TO RECIPIENT: it formats the recipient name, reads that recipient's share
 * permissions from the managed catalog and flattens each grant into one row per privilege.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * SHOW GRANT TO RECIPIENT recipient: one (share, privilege) row for each privilege the recipient
 * holds on a share.
 */
case class ShowGrantToRecipientCommand(recipientName: String)
  extends LeafRunnableCommand with DeltaSharingCommand {
  /**
   * Neither column is nullable, so each grant's shareName and each privilege's toString are
   * expected to be non-null.
   */
  override val output: Seq[Attribute] = Seq(
    AttributeReference("share", StringType, nullable = false)(),
    AttributeReference("privilege", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val name = formatObjectName(sparkSession, recipientName)
    // Flattening example: a grant on share s with privileges p1 and p2 gives the rows (s, p1) and
    // (s, p2). A grant with no privileges adds nothing, and a recipient without grants gives no
    // rows.
    sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog
      .getRecipientSharePermissions(name)
      .flatMap { grant => grant.privileges.map(p => Row(grant.shareName, p.toString)) }
  }
}

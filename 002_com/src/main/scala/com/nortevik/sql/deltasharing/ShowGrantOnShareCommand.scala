/*
 * Runs SHOW GRANT ON SHARE: it formats the share name, reads that share's permissions from the
 * managed catalog and flattens each grant into one row per privilege.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * SHOW GRANT ON SHARE share: one (recipient, privilege) row for each privilege a recipient holds
 * on the share.
 */
case class ShowGrantOnShareCommand(shareName: String)
  extends LeafRunnableCommand with DeltaSharingCommand {
  /**
   * Both columns are declared non-nullable, so each recipientName, and each privilege's toString,
   * is expected to be non-null.
   */
  override val output: Seq[Attribute] = Seq(
    AttributeReference("recipient", StringType, nullable = false)(),
    AttributeReference("privilege", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val name = formatObjectName(sparkSession, shareName)
    // Flattening example: a grant to recipient r with privileges p1 and p2 yields the rows (r, p1)
    // and (r, p2). A grant with no privileges yields no row, and a share with no grants gives an
    // empty result.
    sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog
      .getSharePermissions(name)
      .flatMap { grant => grant.privileges.map(p => Row(grant.recipientName, p.toString)) }
  }
}

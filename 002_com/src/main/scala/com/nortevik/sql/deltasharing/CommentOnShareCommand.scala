/*
 * Runnable Spark command that changes a share's comment through the session's shared managed
 * catalog and returns no result rows.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

case class CommentOnShareCommand(
    shareName: String,
    comment: String) extends LeafRunnableCommand with IgnoreCachedData with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Only newComment is given to updateShare, and the share name goes through formatObjectName
    // first.
    sparkSession.sharedState.managedCatalog.updateShare(
      formatObjectName(sparkSession, shareName), newComment = Some(comment))
    Nil
  }
}

/*
 * Runs COMMENT ON RECIPIENT by passing the comment, wrapped in Some, to the managed catalog's
 * updateRecipient for the formatted recipient name.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * The logical plan of the COMMENT ON RECIPIENT command.
 */
case class CommentOnRecipientCommand(recipientName: String, comment: String)
    extends LeafRunnableCommand
    with IgnoreCachedData
    with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    sparkSession.sharedState.managedCatalog.updateRecipient(
      formatObjectName(sparkSession, recipientName),
      newComment = Some(comment)
    )
    // The command returns no output rows.
    Nil
  }
}

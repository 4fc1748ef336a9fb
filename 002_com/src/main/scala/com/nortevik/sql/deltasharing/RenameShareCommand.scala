/*
 * Runnable Spark command that renames a share through the session's shared managed catalog and
 * returns no result rows.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

case class RenameShareCommand(
    shareName: String,
    newName: String) extends LeafRunnableCommand with IgnoreCachedData with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Only the existing name goes through formatObjectName, while newName reaches updateShare
    // exactly as given.
    sparkSession.sharedState.managedCatalog.updateShare(
      formatObjectName(sparkSession, shareName), newName = Some(newName))
    Nil
  }
}

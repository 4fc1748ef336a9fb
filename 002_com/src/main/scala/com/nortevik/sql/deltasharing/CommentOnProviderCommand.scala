/*
 * Sets a provider's comment: it formats the provider name with formatObjectName, then calls the
 * managed catalog's updateProvider with only newComment supplied.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession

case class CommentOnProviderCommand(
    providerName: String,
    comment: String) extends LeafRunnableCommand with IgnoreCachedData with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val name = formatObjectName(sparkSession, providerName)
    sparkSession.sharedState.managedCatalog.updateProvider(
      name,
      newComment = Some(comment)
      )
    // Returns no rows, because the command's only effect is the catalog update.
    Seq.empty[Row]
  }
}

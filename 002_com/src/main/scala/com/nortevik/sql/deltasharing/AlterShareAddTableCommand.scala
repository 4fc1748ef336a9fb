/*
 * Runs an ALTER SHARE ADD TABLE statement. It qualifies the table name through the session's
 * managed catalog session catalog and rejects streaming tables. It then builds one shared-object
 * entry from the command's options and hands it to the shared managed catalog's updateShare for
 * the named share.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.StreamingTableErrors
import com.nortevik.sql.managedcatalog.{DeltaSharingPartitionList, SharedDataObject}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.{IgnoreCachedData, LogicalPlan}
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * The ALTER SHARE <share> ADD TABLE command implementation.
 * Add a Delta table to the Share.
 */
case class AlterShareAddTableCommand(
    shareName: String,
    table: Seq[String],
    cdfEnabled: Boolean,
    historyDataSharingStatus: Option[String],
    startVersion: Option[Long],
    comment: Option[String],
    sharedAs: Option[String],
    partitionFilteringSpec: Option[DeltaSharingPartitionList])
  extends LeafRunnableCommand with IgnoreCachedData with DeltaSharingCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    val qualifiedTableName = mcsc.qualifyMultiIdentifier(table)
    // Streaming tables cannot be shared; tables whose metadata can't be read are not checked here.
    val metadataOpt = scala.util.Try(mcsc.getTableRawMetadata(qualifiedTableName)).toOption
    if (metadataOpt.isDefined && metadataOpt.get.isStreamingTable) {
      throw StreamingTableErrors.streamingTableOperationNotAllowed("DELTA SHARING")
    }

    // The object name is the fully qualified three-part name, so a table resolved to catalog main,
    // database sales and table orders is shared as "main.sales.orders". This relies on
    // qualification having filled in both catalog and database.
    val tableToAdd = SharedDataObject(
      name = s"${qualifiedTableName.catalog.get}" +
        s".${qualifiedTableName.database.get}.${qualifiedTableName.table}",
      cdfEnabled = cdfEnabled,
      historyDataSharingStatus = historyDataSharingStatus,
      startVersion = startVersion,
      comment = comment,
      sharedAs = sharedAs,
      partitionFilteringSpec = partitionFilteringSpec
    )

    // The share name is passed through formatObjectName first, and the update carries only this
    // single table.
    sparkSession.sharedState.managedCatalog.updateShare(
      formatObjectName(sparkSession, shareName),
      Seq(tableToAdd)
    )

    // The command produces no result rows.
    Seq.empty[Row]
  }
}

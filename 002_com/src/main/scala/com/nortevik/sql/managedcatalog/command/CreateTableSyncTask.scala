/*
 * Creates a destination table for a source that has no usable synced counterpart, by running
 * UpgradeTableCommand with the source's location and properties plus sync properties. It then
 * reassigns the owner if one was requested. Only a real run (not a dry run) writes sync properties
 * back onto the source. The result is a row with SUCCESS or DRY_RUN_SUCCESS naming the
 * destination.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.transaction.tahoe.DeltaTableUtils
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable

class CreateTableSyncTask(
    srcIdentifier: TableIdentifier,
    destIdentifier: TableIdentifier,
    srcTable: CatalogTable,
    isDryRun: Boolean,
    ownerOpt: Option[String],
    currentUser: String,
    sparkSession: SparkSession)
  extends SyncCommandTask(
    srcIdentifier, destIdentifier, srcTable.tableType.name, currentUser, sparkSession) {

  override def getSrcTableOpt: Option[CatalogTable] = Some(srcTable)

  override def run(): Row = {

    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog

    val isSrcDeltaTable = DeltaTableUtils.isDeltaTable(srcTable)
    // Whether the source is a Delta table decides which sync properties are attached to the
    // destination here and written back to the source at the end.
    val destSyncProperties = getDestTableSyncProperties(isSrcDeltaTable)

    // The dry-run flag is forwarded, so the upgrade command itself decides whether anything is
    // written.
    new UpgradeTableCommand(
      targetTable = destIdentifier,
      sourceTable = srcIdentifier,
      ifNotExists = false,
      copyLocation = true,
      location = None,
      copyProperties = true,
      additionalTargetTblProperties = destSyncProperties,
      isDryRun = isDryRun,
      skipEligibilityChecks = true).run(sparkSession)

    // The owner change comes after the upgrade, so it targets the table that was just created.
    if (ownerOpt.isDefined) {
      changeTableOwner(sparkSession, mcsc, isDryRun, ownerOpt.get)
    }

    if (isDryRun) {
      getRowForStatus(SyncStatusCodes.DRY_RUN_SUCCESS, Array(destIdentifier.unquotedString))
    } else {
      // Persist sync related properties in the source table only on success
      updateSrcTableProperties(mcsc, srcTable, isSrcDeltaTable)
      getRowForStatus(SyncStatusCodes.SUCCESS, Array(destIdentifier.unquotedString))
    }
  }
}

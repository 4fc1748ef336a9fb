/*
 * Brings an existing destination, either the last synced table or a same-location table found by
 * name, in line with its source. run first rejects a target that differs from the last synced
 * table unless isSyncSchema is set. It then decides separately whether to rewrite metadata and
 * whether to change the owner, and applies each with the dry-run flag. Source sync properties are
 * updated only after a real run that changed something.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.transaction.tahoe.DeltaTableUtils
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable

class UpdateTableSyncTask(
    srcIdentifier: TableIdentifier,
    destIdentifier: TableIdentifier,
    srcTable: CatalogTable,
    lastSyncedTable: CatalogTable,
    isDryRun: Boolean,
    ownerOpt: Option[String],
    currentUser: String,
    isSyncSchema: Boolean,
    sparkSession: SparkSession)
  extends SyncCommandTask(
    srcIdentifier, destIdentifier, srcTable.tableType.name, currentUser, sparkSession) {

  override def getSrcTableOpt: Option[CatalogTable] = Some(srcTable)

  override def run(): Row = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog

    // Example: the source's upgraded_to points at c.s.t1 but the command targets c.s.t2. This
    // throws, and handleError turns the exception into a row.
    if (destIdentifier != lastSyncedTable.identifier && !isSyncSchema) {
      throw SyncCommandTaskException(SyncStatusCodes.MULTIPLE_TARGET_TABLE)
    }

    val isSrcDeltaTable = DeltaTableUtils.isDeltaTable(srcTable)
    val destSyncProperties = getDestTableSyncProperties(isSrcDeltaTable)

    // allow changing destination table owner only if owner option is available
    if (ownerOpt.isEmpty && lastSyncedTable.owner != srcTable.owner) {
      log.warn(s"The destination table $destIdentifier has a " +
        s"different owner than the source table $srcIdentifier and it will not be updated.")
    }

    // A rewrite happens when the source differs once sync properties, owner and timestamps are
    // ignored, or when the target name differs, which can only happen with isSyncSchema.
    val updateDestTbl = if (SyncCommand.hasSourceTblChanged(srcTable, lastSyncedTable)) {
      true
    } else destIdentifier != lastSyncedTable.identifier

    // An owner change happens only when one is requested and differs; requesting the current owner
    // does nothing.
    val updateDestTblOwner = ownerOpt.isDefined && ownerOpt.get != lastSyncedTable.owner

    // Resolve the table location to get rid of any dbfs:/// prefixes
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    val resolvedSrcLocation = srcTable.storage.copy(
      locationUri = SyncCommand.getResolvedLocation(srcTable.storage.locationUri, hadoopConf))

    if (updateDestTbl) {
      // The owner is copied from lastSyncedTable, so owner changes happen only through
      // changeTableOwner.
      val updatedDestTable = srcTable.copy(
        identifier = destIdentifier,
        storage = resolvedSrcLocation,
        provider = Some(UpgradeTableCommand.getUpgradedTableDatasourceName(srcTable)),
        owner = lastSyncedTable.owner,
        // Transfer over non-sync source properties and the destination sync properties
        properties =
          SyncCommand.filterSyncProperties(srcTable.properties) ++ destSyncProperties)
      // Renaming from lastSyncedTable's identifier to destIdentifier moves a schema-synced table
      // to its new name in the same call.
      mcsc.alterTableWithRename(
        lastSyncedTable.identifier,
        updatedDestTable,
        isDryRun)
    }

    if (updateDestTblOwner) {
      changeTableOwner(sparkSession, mcsc, isDryRun, ownerOpt.get)
    }

    if (isDryRun) {
      getRowForStatus(SyncStatusCodes.DRY_RUN_SUCCESS, Array(destIdentifier.unquotedString))
    } else {
      // When nothing changed, a real run leaves the source untouched but still reports SUCCESS.
      if (updateDestTbl || updateDestTblOwner) {
        // Persist updated sync related properties in the source table only on success
        updateSrcTableProperties(mcsc, srcTable, isSrcDeltaTable)
      }
      getRowForStatus(SyncStatusCodes.SUCCESS, Array(destIdentifier.unquotedString))
    }
  }

  override def handleError(exception: Throwable): Row = {
    exception match {
      case e: SyncCommandTaskException
        if e.statusCode == SyncStatusCodes.MULTIPLE_TARGET_TABLE =>
          // Fills the template's %s with the table that is already synced, not the requested
          // destination.
          getRowForStatus(e.statusCode, Array(lastSyncedTable.identifier.unquotedString))
      case _ => super.handleError(exception)
    }
  }
}

package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.AlterTableSetPropertiesDeltaCommand
import com.nortevik.sql.managedcatalog.command.SyncStatusCodes.SYNC_TASK_UNHANDLED_ERROR
import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.managedcatalog.TableSecurable
import com.nortevik.sql.managedcatalog.command.SyncCommand.{PROP_KEY_SYNC_DESTINATION_TABLE, getStatusAndMessage, getUnhandledExceptionRow}
import org.apache.hadoop.fs.Path
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.TableIdentifierEdge._

/**
 * Abstract class defining single task of a sync operation.
 */
abstract class SyncCommandTask (srcIdentifier: TableIdentifier, destIdentifier: TableIdentifier,
    srcTableType: String, currentUser: String, sparkSession: SparkSession)
  extends Logging with UsageLogging {

  // Wrapper function for doing any error handling for the run function.
  def handleError(exception: Throwable): Row = {
    val (status, message) = getStatusAndMessage(exception)
    if (status == SYNC_TASK_UNHANDLED_ERROR) {
      // Unhandled errors get a pointer to the driver logs when the exception carries no message.
      getUnhandledExceptionRow(this,
        message.getOrElse("Check driver logs for details."))
    } else {
      // Handled statuses without a message produce an empty message string.
      getRow(status, message.getOrElse(""))
    }
  }

  // Override this function to define the actual sync task.
  def run(): Row

  /**
   * Ideally, this is the only function that should be called by the SYNC command execution.
   */
  def runAndHandleError(): Row = {
    try {
      // Runs before run(), so a view or an ineligible source table never reaches the sync task
      // itself.
      checkUpgradeEligibility()
      run()
    } catch {
      // Any Throwable, including failures from the eligibility check, is turned into a status row
      // instead of propagating.
      case e: Throwable => handleError(e)
    }
  }

  def getSparkSession: SparkSession = sparkSession
  def getSrcIdentifier: TableIdentifier = srcIdentifier
  def getDestIdentifier: TableIdentifier = destIdentifier

  /**
   * Return source table that is being synced. Many operations in SYNC require access to
   * source table's metadata.
   */
  def getSrcTableOpt: Option[CatalogTable] = None

  /**
   * Flag for skipping updates to the source table's properties
   */
  def skipSrcTablePropertyUpdates: Boolean =
    sparkSession.sessionState.conf.getConf(
      DatabricksSQLConf.UNITY_CATALOG_SYNC_DISABLE_SRC_TBL_WRITES)

  /**
   * Get sync task row for the given status and message.
   */
  protected def getRow(
      syncStatusCode: String, message: String): Row = {
    SyncCommand.getRow(srcIdentifier, destIdentifier, srcTableType, syncStatusCode, message)
  }

  /**
   * Get sync task row for the given status using the default message for the status.
   */
  protected def getRowForStatus(
      syncStatusCode: String, params: Array[String] = Array()): Row = {
    getRow(syncStatusCode, SyncStatusCodes.getMessage(syncStatusCode, params))
  }

  /**
   * Get table properties for dest table
   * This can be overridden to add more properties rather than completely changing
   * the list of properties being set.
   * @return Map of properties and their corresponding values that should be set on the dest table
   */
  def getDestTableSyncProperties(isSrcDeltaTable: Boolean): Map[String, String] = {
    // The disable flag wins over table type, so even Delta sources get no properties.
    if (skipSrcTablePropertyUpdates) {
      Map.empty[String, String]
    } else if (isSrcDeltaTable) {
      getSrcTableSyncProperties
    } else {
      // No-op for non-Delta tables
      Map.empty[String, String]
    }
  }

  /**
   * Get table properties for source table
   * This can be overridden to add more properties rather than completely changing
   * the list of properties being set.
   * @return Map of properties and their corresponding values that should be set on the src table
   */
  protected def getSrcTableSyncProperties: Map[String, String] = {
    // For example, database "sales" and table "t" give the value "sales.t".
    Map(PROP_KEY_SYNC_DESTINATION_TABLE -> destIdentifier.unquotedString)
  }

  /**
   * Update table properties for source table
   */
  protected def updateSrcTableProperties(
      mcsc: ManagedCatalogSessionCatalog,
      srcTable: CatalogTable,
      isSrcDeltaTable: Boolean): Unit = {
    if (!skipSrcTablePropertyUpdates) {
      if (isSrcDeltaTable) {
        // With ++ the right side wins, so an existing destination property is overwritten.
        val updatedTblProperties = srcTable.properties ++
          getDestTableSyncProperties(isSrcDeltaTable = true)
        // Skips the ALTER when the merge changes nothing, e.g. when the destination property
        // already holds the same name.
        if (srcTable.properties != updatedTblProperties) {
          val alterCmd = AlterTableSetPropertiesDeltaCommand(
            DeltaTableV2(
              sparkSession,
              new Path(srcTable.location),
              catalogTable = Some(srcTable),
              tableIdentifier = Some(srcIdentifier.unquotedString)),
            updatedTblProperties
          )
          alterCmd.run(sparkSession)
        }
      } else {
        // The non-Delta path takes getSrcTableSyncProperties directly, so overrides of
        // getDestTableSyncProperties do not apply here.
        val updatedSrcTblProperties = srcTable.properties ++ getSrcTableSyncProperties
        if (srcTable.properties != updatedSrcTblProperties) {
          mcsc.alterTable(srcTable.copy(properties = updatedSrcTblProperties))
        }
      }
    }
  }

  /**
   * Checks to run before SYNC
   */
  protected def checkUpgradeEligibility(): Unit = {
    // Check 1) source table is not a view
    // Check 2) source table is eligible for upgrade
    getSrcTableOpt.foreach { srcTbl =>
      // Views are rejected here, before the general upgrade eligibility check runs.
      if (srcTbl.isViewLike) {
        throw new SyncCommandTaskException(SyncStatusCodes.VIEWS_NOT_SUPPORTED)
      }
      UpgradeTableCommand.checkUpgradeEligibility(
        sparkSession, srcIdentifier, srcTbl, rejectDBFSRootTables = true)
    }
  }

  /**
   * A helper function to change the owner for Sync.
   */
  protected def changeTableOwner(
      sparkSession: SparkSession,
      mcsc: ManagedCatalogSessionCatalog,
      isDryRun: Boolean,
      owner: String
  ): Unit = {
    // Parts missing from the destination identifier resolve against the catalog and schema current
    // when this is called.
    val destTblSecurable = new TableSecurable(
      destIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog),
      destIdentifier.schema.getOrElse(mcsc.getCurrentDatabase),
      destIdentifier.table)

    val ssmc = sparkSession.sharedState.managedCatalog
    ssmc.changeTableOwner(destTblSecurable, owner, isDryRun)
  }
}

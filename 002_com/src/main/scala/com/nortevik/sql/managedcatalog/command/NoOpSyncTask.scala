/*
 * Reports a fixed status without touching any table. Only TEMP_TABLE_NOT_SUPPORTED gets the
 * dedicated temp-table row, whose schema and catalog columns are the string "null". Every other
 * code builds its row from the given message.
 */
package com.nortevik.sql.managedcatalog.command

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier

// Task that performs no sync and only reports the given status and message.
class NoOpSyncTask(
    syncStatusCode: String,
    srcIdentifier: TableIdentifier,
    destIdentifier: TableIdentifier,
    srcTblType: String,
    currentUser: String,
    sparkSession: SparkSession,
    message: String)
  extends SyncCommandTask(
    srcIdentifier, destIdentifier, srcTblType, currentUser, sparkSession) {

  override def run(): Row =
    if (syncStatusCode == SyncStatusCodes.TEMP_TABLE_NOT_SUPPORTED) {
      SyncCommand.getTempTableRow(this)
    } else getRow(syncStatusCode, message)

}

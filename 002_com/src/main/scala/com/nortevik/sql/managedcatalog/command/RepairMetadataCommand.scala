/*
 * Pushes a Delta table's current metadata to the managed catalog. The command rejects tables that
 * fail isUnityCatalogTable or are not Delta, then loads the table's latest Delta snapshot and
 * passes it to the UpdateUnityCatalog hook. It returns no rows.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.ManagedCatalogErrors
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaTableUtils}
import com.nortevik.sql.transaction.tahoe.hooks.UpdateUnityCatalog
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

case class RepairMetadataCommand(table: TableIdentifier)
  extends LeafRunnableCommand with IgnoreCachedData {

  override def run(spark: SparkSession): Seq[Row] = {
    val mcsc = spark.sessionState.managedCatalogSessionCatalog
    if (!mcsc.isUnityCatalogTable(table)) {
      throw ManagedCatalogErrors.repairTableMetadataOnHive
    }
    val tableObject = mcsc.getTableMetadata(table)
    if (!DeltaTableUtils.isDeltaTable(tableObject)) {
      throw ManagedCatalogErrors.repairTableMetadataOnNonDelta
    }

    // update() brings the snapshot to the log's newest version, so the hook receives current
    // metadata rather than an older cached state.
    val snapshot = DeltaLog.forTable(spark, tableObject).update()
    new UpdateUnityCatalog(tableObject).executeOnWrite(spark, snapshot, true)

    Seq()
  }
}

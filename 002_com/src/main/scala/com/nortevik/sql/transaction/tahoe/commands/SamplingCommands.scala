package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe._
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/***
 * used to collect table sample
 * @param tableId table to collect sample from
 */
case class CollectTableSample(
    tableId: DeltaTableIdentifier) extends LeafRunnableCommand with IgnoreCachedData {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    CheckPermissions.trusted_2 {
      val (deltaLog, snapshot) = tableId.getDeltaLogWithSnapshot(sparkSession)
      // Fails with notADeltaTableException before collectSample runs when no Delta table exists at
      // tableId.
      if (!deltaLog.tableExists) {
        throw DeltaErrors.notADeltaTableException(tableId)
      }

      deltaLog.collectSample(snapshot)

      // Returns no rows; sampling is a side effect on the Delta log.
      Nil
    }
  }
}

/***
 * used to drop data sample from table
 * @param tableId table to drop sample from
 */
case class DropTableSample(
    tableId: DeltaTableIdentifier) extends LeafRunnableCommand with IgnoreCachedData {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    CheckPermissions.trusted_2 {
      val deltaLog = tableId.getDeltaLog(sparkSession)
      // Same existence check as CollectTableSample, so dropSample is never reached for a missing
      // table.
      if (!deltaLog.tableExists) {
        throw DeltaErrors.notADeltaTableException(tableId)
      }

      deltaLog.dropSample()

      Nil
    }
  }
}

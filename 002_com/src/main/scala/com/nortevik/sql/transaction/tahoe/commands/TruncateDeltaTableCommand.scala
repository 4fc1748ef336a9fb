package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaOperations, DeltaTableIdentifier}

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/** TRUNCATE TABLE of a table of the format: removes all of its files in one commit. */
case class TruncateDeltaTableCommand(deltaTable: DeltaTableIdentifier)
  extends LeafRunnableCommand with DeltaCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = startExistingTableTransaction(sparkSession, deltaTable)
    val timestamp = System.currentTimeMillis()
    val removes = txn.snapshot.allFiles.collect().map(_.removeWithTimestamp(timestamp)).toSeq
    txn.commit(removes, DeltaOperations.Truncate())
    Nil
  }
}

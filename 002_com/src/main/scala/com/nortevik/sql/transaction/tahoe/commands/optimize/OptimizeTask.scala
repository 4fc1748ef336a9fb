package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.sql.transaction.tahoe.{DeltaLog, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow

/** Base class defining abstract optimize task behavior */
trait OptimizeTask {
  /** The files associated with this task. */
  val files: Seq[AddFile]

  /** Create a (possibly lazy) rdd containing the task results.  */
  def constructRdd(
      sparkSession: SparkSession,
      origTxn: OptimisticTransaction): RDD[InternalRow]

  /**
   * Returns the task's files in scan order, when the task defines one; none by default.
   */
  def getTaskFilesInScanOrder(deltaLog: DeltaLog): Option[Seq[AddFile]] = None
}

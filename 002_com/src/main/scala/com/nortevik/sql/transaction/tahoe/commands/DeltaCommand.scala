package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{
  DeltaErrors,
  DeltaLog,
  DeltaTableIdentifier,
  OptimisticTransaction,
  Snapshot
}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

/** Helpers of the commands that rewrite files of a table. */
trait DeltaCommand extends DeltaLogging {

  /** The log of `tableId` and its latest snapshot; `tableId` must be a table of the format. */
  protected def getExistingTable(
      sparkSession: SparkSession,
      tableId: DeltaTableIdentifier): (DeltaLog, Snapshot) = {
    val (deltaLog, snapshot) = tableId.getDeltaLogWithSnapshot(sparkSession)
    if (!deltaLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(tableId)
    }
    (deltaLog, snapshot)
  }

  /** A transaction on `tableId`, which must be a table of the format. */
  protected def startExistingTableTransaction(
      sparkSession: SparkSession,
      tableId: DeltaTableIdentifier): OptimisticTransaction = {
    val txn = tableId.getDeltaLog(sparkSession).startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(tableId)
    }
    txn
  }

  /**
   * The candidate files by their absolute path under the table root `basePath`, the form in which
   * a scan names the file it read.
   */
  def generateCandidateFileMap(
      basePath: Path,
      candidateFiles: Seq[AddFile]): Map[String, AddFile] = {
    val nameToAddFileMap = candidateFiles.map { add =>
      new Path(basePath, new Path(add.path)).toString -> add
    }.toMap
    assert(nameToAddFileMap.size == candidateFiles.length,
      s"File name collisions found among:\n${candidateFiles.map(_.path).mkString("\n")}")
    nameToAddFileMap
  }

  /**
   * The candidate file that `filePath` (absolute, or relative to `basePath`) names; it must be
   * one of `nameToAddFileMap`.
   */
  def getTouchedFile(
      basePath: Path,
      filePath: String,
      nameToAddFileMap: Map[String, AddFile]): AddFile = {
    val absolutePath = new Path(basePath, new Path(filePath)).toString
    nameToAddFileMap.getOrElse(absolutePath, throw new IllegalStateException(
      s"File ($absolutePath) to be rewritten not found among candidate files:\n" +
        nameToAddFileMap.keys.mkString("\n")))
  }
}

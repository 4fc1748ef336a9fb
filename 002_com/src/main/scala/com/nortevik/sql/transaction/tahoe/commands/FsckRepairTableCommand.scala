package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaOperations, DeltaTableIdentifier}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{BooleanType, StringType}

/**
 * FSCK REPAIR TABLE: removes from the table, in one commit, the entries of the files that are
 * missing from storage, and returns one row a missing file. With `dryRun` the files are only
 * listed. `path`, when given, is the directory of the table in place of the location of `table`.
 */
case class FsckRepairTableCommand(
    table: TableIdentifier,
    path: Option[String],
    dryRun: Boolean) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] = Seq(
    AttributeReference("dataFilePath", StringType, nullable = false)(),
    AttributeReference("dataFileMissing", BooleanType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, Some(table))
    val txn = startExistingTableTransaction(sparkSession, tableId)
    val deltaLog = txn.deltaLog
    val fs = deltaLog.dataPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    val missing = txn.snapshot.allFiles.collect().filterNot { file =>
      fs.exists(new Path(deltaLog.dataPath, new Path(file.path)))
    }.toSeq
    if (!dryRun && missing.nonEmpty) {
      val timestamp = System.currentTimeMillis()
      txn.commit(missing.map(_.removeWithTimestamp(timestamp)),
        DeltaOperations.Fsck(missing.size))
    }
    missing.map(file => Row(file.path, true))
  }
}

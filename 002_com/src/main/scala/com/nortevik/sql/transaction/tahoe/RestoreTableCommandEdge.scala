package com.nortevik.sql.transaction.tahoe

import java.sql.Timestamp

import com.nortevik.sql.transaction.tahoe.actions.Action
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.DeltaCommand
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.LongType

/**
 * RESTORE of `sourceTable` to an older state, given by `version` or by `timestamp` (the latest
 * version committed at or before it). One commit makes the table's files those of that version:
 * it adds back the files the version had and the table no longer has, removes the files the
 * version did not have, and sets the version's metadata when it differs. A file to add back must
 * still exist in storage. Returns the number of files removed and restored.
 */
case class RestoreTableCommandEdge(
    sourceTable: DeltaTableV2,
    version: Option[Long],
    timestamp: Option[String]) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] = Seq(
    AttributeReference("num_removed_files", LongType, nullable = false)(),
    AttributeReference("num_restored_files", LongType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val deltaLog = sourceTable.deltaLog
    val txn = deltaLog.startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(sourceTable.name())
    }
    val versionToRestore = version.getOrElse(versionAsOf(deltaLog, txn.readVersion))
    if (versionToRestore < 0 || versionToRestore > txn.readVersion) {
      throw new DeltaAnalysisException(s"Cannot restore ${sourceTable.name()} to version " +
        s"$versionToRestore: the available versions are 0 to ${txn.readVersion}.")
    }
    val target = deltaLog.getSnapshotAt(versionToRestore)
    val targetFiles = target.allFiles.collect().map(f => f.path -> f).toMap
    val currentFiles = txn.snapshot.allFiles.collect().map(f => f.path -> f).toMap

    val toRestore = targetFiles.filterKeys(p => !currentFiles.contains(p)).values.toSeq
    val fs = deltaLog.dataPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    val missing = toRestore.map(_.path).filterNot(p => fs.exists(new Path(deltaLog.dataPath, p)))
    if (missing.nonEmpty) {
      throw new DeltaAnalysisException(s"Cannot restore ${sourceTable.name()} to version " +
        s"$versionToRestore: its files are missing from storage: ${missing.sorted.mkString(", ")}")
    }
    val now = System.currentTimeMillis()
    val toRemove = currentFiles.filterKeys(p => !targetFiles.contains(p)).values.toSeq
    val metadata = Some(target.metadata).filter(_ != txn.metadata)
    val actions: Seq[Action] = metadata.toSeq ++
      toRestore.map(_.copy(dataChange = true)) ++
      toRemove.map(_.removeWithTimestamp(now))
    txn.commit(actions, DeltaOperations.Restore(version, timestamp))
    Row(toRemove.size.toLong, toRestore.size.toLong) :: Nil
  }

  /** The latest version up to `latest` whose commit was written at or before `timestamp`. */
  private def versionAsOf(deltaLog: DeltaLog, latest: Long): Long = {
    val ts = timestamp.map(Timestamp.valueOf).getOrElse(throw new IllegalArgumentException(
      "RESTORE needs either a version or a timestamp.")).getTime
    val fs = deltaLog.logPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    (latest to 0L by -1L).find { v =>
      val commit = FileNames.deltaFile(deltaLog.logPath, v)
      fs.exists(commit) && fs.getFileStatus(commit).getModificationTime <= ts
    }.getOrElse(throw new DeltaAnalysisException(s"Cannot restore ${sourceTable.name()} as of " +
      s"${timestamp.get}: the table has no commit that old."))
  }
}

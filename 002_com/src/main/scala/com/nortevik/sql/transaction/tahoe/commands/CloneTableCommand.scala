package com.nortevik.sql.transaction.tahoe.commands

import java.util.UUID

import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * CLONE: makes the table `targetIdent` at `targetPath` a copy of `sourceTable` as of the
 * source's version, in one commit that replaces the target's files and metadata (the target keeps
 * its table id when it exists). A shallow clone adds the source's files where they are; a deep
 * clone copies them under `targetPath`. `tablePropertyOverrides` are set over the source's table
 * properties. The command's own queries over the files run trusted: the managed catalog's checks
 * refuse the typed operations of a user's query, not those of the clone's work.
 */
case class CloneTableCommand(
    sourceTable: CloneSource,
    targetIdent: TableIdentifier,
    tablePropertyOverrides: Map[String, String],
    targetPath: Path,
    isShallow: Boolean) extends LeafRunnableCommand with CloneTableEdge {

  override def run(sparkSession: SparkSession): Seq[Row] = CheckPermissions.trusted_2 {
    val opName = "delta.clone"
    val deltaLog = DeltaLog.forTable(sparkSession, targetPath)
    val txn = deltaLog.startTransaction()
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val qualifiedSource = qualified(sourceTable.dataPath, hadoopConf)
    val qualifiedTarget = qualified(deltaLog.dataPath, hadoopConf)
    val metadata = sourceTable.metadata.copy(
      id = if (txn.readVersion >= 0) txn.metadata.id else UUID.randomUUID().toString,
      configuration = sourceTable.metadata.configuration ++ tablePropertyOverrides)
    txn.updateMetadata(metadata)

    // Files match on their deletion vectors too when either table may have them.
    val mayHaveDVs = sourceTable.snapshot.exists(DeletionVectorUtils.deletionVectorsReadable) ||
      (txn.readVersion >= 0 && DeletionVectorUtils.deletionVectorsReadable(txn.snapshot))
    val (filesToClone, filesToRemove) = if (mayHaveDVs) {
      findSnapshotDifferenceWithDVs(sparkSession, opName, hadoopConf, sourceTable, txn,
        qualifiedSource, qualifiedTarget)
    } else {
      findSnapshotDifference(sparkSession, opName, hadoopConf, sourceTable, txn,
        qualifiedSource, qualifiedTarget)
    }
    val newFiles = handleNewDataFiles(sparkSession, opName, hadoopConf, sourceTable, metadata,
      filesToClone, qualifiedSource, qualifiedTarget, deltaLog)
    val withStats = if (collectStats) {
      collectFileStats(sparkSession, hadoopConf, deltaLog.dataPath, newFiles, txn)
    } else {
      newFiles
    }
    val added = withStats.collect().toSeq.map(_.copy(dataChange = true))
    val removed = filesToRemove.map(_.collect().toSeq.map(_.remove)).getOrElse(Nil)
    val setTransactions = sourceTable.snapshot.map(handleSetTransactions(_, txn)).getOrElse(Nil)
    // The target reads what the source's protocol lets readers read, such as deletion vectors.
    val protocol = sourceTable.snapshot.map(_.protocol).filter(_ != txn.protocol)
    txn.commit(metadata +: (protocol.toSeq ++ removed ++ added ++ setTransactions),
      DeltaOperations.Clone(sourceTable.name, sourceTable.version, isShallow))
    Nil
  }

  /** `path` qualified with its file system, as the files' paths are resolved against it. */
  private def qualified(path: Path, hadoopConf: Configuration): String =
    path.getFileSystem(hadoopConf).makeQualified(path).toString
}

package com.nortevik.sql.transaction.tahoe.commands

import java.util.UUID

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import org.apache.hadoop.fs.{FileUtil, Path}

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * CLONE: makes the table `targetIdent` at `targetPath` a copy of `sourceTable` as of the
 * source's version, in one commit that replaces the target's files and metadata (the target keeps
 * its table id when it exists). A shallow clone adds the source's files where they are; a deep
 * clone copies them under `targetPath`. `tablePropertyOverrides` are set over the source's table
 * properties.
 */
case class CloneTableCommand(
    sourceTable: CloneSource,
    targetIdent: TableIdentifier,
    tablePropertyOverrides: Map[String, String],
    targetPath: Path,
    isShallow: Boolean) extends LeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val deltaLog = DeltaLog.forTable(sparkSession, targetPath)
    val txn = deltaLog.startTransaction()
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val sourceFs = sourceTable.dataPath.getFileSystem(hadoopConf)
    val targetFs = deltaLog.dataPath.getFileSystem(hadoopConf)
    val added = sourceTable.allFiles.collect().toSeq.map { file =>
      val filePath = new Path(file.path)
      val sourceFile = if (filePath.isAbsolute) filePath else new Path(sourceTable.dataPath, filePath)
      if (isShallow) {
        file.copy(path = sourceFile.toString, dataChange = true)
      } else {
        // A file the source holds outside its own directory is copied to the target's top level.
        val targetFile = if (filePath.isAbsolute) filePath.getName else file.path
        FileUtil.copy(sourceFs, sourceFile, targetFs, new Path(deltaLog.dataPath, targetFile),
          false, hadoopConf)
        file.copy(path = targetFile, dataChange = true)
      }
    }
    val removed = if (txn.readVersion >= 0) txn.snapshot.allFiles.collect().toSeq.map(_.remove)
      else Nil
    val metadata = sourceTable.metadata.copy(
      id = if (txn.readVersion >= 0) txn.metadata.id else UUID.randomUUID().toString,
      configuration = sourceTable.metadata.configuration ++ tablePropertyOverrides)
    txn.commit(metadata +: (removed ++ added),
      DeltaOperations.Clone(sourceTable.name, sourceTable.version, isShallow))
    Nil
  }
}

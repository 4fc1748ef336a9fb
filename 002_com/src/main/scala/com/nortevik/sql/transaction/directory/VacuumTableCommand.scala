package com.nortevik.sql.transaction.directory

import java.util.concurrent.TimeUnit

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import com.nortevik.sql.transaction.tahoe.commands.DeltaCommand
import com.nortevik.sql.util.FileOperations
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * VACUUM of a table named by `path` or `table`: deletes the files under the table's directory
 * that its latest snapshot does not reference and that are older than the retention,
 * `horizonHours` or [[VacuumTableCommand.DEFAULT_RETENTION_HOURS]]. A file removed from the table
 * less than the retention ago stays, so readers of recent versions still find it. Hidden files and
 * directories (names starting with `_` or `.`, the log among them) are left alone, but the table's
 * samples past their retention go too. With `dryRun` the files are only listed; otherwise the
 * command returns the table's path.
 */
case class VacuumTableCommand(
    path: Option[String],
    table: Option[TableIdentifier],
    horizonHours: Option[Double],
    dryRun: Boolean,
    options: Map[String, String]) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] =
    AttributeReference("path", StringType, nullable = false)() :: Nil

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, table)
    val (deltaLog, snapshot) = getExistingTable(sparkSession, tableId)
    val retentionMillis = (horizonHours.getOrElse(VacuumTableCommand.DEFAULT_RETENTION_HOURS) *
      TimeUnit.HOURS.toMillis(1)).toLong
    val deleteBeforeTimestamp = System.currentTimeMillis() - retentionMillis
    def absolute(file: String): String = new Path(deltaLog.dataPath, new Path(file)).toString
    val state = snapshot.stateDS.collect()
    val validFiles = state.flatMap(a => Option(a.add)).map(f => absolute(f.path)).toSet ++
      state.flatMap(a => Option(a.remove))
        .filter(_.deletionTimestamp.exists(_ >= deleteBeforeTimestamp))
        .map(f => absolute(f.path))

    val fs = deltaLog.dataPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    val toDelete = VacuumTableCommand.listDataFiles(fs, deltaLog.dataPath)
      .filter(f => f.getModificationTime < deleteBeforeTimestamp)
      .map(_.getPath.toString)
      .filterNot(validFiles)
      .sorted
    logInfo(s"Vacuum of ${deltaLog.dataPath}: ${toDelete.size} files older than " +
      s"$deleteBeforeTimestamp are not referenced" + (if (dryRun) " (dry run)" else ""))
    if (dryRun) {
      toDelete.map(Row(_))
    } else {
      FileOperations.deleteMultiple(fs, toDelete.iterator.map(new Path(_)))
      deltaLog.deleteStaleSamples(snapshot.metadata)
      Row(deltaLog.dataPath.toString) :: Nil
    }
  }
}

object VacuumTableCommand {

  /** The retention when the command names none: seven days. */
  val DEFAULT_RETENTION_HOURS: Double = 168.0

  private def isHidden(name: String): Boolean = name.startsWith("_") || name.startsWith(".")

  /** The files under `dir`, not descending into hidden directories. */
  private def listDataFiles(fs: FileSystem, dir: Path): Seq[FileStatus] = {
    val files = ArrayBuffer[FileStatus]()
    fs.listStatus(dir).filterNot(s => isHidden(s.getPath.getName)).foreach { status =>
      if (status.isDirectory) files ++= listDataFiles(fs, status.getPath) else files += status
    }
    files
  }
}

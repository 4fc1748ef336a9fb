package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaTableIdentifier}
import com.nortevik.sql.transaction.tahoe.actions.CommitInfo
import com.nortevik.sql.transaction.tahoe.util.FileNames

import org.apache.spark.sql.{Row, SparkSession, Strategy}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.command.{ExecutedCommandExec, LeafRunnableCommand}
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * DESCRIBE HISTORY of a table named by `path` or `tableIdentifier`: one row a commit, newest
 * first, at most `limit` rows. A commit's timestamp is the time its commit file was written. The
 * node stays in the plan through the optimizer, so a limit above it can be pushed into it
 * (`DescribeHistoryLimitPushdown`); [[DescribeDeltaHistoryStrategy]] plans it.
 */
case class DescribeDeltaHistory(
    path: Option[String],
    tableIdentifier: Option[TableIdentifier],
    limit: Option[Int] = None,
    override val output: Seq[Attribute] = DescribeDeltaHistory.schema.toAttributes)
  extends LeafNode {

  /** The rows of the history. */
  def history(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, tableIdentifier)
    val deltaLog = tableId.getDeltaLog(sparkSession)
    val snapshot = deltaLog.update()
    if (!deltaLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(tableId)
    }
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val fs = deltaLog.logPath.getFileSystem(hadoopConf)
    // Commit files older than the last checkpoint may have been cleaned up; those are skipped.
    val commits = (snapshot.version to 0L by -1L).iterator
      .map(version => FileNames.deltaFile(deltaLog.logPath, version))
      .filter(fs.exists)
    commits.take(limit.getOrElse(Int.MaxValue)).map { commitFile =>
      val commitInfo = deltaLog.readDeltaFile(commitFile, hadoopConf).collectFirst {
        case c: CommitInfo => c
      }
      Row(
        FileNames.deltaVersion(commitFile),
        new java.sql.Timestamp(fs.getFileStatus(commitFile).getModificationTime),
        commitInfo.map(_.operation).orNull,
        commitInfo.flatMap(_.readVersion).orNull,
        commitInfo.flatMap(_.isolationLevel).orNull,
        commitInfo.flatMap(_.isBlindAppend).orNull)
    }.toList
  }
}

/** Runs [[DescribeDeltaHistory]] when the query executes. */
case class DescribeDeltaHistoryCommand(history: DescribeDeltaHistory) extends LeafRunnableCommand {

  override val output: Seq[Attribute] = history.output

  override def run(sparkSession: SparkSession): Seq[Row] = history.history(sparkSession)
}

/** Plans [[DescribeDeltaHistory]] as its command. */
object DescribeDeltaHistoryStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case history: DescribeDeltaHistory =>
      ExecutedCommandExec(DescribeDeltaHistoryCommand(history)) :: Nil
    case _ => Nil
  }
}

object DescribeDeltaHistory {

  /** The columns of the history. */
  val schema: StructType = StructType(Seq(
    StructField("version", LongType, nullable = false),
    StructField("timestamp", TimestampType, nullable = false),
    StructField("operation", StringType),
    StructField("readVersion", LongType),
    StructField("isolationLevel", StringType),
    StructField("isBlindAppend", BooleanType)))
}

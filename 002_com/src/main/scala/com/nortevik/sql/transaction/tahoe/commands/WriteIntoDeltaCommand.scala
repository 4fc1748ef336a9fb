/*
 * Writes the rows of a child Spark plan as table files through Spark's FileFormatWriter, using the
 * file format that the DeltaLog gives for the table metadata, along with the supplied committer,
 * output spec, Hadoop configuration and stats trackers. run first maps partition expression IDs to
 * output attributes, then performs the write. If a SparkException's root cause is an
 * InvariantViolationException, that root cause is thrown instead of the wrapper. The command
 * returns no rows.
 */
package com.nortevik.sql.transaction.tahoe.commands

import org.apache.spark.internal.io.FileCommitProtocol
import org.apache.spark.sql.execution.datasources.FileFormatWriter.OutputSpec
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.schema.InvariantViolationException
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.expressions.ExprId
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.command.DataWritingCommand
import org.apache.spark.sql.execution.datasources.{FileFormatWriter, WriteJobStatsTracker}
import org.apache.spark.sql.{Row, SparkSession}

case class WriteIntoDeltaCommand(
                                  query: LogicalPlan,
                                  outputColumnNames: Seq[String],
                                  outputSpec: OutputSpec,
                                  deltaLog: DeltaLog,
                                  metadata: Metadata,
                                  partitionColExprIds: Seq[ExprId],
                                  committer: FileCommitProtocol,
                                  options: Map[String, String],
                                  hadoopConf: Configuration,
                                  statsTrackers: Seq[WriteJobStatsTracker],
                                  overridingConfs: Map[String, String])
  extends LogicalPlan with DataWritingCommand {

  /**
   * Plan string output shows only the query and output spec, not the log, committer or
   * configuration arguments.
   */
  override protected def stringArgs: Iterator[Product] = Iterator(query, outputSpec)

  override def run(spark: SparkSession, child: SparkPlan): Seq[Row] = {
    // Resolve each partition column's expression ID to its output attribute.
    val partitionCols = partitionColExprIds.map { id =>
      // Precondition: every partition expression ID must match an output column; otherwise get
      // throws NoSuchElementException before any write starts.
      outputSpec.outputColumns.find(_.exprId == id)
        .get
    }
    try {
      FileFormatWriter.write(
        sparkSession = spark,
        plan = child,
        fileFormat = deltaLog.fileFormat(metadata),
        committer = committer,
        outputSpec = outputSpec,
        hadoopConf = hadoopConf,
        partitionColumns = partitionCols,
        bucketSpec = None,
        statsTrackers = statsTrackers,
        options = options.toMap)
    } catch {
      // Only SparkException is inspected here; any other exception from the write propagates
      // unchanged.
      case s: SparkException =>
        // Pull an InvariantViolationException up to the top level if it was the root cause.
        val violationException = ExceptionUtils.getRootCause(s)
        if (violationException.isInstanceOf[InvariantViolationException]) {
          throw violationException
        } else {
          throw s
        }
    }

    // The write reports only through its committer and stats trackers, so the command yields an
    // empty row sequence.
    Nil
  }

  override def withNewChildInternal(newChild: LogicalPlan): LogicalPlan =
    // Only the query is replaced; every other constructor argument carries over to the copy.
    copy(query = newChild)
}

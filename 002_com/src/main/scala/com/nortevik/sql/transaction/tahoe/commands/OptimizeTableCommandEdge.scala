package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaTableIdentifier, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.commands.optimize.{OptimizeContext, OptimizeRunner}

import org.apache.spark.SparkContext
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Expression}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

/**
 * OPTIMIZE of the table named by `path` or `tableIdentifier`, on the partitions that match
 * `userPartitionPredicates`, run by [[OptimizeRunner]]. Without `zOrderBy`, the small files of
 * each partition are bin-packed and each bin of two files or more is rewritten as one file. With
 * `zOrderBy`, the files are rewritten with their rows clustered on those columns. The new files
 * replace the old ones in commits that change no data; when nothing is to be rewritten, nothing
 * is committed. Returns the table's path and the numbers of files added and removed. `zOrderBy`
 * stands in a second list so that the analyzer, which resolves the expressions of a plan's
 * fields, leaves the names alone.
 */
case class OptimizeTableCommandEdge(
    path: Option[String],
    tableIdentifier: Option[TableIdentifier],
    userPartitionPredicates: Seq[String])(
    val zOrderBy: Seq[UnresolvedAttribute]) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] = OptimizeTableCommandEdge.output

  override protected def otherCopyArgs: Seq[AnyRef] = zOrderBy :: Nil

  override lazy val metrics: Map[String, SQLMetric] = OptimizeTableCommandEdge.createMetrics(
    SparkSession.active.sparkContext)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, tableIdentifier)
    val txn = startExistingTableTransaction(sparkSession, tableId)
    val predicates = OptimizeTableCommandEdge.parsePartitionPredicates(
      sparkSession, userPartitionPredicates)
    val (added, removed) = OptimizeTableCommandEdge.runOptimize(
      sparkSession, txn, zOrderBy, predicates, metrics, OptimizeContext(
        isAutoCompact = false, parentTxnRuntimeMs = 0L))
    Row(txn.deltaLog.dataPath.toString, Row(added, removed)) :: Nil
  }
}

object OptimizeTableCommandEdge {

  /** The result of OPTIMIZE and REORG: the table's path and the run's metrics. */
  val output: Seq[Attribute] = Seq(
    AttributeReference("path", StringType)(),
    AttributeReference("metrics", StructType(Seq(
      StructField("numFilesAdded", LongType, nullable = false),
      StructField("numFilesRemoved", LongType, nullable = false))))())

  /** The partition predicates as written, parsed into expressions. */
  def parsePartitionPredicates(
      spark: SparkSession,
      userPartitionPredicates: Seq[String]): Seq[Expression] =
    userPartitionPredicates.map(spark.sessionState.sqlParser.parseExpression)

  /** The metrics that an OPTIMIZE run updates. */
  private[commands] def createMetrics(sc: SparkContext): Map[String, SQLMetric] = Map(
    "zOrderNumFilesMerged" -> SQLMetrics.createMetric(sc, "number of files merged by Z-order"),
    "zOrderSizeFilesMerged" -> SQLMetrics.createSizeMetric(sc, "size of files merged by Z-order"))

  /**
   * Runs the OPTIMIZE (or, with `optimizeContext.isPurge`, the REORG) of `txn`'s table on the
   * partitions matching `partitionPredicates` through [[OptimizeRunner]], and returns the numbers
   * of files added and removed over all its passes.
   */
  private[commands] def runOptimize(
      spark: SparkSession,
      txn: OptimisticTransaction,
      zOrderBy: Seq[UnresolvedAttribute],
      partitionPredicates: Seq[Expression],
      metrics: Map[String, SQLMetric],
      optimizeContext: OptimizeContext): (Long, Long) = {
    val runMetrics = new OptimizeRunner(
      spark, txn, zOrderBy, partitionPredicates, metrics, optimizeContext).runAndReturnMetrics()
    (runMetrics.map(_.numFilesAdded).sum, runMetrics.map(_.numFilesRemoved).sum)
  }
}

package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.optimize.OptimizeContext

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.execution.metric.SQLMetric

/**
 * REORG TABLE `target` [WHERE `predicates`] APPLY (PURGE): rewrites the files of the partitions
 * matching `predicates` that carry deletion vectors, so the rows they mark as deleted are gone
 * from the files. The new files replace the old ones in one commit that changes no data; when no
 * file carries a deletion vector, nothing is committed. Returns the table's path and the numbers
 * of files added and removed.
 */
case class ReorgTableCommand(
    target: DeltaTableV2,
    predicates: Seq[String]) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] = OptimizeTableCommandEdge.output

  override lazy val metrics: Map[String, SQLMetric] = OptimizeTableCommandEdge.createMetrics(
    SparkSession.active.sparkContext)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val txn = target.deltaLog.startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(target.name())
    }
    val partitionPredicates =
      OptimizeTableCommandEdge.parsePartitionPredicates(sparkSession, predicates)
    val (added, removed) = OptimizeTableCommandEdge.runOptimize(
      sparkSession, txn, Nil, partitionPredicates, metrics, OptimizeContext(
        isAutoCompact = false, parentTxnRuntimeMs = 0L, isPurge = true))
    Row(txn.deltaLog.dataPath.toString, Row(added, removed)) :: Nil
  }
}

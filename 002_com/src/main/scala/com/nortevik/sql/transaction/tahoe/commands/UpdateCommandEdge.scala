package com.nortevik.sql.transaction.tahoe.commands

import java.util.concurrent.TimeUnit

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, SingleAction}

import org.apache.spark.sql.{Column, DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{Alias, EqualNullSafe, Expression, If, Literal}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, SupportsSubquery}
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * UPDATE of a table of the format: in the rows of `target` (the table's relation, as the
 * statement named it) on which `condition` holds, all rows without a condition, each column takes
 * the value of its expression in `updateExpressions` (one for each output column of `target`, in
 * order; a column left as it is has itself). The files holding such a row are rewritten with the
 * rows updated, the others kept, in one commit; a condition on partition columns only reads the
 * files of the matching partitions. When no row matches nothing is committed.
 */
case class UpdateCommandEdge(
    deltaLog: DeltaLog,
    catalogTable: Option[CatalogTable],
    target: LogicalPlan,
    updateExpressions: Seq[Expression],
    condition: Option[Expression])
  extends LeafRunnableCommand with DeltaCommand with SupportsSubquery {

  override def innerChildren: Seq[QueryPlan[_]] = Seq(target)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    recordDeltaOperation(deltaLog, "delta.dml.update") {
      deltaLog.withNewTransaction { txn =>
        val actions = performUpdate(sparkSession, txn)
        if (actions.nonEmpty) {
          txn.commit(actions, DeltaOperations.Update(condition))
        }
      }
      // The session catalog keeps the relation of a table, with the snapshot it read: the table
      // is refreshed so that later queries read the new version.
      catalogTable match {
        case Some(table) => sparkSession.catalog.refreshTable(table.identifier.quotedString)
        case None => sparkSession.sharedState.cacheManager.recacheByPlan(sparkSession, target)
      }
    }
    Seq.empty
  }

  private def performUpdate(spark: SparkSession, txn: OptimisticTransaction): Seq[Action] = {
    val startTime = System.nanoTime()
    val snapshot = txn.snapshot
    val allFiles = snapshot.allFiles.collect().toSeq
    val updateCondition = condition.getOrElse(Literal.TrueLiteral)

    val candidateFiles = condition match {
      case Some(cond)
          if isPredicatePartitionColumnsOnly(cond, txn.metadata.partitionColumns, spark) =>
        DeltaLog.filterFileList(
          txn.metadata.partitionSchema, snapshot.allFiles.toDF(), cond :: Nil)
          .as[AddFile](SingleAction.addFileEncoder)
          .collect()
          .toSeq
      case _ =>
        allFiles
    }
    val touchedFiles = findTouchedFiles(spark, snapshot, target, candidateFiles, updateCondition)
    val scanTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
    if (touchedFiles.isEmpty) {
      return Nil
    }

    val plan = buildBaseRelation(spark, snapshot, "update", target, touchedFiles)
    val matches = EqualNullSafe(updateCondition, Literal.TrueLiteral)
    val updatedColumns = target.output.zip(updateExpressions).map { case (attr, update) =>
      new Column(Alias(If(matches, update, attr), attr.name)())
    }
    val addFiles = txn.writeFiles(DatasetEdge.ofRows(spark, plan).select(updatedColumns: _*))
    val timestamp = System.currentTimeMillis()
    val removes = touchedFiles.map(_.removeWithTimestamp(timestamp))

    recordDeltaEvent(deltaLog, "delta.dml.update.stats", data = UpdateMetric(
      condition = updateCondition.sql,
      numFilesTotal = allFiles.size,
      numTouchedFiles = touchedFiles.size,
      numRewrittenFiles = touchedFiles.size,
      numAddedChangeFiles = 0,
      changeFileBytes = 0,
      scanTimeMs = scanTimeMs,
      rewriteTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) - scanTimeMs,
      numFilesBeforeSkipping = Some(allFiles.size),
      numBytesBeforeSkipping = Some(allFiles.map(_.size).sum),
      numFilesAfterSkipping = Some(candidateFiles.size),
      numBytesAfterSkipping = Some(candidateFiles.map(_.size).sum),
      numAddedFiles = Some(addFiles.size),
      numAddedBytes = Some(addFiles.map(_.size).sum),
      numRemovedFiles = Some(removes.size),
      numRemovedBytes = Some(touchedFiles.map(_.size).sum)))
    removes ++ addFiles
  }
}

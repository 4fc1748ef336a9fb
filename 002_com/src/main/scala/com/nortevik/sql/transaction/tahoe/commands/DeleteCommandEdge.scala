package com.nortevik.sql.transaction.tahoe.commands

import java.util.concurrent.TimeUnit

import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaLog, DeltaOperations,
  OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddCDCFile, AddFile, SingleAction}
import com.nortevik.sql.transaction.tahoe.commands.DMLUtils.DeletionVectorAction
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.files.TransactionalWriteOptions

import org.apache.spark.sql.{Column, DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{EqualNullSafe, Expression, Literal, Not}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan, SupportsSubquery}
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * DELETE FROM a table of the format: removes the rows of `target` (the table's relation, as the
 * statement named it) on which `condition` holds, all of them without a condition, in one commit.
 * Without a condition every file is removed, and with a condition on partition columns only the
 * files of the matching partitions are, both without reading them; otherwise the files holding a
 * matching row are rewritten without those rows, or, when the setting
 * `DELETE_USE_PERSISTENT_DELETION_VECTORS` is on and the table allows deletion vectors, keep their
 * data and get deletion vectors marking those rows deleted. A rewrite of a table with change
 * data feed writes the deleted rows as its change data. When no row matches nothing is
 * committed.
 */
case class DeleteCommandEdge(
    deltaLog: DeltaLog,
    catalogTable: Option[CatalogTable],
    target: LogicalPlan,
    condition: Option[Expression])
  extends LeafRunnableCommand with DMLWithDeletionVectorsEdge with SupportsSubquery {

  override def innerChildren: Seq[QueryPlan[_]] = Seq(target)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    recordDeltaOperation(deltaLog, "delta.dml.delete") {
      deltaLog.withNewTransaction { txn =>
        val actions = performDelete(sparkSession, txn)
        if (actions.nonEmpty) {
          txn.commit(actions, DeltaOperations.Delete(condition.toSeq))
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

  private def performDelete(spark: SparkSession, txn: OptimisticTransaction): Seq[Action] = {
    val startTime = System.nanoTime()
    val snapshot = txn.snapshot
    val allFiles = snapshot.allFiles.collect().toSeq
    val partitionColumns = txn.metadata.partitionColumns
    var scanTimeMs = 0L
    var numCopiedRows: Option[Long] = None
    var numDeletedRows: Option[Long] = None
    val dvContext = DMLWithDeletionVectorsContext(spark, "delete")
    var dvActions = Seq.empty[DeletionVectorAction]
    var cdcFiles = Seq.empty[AddCDCFile]

    val (touchedFiles, addFiles) = condition match {
      case None =>
        (allFiles, Nil)
      case Some(cond) if isPredicatePartitionColumnsOnly(cond, partitionColumns, spark) =>
        val files = DeltaLog.filterFileList(
          txn.metadata.partitionSchema, snapshot.allFiles.toDF(), cond :: Nil)
          .as[AddFile](SingleAction.addFileEncoder)
          .collect()
          .toSeq
        (files, Nil)
      case Some(cond) if shouldWriteDeletionVectors(spark, txn, dvContext) =>
        val actions = markRowsDeleted(spark, txn, dvContext, target, allFiles, cond)
        scanTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
        numCopiedRows = Some(0L)
        numDeletedRows = Some(dvContext.numMatchedRows)
        dvActions = actions.dvActions
        // Only the files all of whose rows are deleted are removed.
        (actions.removeFiles, Nil)
      case Some(cond) =>
        val touched = findTouchedFiles(spark, snapshot, target, allFiles, cond)
        scanTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
        if (touched.isEmpty) {
          numDeletedRows = Some(0L)
          (Nil, Nil)
        } else {
          val plan = buildBaseRelation(spark, snapshot, "delete", target, touched)
          // The rows kept are those on which the condition is false or NULL.
          val kept = DatasetEdge.ofRows(
            spark, Filter(Not(EqualNullSafe(cond, Literal.TrueLiteral)), plan))
          val added = if (DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(txn.metadata)) {
            val deleted = DatasetEdge.ofRows(
              spark, Filter(EqualNullSafe(cond, Literal.TrueLiteral), plan))
            val changeType = CDCReader.CDC_TYPE_COLUMN_NAME
            val (written, changes) = DMLUtils.partitionCDCFiles(txn.writeFiles(
              kept.withColumn(changeType, new Column(CDCReader.CDC_TYPE_NOT_CDC)).union(
                deleted.withColumn(changeType, new Column(Literal(CDCReader.CDC_TYPE_DELETE)))),
              TransactionalWriteOptions(), isOptimize = false, tagWithPartitionId = false))
            cdcFiles = changes
            written
          } else {
            txn.writeFiles(kept)
          }
          numCopiedRows = Some(kept.count())
          numDeletedRows = Some(DatasetEdge.ofRows(spark, plan).count() - numCopiedRows.get)
          (touched, added)
        }
    }
    val timestamp = System.currentTimeMillis()
    val removes = touchedFiles.map(_.removeWithTimestamp(timestamp))
    val allTouchedFiles = touchedFiles ++ dvActions.map(_.oldFile)
    val dvMetrics = deletionVectorMetrics(spark, dvContext)

    recordDeltaEvent(deltaLog, "delta.dml.delete.stats", data = DeleteMetric(
      condition = condition.map(_.sql).getOrElse("true"),
      numFilesTotal = allFiles.size,
      numTouchedFiles = allTouchedFiles.size,
      numRewrittenFiles = if (addFiles.isEmpty) 0 else touchedFiles.size,
      numRemovedFiles = removes.size,
      numAddedFiles = addFiles.size,
      numAddedChangeFiles = cdcFiles.size,
      numFilesBeforeSkipping = allFiles.size,
      numBytesBeforeSkipping = allFiles.map(_.size).sum,
      numFilesAfterSkipping = allTouchedFiles.size,
      numBytesAfterSkipping = allTouchedFiles.map(_.size).sum,
      numPartitionsAfterSkipping = None,
      numPartitionsAddedTo = None,
      numPartitionsRemovedFrom = None,
      numCopiedRows = numCopiedRows,
      numDeletedRows = numDeletedRows,
      numBytesAdded = addFiles.map(_.size).sum,
      numBytesRemoved = touchedFiles.map(_.size).sum,
      changeFileBytes = cdcFiles.map(_.size).sum,
      scanTimeMs = scanTimeMs,
      rewriteTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) - scanTimeMs,
      deletionVectorStats = dvContext.dmlMetrics.deletionVectorStats,
      cleanupTempDeletionVectorsTimeMs = dvContext.dmlMetrics.cleanupTempDeletionVectorsTimeMs,
      rowIndexSetsUsed = dvContext.dmlMetrics.rowIndexSetsUsed,
      persistentDeletionVectorsUsed = dvContext.dmlMetrics.persistentDeletionVectorsUsed,
      persistentDeletionVectorsDisabled =
        deletionVectorsDisabledReason(spark, snapshot, dvContext),
      writeDeletionVectorsTimeMs = dvMetrics.get("writeDeletionVectorsTimeMs"),
      numRowsRemoved = dvMetrics.get("numRowsRemoved"),
      numDeletionVectorRowsAddedInNewDVs = dvMetrics.get("numDeletionVectorRowsAddedInNewDVs"),
      numDeletionVectorRowsAddedToExistingDVs =
        dvMetrics.get("numDeletionVectorRowsAddedToExistingDVs"),
      numDeletionVectorRowsCopied = dvMetrics.get("numDeletionVectorRowsCopied"),
      numDeletionVectorRowsRemoved = dvMetrics.get("numDeletionVectorRowsRemoved"),
      numDeletionVectorsAdded = dvMetrics.get("numDeletionVectorsAdded"),
      numDeletionVectorsUpdated = dvMetrics.get("numDeletionVectorsUpdated"),
      numDeletionVectorsRemoved = dvMetrics.get("numDeletionVectorsRemoved"),
      numDeletionVectorsBytesAdded = dvMetrics.get("numDeletionVectorsBytesAdded"),
      numDeletionVectorsBytesRemoved = dvMetrics.get("numDeletionVectorsBytesRemoved"),
      numDeletionVectorFilesWritten = dvMetrics.get("numDeletionVectorFilesWritten"),
      numPartitionsDeletionVectorsAdded = dvMetrics.get("numPartitionsDeletionVectorsAdded"),
      numPartitionsDeletionVectorsUpdated = dvMetrics.get("numPartitionsDeletionVectorsUpdated"),
      numPartitionsDeletionVectorsRemoved = dvMetrics.get("numPartitionsDeletionVectorsRemoved"),
      numBytesOfFilesWithDeletionVectorsAdded =
        dvMetrics.get("numBytesOfFilesWithDeletionVectorsAdded"),
      numBytesOfFilesWithDeletionVectorsUpdated =
        dvMetrics.get("numBytesOfFilesWithDeletionVectorsUpdated"),
      numBytesOfFilesWithDeletionVectorsRemoved =
        dvMetrics.get("numBytesOfFilesWithDeletionVectorsRemoved"),
      numLogicalRowsInFilesWithDeletionVectorsAdded =
        dvMetrics.get("numLogicalRowsInFilesWithDeletionVectorsAdded"),
      numLogicalRowsInFilesWithDeletionVectorsUpdated =
        dvMetrics.get("numLogicalRowsInFilesWithDeletionVectorsUpdated"),
      numLogicalRowsInFilesWithDeletionVectorsRemoved =
        dvMetrics.get("numLogicalRowsInFilesWithDeletionVectorsRemoved"),
      estNumLogicalBytesOfFilesWithDeletionVectorsAdded =
        dvMetrics.get("estNumLogicalBytesOfFilesWithDeletionVectorsAdded"),
      estNumLogicalBytesOfFilesWithDeletionVectorsUpdated =
        dvMetrics.get("estNumLogicalBytesOfFilesWithDeletionVectorsUpdated"),
      estNumLogicalBytesOfFilesWithDeletionVectorsRemoved =
        dvMetrics.get("estNumLogicalBytesOfFilesWithDeletionVectorsRemoved")))
    // A file given a deletion vector is removed as it was and added back with it.
    removes ++ addFiles ++ cdcFiles ++
      dvActions.flatMap(a => Seq(a.oldFile.removeWithTimestamp(timestamp), a.newFile))
  }
}

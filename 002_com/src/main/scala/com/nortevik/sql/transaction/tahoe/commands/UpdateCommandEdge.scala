package com.nortevik.sql.transaction.tahoe.commands

import java.util.concurrent.TimeUnit

import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaLog, DeltaOperations,
  OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, SingleAction}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.files.TransactionalWriteOptions

import org.apache.spark.SparkContext
import org.apache.spark.sql.{Column, DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{Alias, EqualNullSafe, Expression, If, Literal}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, SupportsSubquery}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}

/**
 * UPDATE of a table of the format: in the rows of `target` (the table's relation, as the
 * statement named it) on which `condition` holds, all rows without a condition, each column takes
 * the value of its expression in `updateExpressions` (one for each output column of `target`, in
 * order; a column left as it is has itself). The files holding such a row are rewritten with the
 * rows updated, the others kept, in one commit; a condition on partition columns only reads the
 * files of the matching partitions. When the setting `UPDATE_USE_PERSISTENT_DELETION_VECTORS` is
 * on and the table allows deletion vectors, those files keep their data and get deletion vectors
 * marking the old rows deleted, and only the updated rows are written. A rewrite of a table with
 * change data feed writes the updated rows as they were and as they are as its change data. When
 * no row matches nothing is committed. The command's SQL metrics count the files read, written
 * and removed, and the stats event "delta.dml.update.stats" is built from them.
 */
case class UpdateCommandEdge(
    deltaLog: DeltaLog,
    catalogTable: Option[CatalogTable],
    target: LogicalPlan,
    updateExpressions: Seq[Expression],
    condition: Option[Expression])
  extends LeafRunnableCommand with DMLWithDeletionVectorsEdge with SupportsSubquery {

  override def innerChildren: Seq[QueryPlan[_]] = Seq(target)

  @transient private lazy val sc: SparkContext = SparkContext.getOrCreate()

  override lazy val metrics: Map[String, SQLMetric] = Map(
    "numFilesBeforeSkipping" -> SQLMetrics.createMetric(sc, "number of files before skipping"),
    "numBytesBeforeSkipping" -> SQLMetrics.createSizeMetric(sc, "number of bytes before skipping"),
    "numFilesAfterSkipping" -> SQLMetrics.createMetric(sc, "number of files after skipping"),
    "numBytesAfterSkipping" -> SQLMetrics.createSizeMetric(sc, "number of bytes after skipping"),
    "numPartitionsAfterSkipping" ->
      SQLMetrics.createMetric(sc, "number of partitions after skipping"),
    "numAddedFiles" -> SQLMetrics.createMetric(sc, "number of files added"),
    "numAddedBytes" -> SQLMetrics.createSizeMetric(sc, "number of bytes added"),
    "numPartitionsAddedTo" -> SQLMetrics.createMetric(sc, "number of partitions added to"),
    "numRemovedFiles" -> SQLMetrics.createMetric(sc, "number of files removed"),
    "numRemovedBytes" -> SQLMetrics.createSizeMetric(sc, "number of bytes removed"),
    "numPartitionsRemovedFrom" -> SQLMetrics.createMetric(sc, "number of partitions removed from"),
    "numAddedChangeFiles" -> SQLMetrics.createMetric(sc, "number of change data files added"),
    "changeFileBytes" -> SQLMetrics.createSizeMetric(sc, "number of bytes of change data files"),
    "scanTimeMs" -> SQLMetrics.createTimingMetric(sc, "time taken to find the files to update"),
    "rewriteTimeMs" -> SQLMetrics.createTimingMetric(sc, "time taken to rewrite the files"))

  /**
   * Sets the metric `filesMetric` to the number of `files`, `bytesMetric` to their bytes and
   * `partitionsMetric`, if given, to the number of their partitions.
   */
  private def setFileMetrics(
      filesMetric: String,
      bytesMetric: String,
      partitionsMetric: Option[String],
      files: Seq[AddFile]): Unit = {
    val (bytes, partitions) = MergeIntoCommand.totalBytesAndDistinctPartitionValues(files)
    metrics(filesMetric).set(files.size)
    metrics(bytesMetric).set(bytes)
    partitionsMetric.foreach(metrics(_).set(partitions))
  }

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
    val dvContext = DMLWithDeletionVectorsContext(spark, "update")
    val dvFileActions = if (shouldWriteDeletionVectors(spark, txn, dvContext)) {
      Some(markRowsDeleted(spark, txn, dvContext, target, candidateFiles, updateCondition))
    } else {
      None
    }
    val touchedFiles = dvFileActions match {
      case Some(actions) => actions.removeFiles ++ actions.dvActions.map(_.oldFile)
      case None => findTouchedFiles(spark, snapshot, target, candidateFiles, updateCondition)
    }
    val scanTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
    if (touchedFiles.isEmpty) {
      return Nil
    }

    val plan = buildBaseRelation(spark, snapshot, "update", target, touchedFiles)
    val matches = EqualNullSafe(updateCondition, Literal.TrueLiteral)
    val updatedColumns = target.output.zip(updateExpressions).map { case (attr, update) =>
      new Column(Alias(If(matches, update, attr), attr.name)())
    }
    val rows = DatasetEdge.ofRows(spark, plan)
    // With deletion vectors the rows left as they were stay in their files.
    val rowsToWrite = if (dvFileActions.isDefined) rows.filter(new Column(matches)) else rows
    val (addFiles, cdcFiles) = if (dvFileActions.isEmpty &&
        DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(txn.metadata)) {
      def withChangeType(cdcType: Expression) =
        Seq(new Column(Alias(cdcType, CDCReader.CDC_TYPE_COLUMN_NAME)()))
      val updated = rows.filter(new Column(matches))
      DMLUtils.partitionCDCFiles(txn.writeFiles(
        rows.select(updatedColumns ++ withChangeType(CDCReader.CDC_TYPE_NOT_CDC): _*)
          .union(updated.select(target.output.map(new Column(_)) ++
            withChangeType(Literal(CDCReader.CDC_TYPE_UPDATE_PREIMAGE)): _*))
          .union(updated.select(
            updatedColumns ++ withChangeType(Literal(CDCReader.CDC_TYPE_UPDATE_POSTIMAGE)): _*)),
        TransactionalWriteOptions(), isOptimize = false, tagWithPartitionId = false))
    } else {
      (txn.writeFiles(rowsToWrite.select(updatedColumns: _*)), Nil)
    }
    val timestamp = System.currentTimeMillis()
    val removedFiles = dvFileActions.map(_.removeFiles).getOrElse(touchedFiles)
    val removes = removedFiles.map(_.removeWithTimestamp(timestamp))
    val dvMetrics = deletionVectorMetrics(spark, dvContext)

    val isPartitioned = txn.metadata.partitionColumns.nonEmpty
    setFileMetrics("numFilesBeforeSkipping", "numBytesBeforeSkipping", None, allFiles)
    setFileMetrics("numFilesAfterSkipping", "numBytesAfterSkipping",
      Some("numPartitionsAfterSkipping"), candidateFiles)
    setFileMetrics("numAddedFiles", "numAddedBytes", Some("numPartitionsAddedTo"), addFiles)
    setFileMetrics("numRemovedFiles", "numRemovedBytes", Some("numPartitionsRemovedFrom"),
      removedFiles)
    metrics("numAddedChangeFiles").set(cdcFiles.size)
    metrics("changeFileBytes").set(cdcFiles.map(_.size).sum)
    metrics("scanTimeMs").set(scanTimeMs)
    metrics("rewriteTimeMs").set(
      TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) - scanTimeMs)

    recordDeltaEvent(deltaLog, "delta.dml.update.stats", data = UpdateMetric.fromSQLMetrics(
      metrics, updateCondition, isPartitioned).copy(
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
    removes ++ addFiles ++ cdcFiles ++ dvFileActions.toSeq.flatMap(_.dvActions).flatMap { a =>
      Seq(a.oldFile.removeWithTimestamp(timestamp), a.newFile)
    }
  }
}

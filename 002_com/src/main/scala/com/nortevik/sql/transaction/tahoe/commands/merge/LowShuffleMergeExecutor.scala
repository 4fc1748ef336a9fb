package com.nortevik.sql.transaction.tahoe.commands.merge

import java.util.concurrent.TimeUnit

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

import com.nortevik.photon.PhotonFilterExec
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, FileAction, Metadata}
import com.nortevik.sql.transaction.tahoe.commands.{DeduplicateCDFDeletes, DeletionVectorUtils, MergeIntoCommand, MergeIntoCommandEdge}
import com.nortevik.sql.transaction.tahoe.commands.DMLUtils.{DeletionVectorAction, DMLFileActions}
import com.nortevik.sql.transaction.tahoe.commands.MergeIntoCommand.SOURCE_ROW_PRESENT_COL
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.{RowIndexSetBuilder, RowIndexSetCommandHelper, RowIndexSetResult, TouchedFileWithRowIndexSets}
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetBuilder.RowIndexSetSource
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper.{TARGET_FILE_METADATA_DV_ID_COL, TARGET_FILE_METADATA_PATH_COL, TARGET_FILE_METADATA_ROW_INDEX_COL}
import com.nortevik.sql.transaction.tahoe.hooks.ForceAutoCompact
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.{BitmapFilter, DeltaFileOperations}
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter.RowIdFilterDataFrameExt
import com.nortevik.sql.transaction.tahoe.util.DVsDisabledReason.DVsDisabledReason
import com.nortevik.sql.util.QueryTag
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{Column, DataFrame, SparkSession, functions}
import org.apache.spark.sql.catalyst.analysis.ResolveHints
import org.apache.spark.sql.catalyst.analysis.ResolveHintsEdge.ResolveHintsObjectEdgeOps
import org.apache.spark.sql.catalyst.expressions.{AttributeSet, Expression, If, Literal, Or}
import org.apache.spark.sql.catalyst.plans.logical.{DeltaMergeIntoClause, DeltaMergeIntoMatchedDeleteClause, DeltaMergeIntoNotMatchedBySourceDeleteClause}
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormatEdge => ParquetFileFormat}
import org.apache.spark.sql.types.{BooleanType, LongType}
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

trait LowShuffleMergeExecutor extends LowShuffleMergeWriteModifiedData
    with LowShuffleMergeFindNotMatchedRows
    with LowShuffleMergeWriteUnmodifiedData
    with AdaptiveSparkPlanHelper {
  this: MergeIntoCommandEdge =>
  import LowShuffleMergeExecutor._

  protected var lowShuffleMergeStats: Option[LowShuffleMergeStats] = None

  /**
   * The job in which the number of deleted target rows is counted. Delete-only merges count
   * them while finding the touched files.
   */
  private var countNumDeletedRowsIn: MergeJob = MergeJob.WriteChanges

  /**
   * If non-empty, contains the reason why persistent deletion vectors could not be used for
   * this write.
   */
  protected var persistentDeletionVectorsDisabled
      : Option[DVsDisabledReason] = None

  /**
   * @return Returns true if low shuffle merge is able to execute, otherwise false and the associated
   *         disablement reason tag.
   */
  protected def canUseLowShuffleMerge(
      spark: SparkSession,
      metadata: Metadata): (Boolean, Option[LsmDisabledReason.LsmDisabledReason]) = {
    val sessionConf = spark.sessionState.conf
    val schema = metadata.schema

    // The order decides which reason is reported. Insert-only comes first, then the global switch,
    // then the vectorized reader checks from most general to most specific.
    val lsmDisabledReason =
      if (isInsertOnly && spark.conf.get(DeltaSQLConf.MERGE_INSERT_ONLY_ENABLED)) {
        Some(LsmDisabledReason.INSERT_ONLY)
      } else if (!spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_ENABLED)) {
        Some(LsmDisabledReason.LSM_DISABLED)
      } else if (!ParquetFileFormat.canUseDatabricksVectorizedReader(sessionConf, schema)) {
        // Find the most specific reason why the vectorized reader cannot be used.
        if (!sessionConf.parquetVectorizedReaderEnabled) {
          Some(LsmDisabledReason.VECTORIZED_READER_DISABLED)
        } else if (
          !sessionConf.getConf(DatabricksSQLConf.DATABRICKS_PARQUET_VECTORIZED_READER_ENABLED)) {
          Some(LsmDisabledReason.DATABRICKS_VECTORIZED_READER_DISABLED)
        } else if (!ParquetFileFormat.canUseDatabricksVectorizedReader(schema)) {
          Some(LsmDisabledReason.UNSUPPORTED_SCHEMA)
        } else {
          // The combined check failed but none of the individual checks explains why.
          Some(LsmDisabledReason.UNKNOWN)
        }
      } else {
        None
      }

    (lsmDisabledReason.isEmpty, lsmDisabledReason)
  }

  /**
   * @return source from which secondary row index set should be computed
   */
  protected def secondaryRowIndexSetSource(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction): RowIndexSetSource.Value = {
    val mustReadDeletionVectors = DeletionVectorUtils.deletionVectorsReadable(deltaTxn.snapshot)
    // When the data of matched rows is skipped or some matched clause is unconditional, every
    // matched row is already covered by the primary set. A separate secondary column is then
    // unnecessary.
    if (shouldSkipDataOnMatchedPredicates(spark) ||
      someClauseConditionAlwaysHolds(matchedClauses)) {
      // Without readable deletion vectors, or when the write-modified job is skipped, nothing
      // consumes a secondary set.
      if (skipWriteModifiedJob(deltaTxn) || !mustReadDeletionVectors) {
        // No secondary row index set is needed.
        RowIndexSetSource.NONE
      } else {
        // The primary row index set is reused as the secondary row index set.
        RowIndexSetSource.UNMERGED_PRIMARY
      }
    } else {
      RowIndexSetSource.SECONDARY_COLUMN
    }
  }

  /**
   * @return source from which tertiary row index set should be computed
   */
  protected def tertiaryRowIndexSetSource(
      secondaryRowIndexSetSource: RowIndexSetSource.Type)
  : RowIndexSetSource.Value = {
    // Only a secondary set built from its own column can be combined with the primary set for
    // not-matched-by-source clauses.
    if (notMatchedBySourceClauses.nonEmpty &&
      secondaryRowIndexSetSource == RowIndexSetSource.SECONDARY_COLUMN) {
      // Matched and unmatched row indices are combined from the primary and secondary sets.
      RowIndexSetSource.MERGED_PRIMARY_AND_SECONDARY
    } else {
      RowIndexSetSource.NONE
    }
  }

  /**
   * @return Returns true if Deletion Vectors should be written during low shuffle merge, otherwise
   *         false.
   */
  protected def shouldWriteDeletionVectors(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction): Boolean = {
    RowIndexSetCommandHelper.persistentDeletionVectorsWritable(
      spark, deltaTxn, DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS
    )
  }

  /**
   * Update the Deletion Vector metrics with the results of [[DeletionVectorAction]]s.
   *
   * @param dvActions          the deletion vector actions
   * @param filesToRemove      the removed files during low shuffle merge, this is consistent
   *                           with the metric [[metrics("numTargetFilesRemoved")]]
   */
  private def updateDeletionVectorMetrics(
      dvActions: Seq[DeletionVectorAction],
      filesToRemove: Seq[AddFile]): Unit = {
    val dvMetrics = new RowIndexSetCommandHelper.DMLMutableDeletionVectorMetrics()
    dvMetrics.update(dvActions, filesToRemove, metrics("numTargetRowsCopied").value)

    // Update the metrics
    val metricNamesToKeys = RowIndexSetCommandHelper.createPersistentDeletionVectorsMetrics(sc).map {
      case (key, metric) =>
        (metric.name, key)
    }
    val fieldToMetricName: Map[String, String] =
      deletionVectorMetrics.map {
        case (key, metric) =>
          (metricNamesToKeys(metric.name), key)
      }

    dvMetrics.addAllToSqlMetricsMap(metrics, fieldToMetricName)
  }

  /**
   * Runs the write jobs for the touched files and updates the metrics of the removed files.
   */
  private def runLowShuffleMergeWithTouchedFiles(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets],
      deduplicateCDFDeletes: DeduplicateCDFDeletes): WriteJobResults = {
    // Write modified and inserted rows
    val writeJobsResult = runWriteJobs(
      spark,
      deltaTxn,
      touchedFilesWithMatchedRowIndices,
      deduplicateCDFDeletes)

    // Partitioned tables are force-compacted only when persistent deletion vectors are written.
    registerForceAutoCompactHook(spark, deltaTxn)

    val unmodifiedActions = writeJobsResult.actionsForDeletedFiles
    // Deletion vector actions are only expected if persistent deletion vectors are written in
    // this transaction.
    val dvActions = unmodifiedActions.dvActions
    val writeDeletionVectors = shouldWriteDeletionVectors(spark, deltaTxn)
    // Deletion vector actions may appear only when persistent deletion vectors are written. In
    // that case no new files with unmodified data may be produced.
    assert(dvActions.isEmpty ||
           (writeDeletionVectors && writeJobsResult.actionsForNewFilesWithUnmodifiedData.isEmpty))
    // Set the data of the metric persistentDeletionVectorsDisabled.
    persistentDeletionVectorsDisabled =
      RowIndexSetCommandHelper.persistentDeletionVectorsDisabledReason(spark, deltaTxn.snapshot,
        DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS)
    val (removedBytes, removedPartitions) =
      MergeIntoCommand.totalBytesAndDistinctPartitionValues(unmodifiedActions.removeFiles)
    // These are added to the removal counters that the write jobs may already have updated, not
    // set.
    metrics("numTargetFilesRemoved") += unmodifiedActions.removeFiles.size
    metrics("numTargetBytesRemoved") += removedBytes
    metrics("numTargetPartitionsRemovedFrom") += removedPartitions
    if (writeDeletionVectors) {
      updateDeletionVectorMetrics(dvActions, unmodifiedActions.removeFiles)
    }

    writeJobsResult
  }

  private def runLowShuffleMergeInsertOnly(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction): Seq[FileAction] = {
    writeOnlyInserts(spark, deltaTxn, false, "numSourceRowsInSecondScan")
  }

  protected def runLowShuffleMerge(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction): Seq[FileAction] = {
    // Exactly one job counts deleted rows. A delete-only merge counts them while finding touched
    // files, and every other merge counts them in the write-modified job.
    if (isDeleteOnlyMerge) {
      countNumDeletedRowsIn = MergeJob.FindTouchedFiles
    }

    val (touchedFilesWithMatchedRowIndices, deduplicateCDFDeletes) =
      findTouchedFilesForLowShuffleMerge(
        spark,
        deltaTxn,
        countAllSelectedRowsAsDeleted = countNumDeletedRowsIn == MergeJob.FindTouchedFiles)

    // Declared before the try so the finally block also releases the row index sets created by
    // find-touched-files when the write jobs fail. Sets created by the write jobs are added only
    // on success.
    var rowIndexSetsCreated = touchedFilesWithMatchedRowIndices.flatMap(_.allRowIndexSets)
    try {
      // With no touched file and no not-matched-by-source clause, only inserts can remain.
      if (touchedFilesWithMatchedRowIndices.nonEmpty || notMatchedBySourceClauses.nonEmpty) {
        val writeJobsResult = runLowShuffleMergeWithTouchedFiles(
          spark,
          deltaTxn,
          touchedFilesWithMatchedRowIndices,
          deduplicateCDFDeletes)
        rowIndexSetsCreated ++= writeJobsResult.rowIndexSetsCreated

        // One timestamp is shared by all the actions of this commit.
        val timestamp = System.currentTimeMillis()
        writeJobsResult.actionsToCommit(timestamp = timestamp)
      } else {
        runLowShuffleMergeInsertOnly(spark, deltaTxn)
      }
    } finally {
      // Runs on success and on failure, so temporary deletion vectors are handled and the stats
      // are set either way.
      cleanupAndSetLSMStats(spark, deltaTxn, rowIndexSetsCreated)
    }
  }

  /**
   * Registers the force auto compact hook on certain conditions:
   * a) The target table is partitioned and DVs are enabled and .forceAutoCompactPartitionedTables
   *    is enabled.
   * b) The target table is unpartitioned and forceAutoCompactUnpartitionedTables is enabled.
   */
  private def registerForceAutoCompactHook(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction): Unit = {
    val isPartitionedTable = isPartitioned(deltaTxn)
    if ((
      isPartitionedTable &&
        shouldWriteDeletionVectors(spark, deltaTxn) &&
        spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_FORCE_AUTO_COMPACT_PARTITIONED_TABLES)
      ) || (
      !isPartitionedTable &&
        spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_FORCE_AUTO_COMPACT_UNPARTITIONED_TABLES)
      )) {
      deltaTxn.registerPostCommitHook(ForceAutoCompact)
    }
  }

  protected[merge] def isPartitioned(deltaTxn: OptimisticTransaction): Boolean =
    deltaTxn.metadata.partitionColumns.nonEmpty

  /** Whether MERGE has any clauses with conditions in the MATCHED clauses. */
  protected lazy val hasWhenMatchedConditions: Boolean = matchedClauses.exists(_.condition.isDefined)

  protected def isCdcEnabled(deltaTxn: OptimisticTransaction): Boolean =
    DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(deltaTxn.metadata)

  private def runWriteJobs(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets],
      deduplicateCDFDeletes: DeduplicateCDFDeletes): WriteJobResults =
    recordMergeOperation(
      "writeAllChangesForLowShuffleMerge",
      s"MERGE operation - Rewriting " +
        s"${touchedFilesWithMatchedRowIndices.size} files and writing modified and inserted data",
      "rewriteTimeMs") {

    val skipFindNotMatchedRows = notMatchedBySourceClauses.isEmpty
    val skipWriteUnmodifedJob = shouldWriteDeletionVectors(spark, deltaTxn)

    // The jobs run in parallel on one or two threads.
    val executor = {
      // Parsed as (skipFindNotMatchedRows && skipWriteUnmodifedJob) || skipWriteModifiedJob. One
      // thread is enough when at most one future needs the pool. With one thread the queued
      // futures run one after another in submission order.
      if (skipFindNotMatchedRows && skipWriteUnmodifedJob || skipWriteModifiedJob(deltaTxn)) {
        ThreadUtils.newDaemonFixedThreadPool(1, "lowShuffleMerge")
      } else {
        ThreadUtils.newDaemonFixedThreadPool(2, "lowShuffleMerge")
      }
    }
    val executionContext = ExecutionContext.fromExecutorService(executor)

    // Separate child transactions for the parallel jobs; they are merged into the main
    // transaction at the end.
    val findNotMatchedRowsTxn = deltaTxn.createChildTransaction()
    val writeUnmodifiedTxn = deltaTxn.createChildTransaction()

    val findNotMatchedRowsJob =
      new LowShuffleMergeFindNotMatchedRowsJob(spark, findNotMatchedRowsTxn,
        countAllSelectedRowsAsDeleted = countNumDeletedRowsIn == MergeJob.FindTouchedFiles)
    // Without a not-matched-by-source clause, the unmodified data is prepared synchronously on the
    // caller thread. That way its mixin part can be handed to the write-modified job. Otherwise
    // preparation waits on the not-matched-rows job, so no mixin data is passed and the require
    // below enforces that.
    val (preparedDataFuture, dataForMixin) =
      if (skipFindNotMatchedRows) {
        val preparedData =
          prepareLowShuffleWriteUnmodifiedData(spark, writeUnmodifiedTxn,
            touchedFilesWithMatchedRowIndices)
        (Future.successful(preparedData), preparedData.preparedWriteForMixin)
      } else {
        val future = Future {
          val touchedFilesWithRowIndices =
            findNotMatchedRowsJob.run(touchedFilesWithMatchedRowIndices)

          val preparedData = prepareLowShuffleWriteUnmodifiedData(spark, writeUnmodifiedTxn,
            touchedFilesWithRowIndices)
          require(preparedData.preparedWriteForMixin.isEmpty,
            "Never mixin unmodified rows if a not matched by source clause is present")
          preparedData
        }(executionContext)
        (future, None)
      }

    val writeUnmodifiedJob =
      new LowShuffleMergeWriteUnmodifiedDataJob(spark, writeUnmodifiedTxn)
    // When persistent deletion vectors are written, the standalone write-unmodified job never
    // runs, and this future yields None even if prepared data exists.
    val writeUnmodifiedDataFuture = preparedDataFuture.map { data =>
      data.preparedWriteForStandaloneJob
        .collect { case data if !skipWriteUnmodifedJob =>
          writeUnmodifiedJob.run(data)
        }
    }(executionContext)

    val writeModifiedJob =
      new LowShuffleMergeWriteModifiedDataJob(spark, deltaTxn)
    val writeModifiedFuture =
      if (skipWriteModifiedJob(deltaTxn)) {
        assert(dataForMixin.isEmpty,
          "Never mixin unmodified rows if writeModified will be skipped!")
        // -1 marks that no second source scan happened.
        metrics("numSourceRowsInSecondScan").set(-1L)
        Future.successful(None)
      } else {
        Future {
          Some(writeModifiedJob.run(new PreparedWriteModifiedData(
            touchedFilesWithMatchedRowIndices, dataForMixin,
            countNumDeletedRowsIn == MergeJob.WriteChanges,
            deduplicateCDFDeletes)))
        }(executionContext)
      }

    try {
      // Each await rethrows the failure of its future. The finally block then stops any job still
      // running on the pool.
      val preparedData = LowShuffleMergeJob.awaitResult(preparedDataFuture)
      val unmodifiedFileActions = LowShuffleMergeJob.awaitResult(writeUnmodifiedDataFuture)
      val modifiedFileActions = LowShuffleMergeJob.awaitResult(writeModifiedFuture)

      // Post-processing runs only after all three results are available, so it never sees a
      // partially finished job.
      findNotMatchedRowsJob.postProcess()
      writeUnmodifiedJob.postProcess()
      writeModifiedJob.postProcess()

      metrics("numEmptyTargetFilesSkippedDuringWriteUnmodified") +=
        preparedData.numFullyReplacedFiles
      metrics("numUnchangedTargetFilesSkippedDuringWriteUnmodified") +=
        preparedData.numUnchangedFiles
      metrics("numTargetFilesSkippedDuringWriteUnmodified") +=
        preparedData.numSkippedFiles

      deltaTxn.mergeChildTransaction(findNotMatchedRowsTxn)
      deltaTxn.mergeChildTransaction(writeUnmodifiedTxn)

      WriteJobResults(
        preparedData.dmlFileActions,
        unmodifiedFileActions,
        modifiedFileActions,
        findNotMatchedRowsJob.rowIndexSetsCreated)
    } finally {
      // shutdownNow interrupts a job that is still running after another one failed. The unbounded
      // awaitTermination keeps any pool thread from outliving this method.
      executor.shutdownNow()
      executor.awaitTermination(Long.MaxValue, TimeUnit.MILLISECONDS)
    }
  }

  private def cleanupAndSetLSMStats(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      deletionVectors: Seq[DeletionVectorDescriptor]): Unit = {
    // Tables that can read deletion vectors keep them, so only stats are collected. Otherwise they
    // were temporary and are deleted.
    val stats = if (DeletionVectorUtils.deletionVectorsReadable(deltaTxn.snapshot)) {
      // The table can read deletion vectors, so the created ones are kept and only their
      // stats are collected.
      BitmapFilter.collectDeletionVectorsStats(deletionVectors)
    } else {
      try {
        recordMergeOperation(
          "deleteTemporaryDeletionVectorsForLowShuffleMerge",
          s"MERGE operation - Deleting ${deletionVectors.size} temporary deletion vector " +
            s"files",
          "cleanupTempDeletionVectorsTimeMs") {
          BitmapFilter.deleteOnDiskDeletionVectorsAndCollectStats(
            targetDeltaLog.newDeltaHadoopConf(),
            targetDeltaLog.dataPath,
            deletionVectors)
        }
      } catch {
        // A failed delete does not replace the outcome of the merge. The stats are still collected
        // and the error is not rethrown.
        case NonFatal(e) =>
          recordMergeOperation(
            "collectingStatsForTemporaryDVsForLSMAfterFailedDelete",
            s"MERGE operation - FAILED Deleting ${deletionVectors.size} " +
              s"temporary deletion vector files due to: ${e.getCause}") {
            // Deleting failed; the stats are still collected.
            BitmapFilter.collectDeletionVectorsStats(deletionVectors)
          }
      }
    }

    // Set in every case, including after a failed merge, because cleanup runs in a finally block.
    lowShuffleMergeStats = Some(
      LowShuffleMergeStats(spark, metrics, stats,
        deltaTxn.getSnapshotTuningResult(spark, true), lowShuffleWriteUnmodifiedTargetSizeOption,
        isPartitioned(deltaTxn)))
  }

  /**
   * Find the target table files that contain the rows that satisfy the merge condition. This is
   * implemented as an inner-join between the source query/table and the target table using
   * the merge condition.
   * @return a tuple consisting of the info about the touched files (can be reused in
   *         later steps) and an instance of [[DeduplicateCDFDeletes]] to specify
   *         if the CDF deletions should be deduplicated between delete and update.
   */
  private def findTouchedFilesForLowShuffleMerge(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      countAllSelectedRowsAsDeleted: Boolean)
  : (Seq[TouchedFileWithRowIndexSets], DeduplicateCDFDeletes) = recordMergeOperation(
    "findTouchedFilesForLowShuffleMerge",
    "MERGE operation - scanning files for matches",
    "scanTimeMs",
    QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES) {

    val mustReadDeletionVectors = DeletionVectorUtils.deletionVectorsReadable(deltaTxn.snapshot)

    // Prune columns if possible to make the following joins faster. Target columns could be pruned
    // based on the merge clause conditions and merge condition.
    val columnComparator = spark.sessionState.analyzer.resolver
    val matchedConditions = matchedClauses.map(_.condition.getOrElse(Literal(true)))
    var targetDataSkippedFiles: Seq[AddFile] = Nil
    val matchedClausesCols: Seq[String] = matchedConditions.flatMap { cond =>
      cond.references.map(_.name)
    }
    // Needed target columns are those referenced by the merge condition, the partition columns,
    // and those referenced by matched clause conditions. Names are compared with the session
    // resolver, so case sensitivity follows the session.
    val targetColsNeeded =
      condition.references.map(_.name) ++ deltaTxn.snapshot.metadata.partitionColumns ++
        matchedClausesCols
    val columnsToDrop = deltaTxn.snapshot.metadata.schema.map(_.name).filterNot { field =>
      targetColsNeeded.exists(name => columnComparator(name, field))
    }

    // The expression increments numSourceRows and returns true, so the filter keeps every source
    // row and the marker column is dropped afterwards. If the plan evaluates the filter more than
    // once, the count is inflated; correctNumSourceRowsMetric compensates.
    val incrSourceRowCountExpr = incrementMetricAndReturnBool("numSourceRows", true)
    // Count the source rows through a marker column that is true for every row.
    val sourceDF = getSourceDF()
      .withColumn(SOURCE_ROW_PRESENT_COL, new Column(incrSourceRowCountExpr))
      .filter(SOURCE_ROW_PRESENT_COL)
      .drop(SOURCE_ROW_PRESENT_COL)
    var fileIndexStoringMatchedFiles: Option[TahoeFileIndexStoringMatchedFiles] = None
    val dynamicFilePruningEnabled =
      spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_TARGET_DYNAMIC_FILE_PRUNING)
    val useBatchFileIndex = spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_USE_BATCH_FILE_INDEX)

    // The batch file index lists the files up front. The other index records the files it actually
    // matched while the query runs, which are read back after the collect below.
    val baseTargetDF = if (useBatchFileIndex) {
      targetDataSkippedFiles = deltaTxn.filterFiles(getTargetOnlyPredicates(spark), true)
      buildTargetPlanWithFiles(
        spark,
        deltaTxn,
        targetDataSkippedFiles,
        columnsToDrop,
        true,
        fileMetadataColumn = Some("_databricks_internal_edge_file_metadata"),
        readDeletionVectors = mustReadDeletionVectors)
    } else {
      fileIndexStoringMatchedFiles =
        Some(new TahoeFileIndexStoringMatchedFiles(
          spark, deltaTxn.deltaLog, targetFileIndex.path, deltaTxn,
          getTargetOnlyPredicates(spark)))
      buildTargetPlanWithIndex(
        spark,
        deltaTxn,
        fileIndexStoringMatchedFiles.get,
        columnsToDrop,
        true,
        fileMetadataColumn = Some("_databricks_internal_edge_file_metadata"),
        readDeletionVectors = mustReadDeletionVectors)
    }

    val targetDF = baseTargetDF
      .withColumn(TARGET_ROW_INDEX_COL, functions.col(TARGET_FILE_METADATA_ROW_INDEX_COL))
      .withColumn(TARGET_ROW_FILE_NAME_COL, functions.col(TARGET_FILE_METADATA_PATH_COL))
      .withColumn(
        TARGET_ROW_FILE_DV_ID_COL,
        if (mustReadDeletionVectors) {
          functions.col(TARGET_FILE_METADATA_DV_ID_COL)
        } else {
          // Without readable deletion vectors the id column is always null.
          functions.lit(null)
        })

    // In some cases, we can optimize the query based on the condition used.
    val sourceReferences = AttributeSet.fromAttributeSets(source.output.map(_.references))
    val conditionReferencesSource = condition.references.exists(sourceReferences.contains)

    // With CDC enabled, with clauses other than one unconditional delete, or with a condition
    // that references the source, the source has to be joined with the target.
    val shouldJoinWithSource =
      // Skipping the join is valid only for a single unconditional delete whose condition
      // references no source column. The target can then be filtered by the condition alone.
      isCdcEnabled(deltaTxn) ||
      !isOnlyOneUnconditionalDelete ||
      conditionReferencesSource
    val joinToFindTouchedFiles = if (!shouldJoinWithSource) {
      // Only the number of source rows is needed from the source.
      val numSourceRows = sourceDF.count()
      metrics("numSourceRows").set(numSourceRows)

      // This is reached only for a single unconditional delete, so an empty source deletes
      // nothing.
      if (numSourceRows == 0) {
        // An empty source matches no target rows.
        targetDF.limit(0)
      } else {
        targetDF.filter(new Column(condition))
      }
    } else {
      var sourceDFForJoin = sourceDF
      val dynamicPartitionPruningEnabled =
        spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_TARGET_DYNAMIC_PARTITION_PRUNING)
      if (dynamicPartitionPruningEnabled) {
        sourceDFForJoin =
          sourceDFForJoin.hint(ResolveHints.ResolveDynamicPartitionPruningHints.HINT_NAME)
      }
      if (dynamicFilePruningEnabled) {
        sourceDFForJoin = sourceDFForJoin.hint(ResolveHints.ResolveDynamicFilePruningHints.HINT_NAME)
      }
      sourceDFForJoin.join(targetDF, new Column(condition), "inner")
    }

    // With no matched clauses this is Literal(false), so every primaryRowIndex becomes null. With
    // conditions a > 1 and b < 2 it becomes Or(a > 1, b < 2), and an absent condition contributes
    // true.
    val whenMatchedRulePredicate: Expression =
      matchedConditions
        .reduceOption(Or(_, _))
        .getOrElse(Literal(matchedClauses.nonEmpty))

    // primaryRowIndex is the row index when some matched condition holds, else null.
    // secondaryRowIndex keeps the index of every joined row.
    val conditionalIndexColumn =
      createConditionalIndexColumn(
        functions.col(TARGET_ROW_INDEX_COL),
        new Column(whenMatchedRulePredicate))

    val sharedMatchedRowInfo = joinToFindTouchedFiles.select(
      functions.col(TARGET_ROW_FILE_NAME_COL).as("fileName"),
      functions.col(TARGET_ROW_FILE_DV_ID_COL).as("deletionVectorId"),
      functions.col(TARGET_ROW_INDEX_COL).as("secondaryRowIndex"),
      conditionalIndexColumn.as("primaryRowIndex"))

    val secondarySource = secondaryRowIndexSetSource(spark, deltaTxn)
    val matchedRowIndexSetsDS =
      RowIndexSetBuilder.buildRowIndexSets(
        spark,
        sharedMatchedRowInfo,
        targetDeltaLog,
        deltaTxn,
        secondarySource,
        tertiaryRowIndexSetSource(secondarySource),
        detectDuplicateRowIds = shouldJoinWithSource,
        writeTimeMsMetric = metrics.get("writeDeletionVectorsTimeMs"))
    val matchedRowIndexSets: Array[RowIndexSetResult] =
      // All row index set results are brought to the driver here, and any deletion vectors are
      // written during this action.
      matchedRowIndexSetsDS.collect()

    if (!useBatchFileIndex) {
      // The stored matching files exist only after the collect has executed the scan. If none were
      // captured, files are listed again with the same predicates.
      require(fileIndexStoringMatchedFiles.isDefined, "Matching files have not been captured.")
      targetDataSkippedFiles = fileIndexStoringMatchedFiles.get.getLastMatchingFiles.getOrElse {
        deltaTxn.filterFiles(getTargetOnlyPredicates(spark), true)
      }
    }

    // Inspects the plan that actually ran, after the collect.
    correctNumSourceRowsMetric(matchedRowIndexSetsDS.queryExecution.executedPlan, sourceDF,
      targetDataSkippedFiles)

    try {
      // A file with duplicate row ids means some target row appeared more than once in the join.
      val hasMultipleMatches = matchedRowIndexSets.exists(_.fileHasDuplicateRowIds)
      throwErrorOnMultipleMatches(hasMultipleMatches, spark)

      // For delete-only merges every row selected by the primary set counts as deleted.
      if (countAllSelectedRowsAsDeleted) {
        val numTargetRowsDeleted = matchedRowIndexSets.map(_.primaryRowIndexCount).sum
        metrics("numTargetRowsDeleted") += numTargetRowsDeleted
        metrics("numTargetRowsMatchedDeleted") += numTargetRowsDeleted
      }

      // When the data of matched rows can be skipped, empty row index sets are dropped.
      val whenMatchedRowIndexSets =
        // When matched-row data is skipped, files whose set is empty need no rewrite.
        if (shouldSkipDataOnMatchedPredicates(spark)) {
          matchedRowIndexSets.filterNot(_.isEmpty)
        } else {
          matchedRowIndexSets
        }

      val dataPath: Path = targetDeltaLog.dataPath
      val nameToAddFileMap = generateCandidateFileMap(dataPath, targetDataSkippedFiles)
      val touchedFilesWithMatchedRowIndices = RowIndexSetCommandHelper
        .createTouchedFileWithRowIndexSets(whenMatchedRowIndexSets, dataPath, nameToAddFileMap)

      logTrace("findTouchedFiles: matched files:\n\t" +
        s"${touchedFilesWithMatchedRowIndices.map(_.inputFileName).mkString("\n\t")}")

      // Update metrics
      metrics("numTargetFilesBeforeSkipping") += deltaTxn.snapshot.numOfFiles
      metrics("numTargetBytesBeforeSkipping") += deltaTxn.snapshot.sizeInBytes

      val (afterSkippingBytes, afterSkippingPartitions) =
        MergeIntoCommand.totalBytesAndDistinctPartitionValues(targetDataSkippedFiles)
      metrics("numTargetFilesAfterSkipping") += targetDataSkippedFiles.size
      metrics("numTargetBytesAfterSkipping") += afterSkippingBytes
      metrics("numTargetPartitionsAfterSkipping") += afterSkippingPartitions

      // CDF deletes need deduplication only when a target row matched more than once and change
      // data feed is enabled.
      val dedupe = DeduplicateCDFDeletes(hasMultipleMatches && isCdcEnabled(deltaTxn),
        includesInserts)
      (touchedFilesWithMatchedRowIndices, dedupe)
    } catch {
      // Deletion vectors were written during the collect. They are deleted here before the
      // exception is rethrown, so a failure leaves no orphaned files. Only Exception is caught,
      // not other Throwables.
      case ex: Exception =>
        // Delete all the deletion vectors that may have been written.
        val dvPaths = matchedRowIndexSets.map(_.primaryRowIndexSet) ++
            matchedRowIndexSets.flatMap(_.secondaryRowIndexSet)
        BitmapFilter.deleteOnDiskDeletionVectors(
          targetDeltaLog.newDeltaHadoopConf(),
          targetDeltaLog.dataPath,
          dvPaths)
        throw ex
    }
  }

  /**
   * Correct the metric numSourceRows. When the source row counting filter appears more than once
   * in the executed plan, the counted value is divided by the number of such filters. When no
   * source rows were counted and the skipped target files hold no rows, the source is counted
   * directly.
   */
  private def correctNumSourceRowsMetric(
      plan: SparkPlan,
      sourceDF: DataFrame,
      targetDataSkippedFiles: Seq[AddFile]): Unit = {
    def isNumSourceRowsExpression(expr: Expression): Boolean =
      expr.references.exists(_.name == SOURCE_ROW_PRESENT_COL)

    val numSourceRows = metrics("numSourceRows").value
    // Filters that count the source rows.
    val numSourceRowsFilters = collectWithSubqueries(plan) {
      case f: FilterExec if isNumSourceRowsExpression(f.condition) => f
      case p: PhotonFilterExec if isNumSourceRowsExpression(p.condition) => p
    }
    // Each counting filter saw every source row. For example, 300 counted by 3 filters sets the
    // metric to 100.
    if (numSourceRowsFilters.size > 1) {
      metrics("numSourceRows").set(numSourceRows / numSourceRowsFilters.size)
    }
    // When the target side holds no rows, the counting filter may never have evaluated source
    // rows, so the source is counted directly. A file without a record count is treated as empty
    // here.
    if (numSourceRows == 0 &&
      (targetDataSkippedFiles.isEmpty ||
        targetDataSkippedFiles.forall(_.numLogicalRecords.getOrElse(0) == 0))) {
      val numSourceRows = sourceDF.count()
      metrics("numSourceRows").set(numSourceRows)
      metrics("numSourceRowsInSecondScan").set(-1L)
    }
  }


  /**
   * Build a scan over the target files that may contain rows not matched by the source, with
   * the rows matched by the source filtered out.
   */
  protected def buildTargetTableScanForNotMatchedBySource(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      targetColsNeeded: Seq[String],
      touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets])
    : (DataFrame, Seq[AddFile]) = {

    val columnComparator = spark.sessionState.analyzer.resolver
    val columnsToDrop = deltaTxn.snapshot.metadata.schema.map(_.name).filterNot { field =>
      targetColsNeeded.exists(name => columnComparator(name, field))
    }

    // Requires at least one not-matched-by-source clause. With none, reduceOption(...).get throws.
    val fileSkippingPredicate = if (!someClauseConditionAlwaysHolds(notMatchedBySourceClauses)) {
      val notMatchedBySourceConditions =
        notMatchedBySourceClauses.map(_.condition.getOrElse(Literal(true)))
      notMatchedBySourceConditions.reduceOption { (left, right) => Or(left, right) }.get
    } else {
      // Some clause always holds, so no file can be skipped.
      Literal.TrueLiteral
    }

    // File skipping only prunes files. The same predicate is applied to rows again below.
    val files = deltaTxn.filterFiles(splitConjunctivePredicates(fileSkippingPredicate), true)
    val tablePath = deltaTxn.deltaLog.dataPath

    // For touched files, the filter comes from their not-matched-by-source row index set.
    val rowIndexFiltersForMatchedFiles =
      touchedFilesWithMatchedRowIndices.map { touchedFile =>
        val rowIndexFilter = BitmapFilter.ifContained(
          touchedFile.notMatchedBySourceRowIndexSet,
          tablePath)
        touchedFile.inputFileName -> rowIndexFilter
      }.toMap

    // Untouched files with an existing deletion vector are filtered by it. Keys are absolute URI
    // strings, so they must use the same form as inputFileName to avoid filtering a file twice.
    val rowIndexFilterForNotMatchedFiles =
      files
        .map { file =>
          RowIndexSetBuilder.FileToDvDescriptor(
            DeltaFileOperations.absolutePath(tablePath.toString, file.path).toUri.toString,
            Option(file.deletionVector))
        }
        .filter(_.dvDescriptor.nonEmpty)
        .filterNot(f => rowIndexFiltersForMatchedFiles.contains(f.path))
        .map {f =>
          val rowIndexFilter = BitmapFilter.ifContained(f.dvDescriptor.get, tablePath)
          f.path -> rowIndexFilter
        }.toMap

    val targetScanDF = buildTargetPlanWithFiles(
        spark,
        deltaTxn,
        files,
        columnsToDrop,
        true,
        rowIndexFilters = Some(rowIndexFiltersForMatchedFiles ++ rowIndexFilterForNotMatchedFiles),
        fileMetadataColumn = Some("_databricks_internal_edge_file_metadata"))
      .applyRowIndexFilter()
      .filter(new Column(fileSkippingPredicate))

    (targetScanDF, files)
  }

  private def createConditionalIndexColumn(
      indexColumn: Column, conditionColumn: Column): Column = {
    // Casting the null keeps both branches of If as LongType.
    val expr = If(conditionColumn.expr, indexColumn.expr, functions.lit(null).cast(LongType).expr)
    new Column(expr)
  }

  protected lazy val isDeleteOnlyMerge: Boolean = {
    // forall is true on an empty list, so a merge with no clauses of any kind also counts as
    // delete-only.
    matchedClauses.forall(_.isInstanceOf[DeltaMergeIntoMatchedDeleteClause]) &&
      notMatchedClauses.isEmpty &&
      notMatchedBySourceClauses.forall(_.isInstanceOf[DeltaMergeIntoNotMatchedBySourceDeleteClause])
  }

  protected[merge] def skipWriteModifiedJob(deltaTxn: OptimisticTransaction): Boolean =
    // With change data feed enabled, the write-modified job still runs even for delete-only
    // merges.
    isDeleteOnlyMerge && !isCdcEnabled(deltaTxn)

  /**
   * Encapsulates the result of executing the three jobs for low shuffle merge.
   * As part of the result, we have the actions for the files to be deleted and
   * the files that need to be added.
   */
  case class WriteJobResults(
    actionsForDeletedFiles: DMLFileActions,
    actionsForNewFilesWithUnmodifiedData: Option[DMLFileActions],
    actionsForNewFilesWithModifiedData: Option[DMLFileActions],
    // rowIndexSetsCreated is here so that the caller is able to clean them up.
    rowIndexSetsCreated: Seq[DeletionVectorDescriptor]) {

    /**
     * All three groups of actions share the same timestamp.
     */
    def actionsToCommit(timestamp: Long = System.currentTimeMillis()): Seq[FileAction] = {
      actionsForDeletedFiles.actionsToCommit(timestamp) ++
        actionsForNewFilesWithUnmodifiedData
          .map(_.actionsToCommit(timestamp))
          .getOrElse(Nil) ++
        actionsForNewFilesWithModifiedData
          .map(_.actionsToCommit(timestamp))
          .getOrElse(Nil)
    }
  }
}

object LowShuffleMergeExecutor {
  // Columns that carry the row index, file name and deletion vector id of the target rows.
  final val TARGET_ROW_INDEX_COL = "_target_row_index_"
  final val TARGET_ROW_FILE_NAME_COL = "_target_row_file_name_"
  final val TARGET_ROW_FILE_DV_ID_COL = "_target_row_file_dv_id_"
  final val SOURCE_ROW_INDEX_COL = "_source_row_index"

  /**
   * Represents the mode for issuing a job.
   */
  sealed trait MergeJob
  object MergeJob {
    case object FindTouchedFiles extends MergeJob
    case object WriteChanges extends MergeJob
  }

  /**
   * Indicates the reasons we might not be able to run low shuffle merge.
   */
  object LsmDisabledReason extends Enumeration {
    type LsmDisabledReason = Value
    val INSERT_ONLY = Value("insertOnly")
    val LSM_DISABLED = Value("lsmDisabled")
    val VECTORIZED_READER_DISABLED = Value("vectorizedReaderDisabled")
    val DATABRICKS_VECTORIZED_READER_DISABLED = Value("databricksVectorizedReaderDisabled")
    val UNSUPPORTED_SCHEMA = Value("unsupportedSchema")
    val UNKNOWN = Value("unknown")
  }

  /**
   * Returns whether there exists a merge clause whose condition is trivially `true`.
   */
  protected def someClauseConditionAlwaysHolds(clauses: Seq[DeltaMergeIntoClause]): Boolean = {
    // Only a literal true or an absent condition counts. An expression that merely evaluates to
    // true, such as 1 = 1, does not.
    clauses.map(_.condition.getOrElse(Literal(true)))
      .exists {
        case Literal(true, BooleanType) => true
        case _ => false
      }
  }

}

/*
 * Finds the table files that hold rows matching a DML condition and turns them into file actions
 * for one transaction. Each touched file is paired with per-file row index sets. Each touched file
 * then either gets a deletion vector or has its unmatched rows rewritten, with change data added
 * when the change data feed is on. The class gets its metric holders, operation names, query tags
 * and the deletion-vector choice from a DMLContext. Data flows from findTouchedFiles into
 * processUnmodifiedData and then into cleanUpRowIndexSets, which gathers bitmap statistics and
 * deletes temporary sets. The companion object pairs scan results with AddFiles, picks split sizes
 * for rewrites, defines the metric names and holds the mutable metric classes, which copy their
 * fields into SQLMetric maps by reflection.
 */
package com.nortevik.sql.transaction.tahoe.commands.rowindexsets

import java.util.concurrent.TimeUnit

import scala.collection.mutable
import scala.util.control.NonFatal

import com.nortevik.spark.util.TagDefinitions
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.execution.AddOrderedFileScan
import com.nortevik.sql.execution.metric.IncrementMetric
import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader
import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaTableUtils, OptimisticTransaction, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, FileAction}
import com.nortevik.sql.transaction.tahoe.commands.{DeletionVectorUtils, DeltaEdgeCommand, DMLUtils, InsertionOrderUtils, MergeIntoCommand}
import com.nortevik.sql.transaction.tahoe.commands.DMLUtils.{DeletionVectorAction, DMLFileActions}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex, TransactionalWriteOptions}
import com.nortevik.sql.transaction.tahoe.implicits._
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.StatsCollectionUtils
import com.nortevik.sql.transaction.tahoe.util.{BitmapFilter, BitmapFilterStats, DVsDisabledReason}
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter.RowIdFilterDataFrameExt
import com.nortevik.sql.util.QueryTag

import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{Column, DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.expressions.{Expression, If, Literal}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.TargetFileSizeOption
import org.apache.spark.sql.execution.datasources.FileFormat
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge.FileFormatObjectEdgeOps
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormatEdge => ParquetFileFormat}
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.metric.SQLMetricsEdge.{createMetric, createTimingMetric}
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.{DatasetEdge => Dataset}

/**
 * Shared helper for DML commands that work with row index sets.
 */
class RowIndexSetCommandHelper(spark: SparkSession,
                               deltaTxn: OptimisticTransaction,
                               dmlContext: RowIndexSetCommandHelper.DMLContext)
  extends DeltaEdgeCommand with SQLConfHelper {

  import RowIndexSetCommandHelper._

  /**
   * Defers to the context on every call, so the choice between deletion vectors and rewriting is
   * made by the command, not here.
   */
  private def shouldWriteDeletionVectors: Boolean = dmlContext.shouldWriteDeletionVectors

  /**
   * Lazy, so the snapshot is only checked when first needed. When true, the scan exposes each
   * file's existing deletion vector id and cleanUpRowIndexSets only gathers statistics instead of
   * deleting files. The separate data and change-data path in writeUnmodifiedData also requires
   * it.
   */
  lazy private val mustReadPersistentDVs: Boolean =
    DeletionVectorUtils.deletionVectorsReadable(deltaTxn.snapshot)

  private val deltaLog = deltaTxn.deltaLog
  private val snapshot = deltaTxn.snapshot
  /**
   * Read once from the transaction metadata. When true, rewrites also emit change rows, and every
   * touched file is rewritten unless all of them are fully replaced.
   */
  private val writeCdc = DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(deltaTxn.metadata)

  /**
   * Tags each target row with its file path, its existing deletion vector id and its row index,
   * keeps only rows meeting the condition, and builds one row index set result per file. The
   * results are collected to the driver, so their size grows with the number of touched files, not
   * with the number of rows.
   */
  private def buildRowIndexSetsForFilesMatchingCondition(
                                                          targetDf: DataFrame,
                                                          condition: Expression,
                                                          secondaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type)
  : Seq[RowIndexSetResult] = {

    // A null literal when existing deletion vectors are not readable, so the builder sees no prior
    // deletion vector for any file.
    val deletionVectorIdColumn =
      if (mustReadPersistentDVs) {
        col(TARGET_FILE_METADATA_DV_ID_COL)
      } else {
        lit(null)
      }

    val df = targetDf
      .withColumn("fileName", col(TARGET_FILE_METADATA_PATH_COL))
      .withColumn("deletionVectorId", deletionVectorIdColumn)
      .filter(new Column(condition))
      .withColumn("primaryRowIndex", col(TARGET_FILE_METADATA_ROW_INDEX_COL))

    // Duplicate row ids are not checked here. Time spent writing the sets goes to the context's
    // optional timing metric.
    RowIndexSetBuilder.buildRowIndexSets(spark, df,
      deltaTxn.deltaLog,
      deltaTxn,
      secondaryRowIndexSetSource,
      detectDuplicateRowIds = false,
      writeTimeMsMetric = dmlContext.dmlMetrics.writeDeletionVectorsTimeMsMetric
    )
      .collect()
  }

  /**
   * Resolves each result to its candidate AddFile, drops files the operation leaves unchanged, and
   * records the matched row count and the skipped-file count in the context metrics.
   */
  private def findFilesWithMatchingRows(
                                         nameToAddFileMap: Map[String, AddFile],
                                         matchedRowIndexSets: Seq[RowIndexSetResult]): Seq[TouchedFileWithRowIndexSets] = {
    val dataPath = deltaTxn.deltaLog.dataPath
    // Get the AddFiles using the touched file names and group them together with the information
    // of matched and not matched row indexes.
    val touchedFilesWithMatchedRowIndices =
      createTouchedFileWithRowIndexSets(matchedRowIndexSets,
        dataPath,
        nameToAddFileMap)

    // Trace-level only; the file list is built only when trace logging is on, because the string
    // is interpolated inside logTrace's by-name argument.
    logTrace(s"findTouchedFiles: matched files:\n\t${
      touchedFilesWithMatchedRowIndices
        .map(_.inputFileName).mkString("\n\t")
    }")

    // Unchanged files are counted and discarded, so they produce no remove action.
    val (unchangedFiles, changedFiles) =
      touchedFilesWithMatchedRowIndices.partition(_.isUnchanged)

    // Unchanged files are dropped so that they are not marked as removed in the transaction log.
    dmlContext.dmlMetrics.numUnchangedFilesSkippedDuringWrite += unchangedFiles.size

    // Counts matched rows over all results, including files later dropped as unchanged. For
    // example, results with counts 3 and 5 give 8.
    val matchedRows = matchedRowIndexSets.map(_.primaryRowIndexCount).sum
    dmlContext.dmlMetrics.setNumMatchedRows(matchedRows)
    changedFiles
  }

  /**
   * Find the AddFiles matching the given condition on the given DataFrame. The bitmap for each
   * file, marking the row positions of the rows that match the condition, is also returned.
   *
   * @param targetDf                The DataFrame to find when matching the given condition.
   * @param fileIndex               The file index containing the candidate [[AddFile]]s.
   * @param condition               Conditions to check when deciding whether a row matches or not.
   * @param secondaryRowIndexSetSource
   *      Source used to build the secondary row index set.
   */
  def findTouchedFiles(
                        targetDf: DataFrame, fileIndex: TahoeFileIndex, condition: Expression,
                        secondaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type =
                        RowIndexSetBuilder.RowIndexSetSource.NONE)
  : Seq[TouchedFileWithRowIndexSets] =
    // Runs under a recorded operation named from the context's opType, with the context's job
    // description and query tag attached to the Spark jobs it starts.
    recordAndTagOperation(deltaLog, s"${dmlContext.opType}.findTouchedFiles",
      sparkJobDescription = dmlContext.FINDING_TOUCHED_FILES_MSG,
      queryTag = dmlContext.findingFilesQPLTag) {

      // The scan and row index set build runs first; it is the expensive step and yields only the
      // files that actually matched.
      val matchedRowIndexSets = {
        buildRowIndexSetsForFilesMatchingCondition(targetDf,
          condition,
          secondaryRowIndexSetSource)
      }
      // Candidate files come from the file index, and the lookup is built against the table's data
      // path. This lets the file names reported by the scan be resolved to their AddFiles.
      val candidateFiles = extractCandidateFilesFromFileIndex(fileIndex)
      val nameToAddFileMap = generateCandidateFileMap(deltaTxn.deltaLog.dataPath, candidateFiles)

      findFilesWithMatchingRows(nameToAddFileMap, matchedRowIndexSets)
    }

  /**
   * Returns the file actions for the touched files: fully replaced files are removed, the others
   * either get deletion vectors or have their unmodified rows rewritten.
   * @param touchedFiles the touched files.
   * @param targetPlan the target plan for the writing.
   * @return DMLFileActions for the touched files.
   */
  def processUnmodifiedData(
                             touchedFiles: Seq[TouchedFileWithRowIndexSets],
                             targetPlan: LogicalPlan): DMLFileActions = {
    // A fully replaced file has no row left to keep, so it is only removed and never scanned for
    // unmodified rows.
    val (fullyRemovedFiles, notFullyRemovedFiles) = touchedFiles.partition(_.isFullyReplaced())
    val fullyRemoveFileActions =
      DMLFileActions(removeFiles = fullyRemovedFiles.map(_.fileLogEntry))
    // The empty-file count and the skipped-file count both rise by the number of fully replaced
    // files. For example, 10 touched files of which 3 are fully replaced add 3 to each.
    dmlContext.dmlMetrics.numEmptyFilesSkippedDuringWriteUnmodified += fullyRemovedFiles.size
    dmlContext.dmlMetrics.numFilesSkippedDuringWriteUnmodified +=
      (touchedFiles.size - notFullyRemovedFiles.size)

    // With deletion vectors no row is copied, so the copied-row count is fixed at 0 and only
    // deletion vector actions plus removes are produced.
    if (shouldWriteDeletionVectors) {
      dmlContext.dmlMetrics.numCopiedRows = Some(0L)
      val dvFileActions = getDVActionsWithStats(notFullyRemovedFiles)
      dvFileActions ++ fullyRemoveFileActions
    } else {
      // With CDF enabled all touched files are rewritten.
      val filesToRewrite =
        // With change data on and at least one partly kept file, the fully replaced files are
        // scanned too, so their matched rows can appear as change data. If every file is fully
        // replaced, the list is empty and nothing is rewritten.
        if (writeCdc && notFullyRemovedFiles.nonEmpty) {
          touchedFiles
        } else {
          notFullyRemovedFiles
        }
      // The rewrite runs as its own recorded operation, with a job description built from the
      // number of files to rewrite.
      recordAndTagOperation(deltaLog, s"${dmlContext.opType}.rewriteFiles",
        sparkJobDescription = dmlContext.rewritingFilesMsg(filesToRewrite.size),
        queryTag = dmlContext.rewritingQPLTag) {
        val fileActions = writeUnmodifiedData(targetPlan, filesToRewrite)
        val (addFiles, cdcFiles) = DMLUtils.partitionCDCFiles(fileActions)
        // Only the partly kept files are removed here. Fully replaced files are removed by
        // fullyRemoveFileActions, so a file scanned for change data is still removed once.
        val rewriteFileActions = DMLFileActions(addFiles,
          notFullyRemovedFiles.map(_.fileLogEntry),
          cdcFiles = cdcFiles)
        rewriteFileActions ++ fullyRemoveFileActions
      }
    }
  }

  /**
   * Rewrites the rows of the given files that are not in their primary row index set, and
   * with CDF enabled also writes the change data for the matched rows.
   */
  private def writeUnmodifiedData(
                                   targetPlan: LogicalPlan,
                                   filesToRewrite: Seq[TouchedFileWithRowIndexSets]): Seq[FileAction] = {
    // The size option below applies only to unpartitioned tables with the no-compaction setting
    // on; otherwise file sizes are left to the writer.
    val isPartitioned = deltaTxn.metadata.partitionColumns.nonEmpty
    val targetSizeOption = {
      if (spark.conf.get(DeltaSQLConf.DELETE_NO_COMPACTION) && !isPartitioned) {
        TargetFileSizeOption.DoNotCombine
      } else {
        TargetFileSizeOption.Ignore
      }
    }

    // The primary row index set filters out the matched rows of each file.
    val primaryIndexFilters = filesToRewrite
      .map(f => f.inputFileName -> BitmapFilter.ifContained(f.primaryRowIndexSet,
        deltaLog.dataPath))
      .toMap

    // These AddFiles are both the scan input and the source of tags copied onto the rewritten
    // files.
    val addFiles = filesToRewrite.map(f => f.fileLogEntry)

    // Scans the files to rewrite with the given row index filters applied.
    def createTargetDfWithIndexFilters(
        indexFilters: Map[String, BitmapFilter.IfContained.Provider]): DataFrame = {
      // Builds a file index over just the files to rewrite, with a row index filter per input file
      // name and the chosen size option. The scan therefore never reads untouched files.
      val fileIndex = new TahoeBatchFileIndex(
        spark,
        dmlContext.actionType,
        addFiles,
        deltaLog,
        deltaLog.dataPath,
        snapshot,
        Some(indexFilters),
        targetSizeOption)

      // Swaps the scan in the target plan for the index above, so the rest of the plan, such as
      // projections, stays the same.
      val newTarget = DeltaTableUtils.replaceFileIndex(
        spark, targetPlan, fileIndex, Nil, None, dynamicPartitionOnly = true)

      Dataset.ofRows(spark, newTarget)
    }

    // Three shapes follow: separate data and change-data scans, one scan that labels rows by the
    // skip column, or plain copying without change data.
    val outputDf = if (writeCdc) {
      // Data and change data are generated by two separate scans when a file has both a
      // primary and a secondary row index set.
      val shouldGenerateDataAndCdcSeparately = filesToRewrite.exists { f =>
        // One file with a primary set and a secondary set is enough to take the two-scan path for
        // all files.
        f.primaryRowIndexSet != null && f.secondaryRowIndexSet.isDefined
      }
      // Evaluates to the not-change-data type and increments the copied-row metric as each row
      // passes, so the count is produced as a side effect of the write.
      val incrNoopCountExpr = IncrementMetric(CDCReader.CDC_TYPE_NOT_CDC,
        dmlContext.dmlMetrics.numCopiedRowsSQLMetric)
      // The reader adds this column to mark rows found in a file's index filter; it is dropped
      // before the write.
      val skipColumn = col(DatabricksVectorizedParquetRecordReader.SkipRowGenerator.SKIP_COLUMN_NAME)
      if (shouldGenerateDataAndCdcSeparately) {
        // The two-scan path is only valid when existing deletion vectors are readable and new ones
        // are not being written. Otherwise the require fails with this message.
        require(mustReadPersistentDVs && !shouldWriteDeletionVectors,
          "Not expecting this code path when persistent DVs are ON and readable.")

        // The second scan filters on each file's matched-for-write set instead of its primary set.
        val secondaryIndexFilters = filesToRewrite
          .map(f => f.inputFileName -> BitmapFilter.ifContained(f.matchedRowIndexSetForWriteModified,
            deltaLog.dataPath))
          .toMap
        // Drops the rows in each file's primary set and labels the rest as copied data, counting
        // each one.
        val dataRows = createTargetDfWithIndexFilters(primaryIndexFilters)
          .applyRowIndexFilter()
          .withColumn(CDCReader.CDC_TYPE_COLUMN_NAME, new Column(incrNoopCountExpr))
        // Keeps only the rows the reader marks as in the secondary filter and labels them with the
        // command's change type.
        val cdcRows = createTargetDfWithIndexFilters(secondaryIndexFilters)
          .filter(skipColumn)
          .withColumn(CDCReader.CDC_TYPE_COLUMN_NAME, lit(dmlContext.cdcType))
          .drop(skipColumn)
        // Both scans read the same files through the same plan, so their rows are combined with a
        // positional union.
        dataRows.union(cdcRows)
      } else {
        // The skip column marks the matched rows, which become change data.
        createTargetDfWithIndexFilters(primaryIndexFilters)
          .withColumn(CDCReader.CDC_TYPE_COLUMN_NAME, new Column(If(skipColumn.expr,
            lit(dmlContext.cdcType).expr, incrNoopCountExpr)))
          .drop(skipColumn)
      }
    } else {
      // Create the data that won't be changed and need to be copied over.
      val incrNoopCountExpr = IncrementMetric(Literal(true), dmlContext.dmlMetrics.numCopiedRowsSQLMetric)
      // The increment expression always yields true, so this filter keeps every unmatched row
      // while counting it as copied.
      createTargetDfWithIndexFilters(primaryIndexFilters)
        .applyRowIndexFilter()
        .filter(new Column(incrNoopCountExpr))
    }

    val unmodifiedDataOutputDF = outputDf

    // Tag propagation, ordered scanning and the optimized-write override below all apply only to
    // unpartitioned tables.
    val propagateInsertionOrderTags = spark.conf.get(
      DeltaSQLConf.DELETE_PROPAGATE_INSERTION_ORDER_TAGS) && !isPartitioned
    // Tag the plan for an ordered scan when the feature config is on.
    if (spark.conf.get(
      DeltaSQLConf.DELETE_SCAN_FILES_IN_INSERTION_ORDER) && !isPartitioned) {
      // Tags the analyzed plan so the files are scanned in insertion order; this must happen
      // before writeFiles runs the plan.
      AddOrderedFileScan.tagPlanForOrderedScan(unmodifiedDataOutputDF.queryExecution.analyzed)
    }
    val disableOptimizedWriteUnpartitioned =
      spark.conf.get(dmlContext.disableOwUnpartitionedConfig)
    // Some(false) forces optimized writes off; None leaves the transaction's own choice.
    val shouldForceOptWrite: Option[Boolean] =
      if (disableOptimizedWriteUnpartitioned && !isPartitioned) {
        Some(false)
      } else {
        None
      }
    // Writes the unmodified and change rows in one job and returns the new data and change-data
    // file actions.
    val actions = deltaTxn.writeFiles(unmodifiedDataOutputDF,
      TransactionalWriteOptions(shouldForceOptWrite),
      false,
      propagateInsertionOrderTags)

    // Splits the written actions into data files and change-data files, so tags are copied only
    // onto data files.
    val (rewrittenFiles, rewrittenCdcFiles) = DMLUtils.partitionCDCFiles(actions)
    val rewrittenFilesWithTags = if (propagateInsertionOrderTags) {
      InsertionOrderUtils
        .copyUnmodifiedFileTags(unmodifiedDataOutputDF, addFiles, rewrittenFiles, deltaLog)
    } else {
      rewrittenFiles
    }
    // Read after writeFiles, because the metric only advances while the write job runs the plan.
    dmlContext.dmlMetrics.numCopiedRows = Some(dmlContext.dmlMetrics.numCopiedRowsSQLMetric.value)
    rewrittenFilesWithTags ++ rewrittenCdcFiles
  }

  /**
   * Builds the deletion vector actions for the touched files, computing missing file statistics
   * first when enabled. Files whose new deletion vector covers all their physical rows are
   * removed instead.
   */
  def getDVActionsWithStats(touchedFiles: Seq[TouchedFileWithRowIndexSets]): DMLFileActions = {
    // Joins the touched files to the snapshot's statistics, computes missing statistics when
    // allowed, and then builds a deletion vector action or a removal per file.
    val statsColName = snapshot.getBaseStatsColumnName

    // The touched entries lose their own stats column and get the snapshot's stats by an inner
    // join on path, so a touched path not found in the snapshot drops out.
    val deduplicatedFilesWithStats = {
      snapshot.withStatsDeduplicated {
        withStats =>
          val versionCol =
            // The version column is selected only when v2 data skipping is on and is dropped after
            // the deduplicated read.
            if (snapshot.v2DataSkippingEnabled) Some(col("version")) else None
          val selectionCols = List(col("path"), col(statsColName)) ++ versionCol
          val allFiles = withStats.select(selectionCols: _*)

          touchedFiles.map(_.fileLogEntry).toDF(spark)
            .drop("stats")
            .join(allFiles, "path")
      }
        .drop("version")
    }

    // Widens the stats bounds, then collects the files to the driver as AddFiles.
    val allFiles =
      snapshot.updateStatsToWideBounds(
        deduplicatedFilesWithStats, statsColName)
        .as[AddFile]
        .collect().toSeq

    // Files without a physical record count cannot be compared with their new deletion vector, so
    // they are the only candidates for stats computation.
    val (filesWithNoStats, filesWithExistingStats) =
      allFiles.partition(_.numPhysicalRecords.isEmpty)

    // Both stats settings must be on; otherwise files without stats go on as they are.
    val statsCollectionEnabled = spark.conf.get(DeltaSQLConf.DELTA_COLLECT_STATS) &&
      spark.conf.get(DeltaSQLConf.DELETION_VECTORS_COLLECT_STATS)
    // Computes stats only for the files lacking them. Files still without a count afterwards fall
    // into the non-empty group below.
    val filesWithFetchedStats =
      if (statsCollectionEnabled && filesWithNoStats.nonEmpty) {
        StatsCollectionUtils.computeStats(
          spark,
          spark.sessionState.newHadoopConf(),
          deltaLog.dataPath,
          filesWithNoStats.toDS(spark),
          snapshot.metadata.columnMappingMode,
          snapshot.dataSchema,
          snapshot.statsSchema,
          returnScanFileTags = true).collect().toSeq
      } else {
        filesWithNoStats
      }

    // Maps each path to its primary row index set, which becomes the file's new deletion vector.
    // If a path appears twice, toMap keeps the last entry.
    val pathToNewDv: Map[String, DeletionVectorDescriptor] =
      touchedFiles.map { fileSummary =>
        (fileSummary.fileLogEntry.path, fileSummary.primaryRowIndexSet)
      }.toMap

    // Only files whose stats were just fetched or left missing are checked here. Files with
    // existing stats always get a deletion vector action.
    val (emptyFilesWithFetchedStats, nonEmptyFilesWithFetchedStats) =
      filesWithFetchedStats.partition {
        file =>
          // A file with 100 physical records and a new deletion vector of cardinality 100 has no
          // live row left, so it goes to the removal group. A missing count never matches.
          file.numPhysicalRecords.contains(pathToNewDv(file.path).cardinality)
      }

    val dvActions = (filesWithExistingStats ++ nonEmptyFilesWithFetchedStats).map { file =>
      val dvDescriptor = pathToNewDv(file.path)
      // Applies the new deletion vector without recomputing stats; the second result is discarded.
      val (addFile, _) = file.removeRows(
        spark,
        dvDescriptor,
        updateStats = false)
      // Keeps the new file and the old file together, so the deletion vector metrics can compare
      // their deleted counts.
      DeletionVectorAction(addFile, file)
    }

    // Files with all rows deleted are removed rather than given a deletion vector.
    DMLFileActions(removeFiles = emptyFilesWithFetchedStats, dvActions = dvActions)
  }

  /** Collects the row index set statistics and deletes temporary row index sets. */
  def cleanUpRowIndexSets(touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets]):
  Unit = {
    // Collects every row index set of every touched file, covering primary, secondary and tertiary
    // sets.
    val deletionVectors = touchedFilesWithMatchedRowIndices.flatMap { touchedFile =>
      touchedFile.allRowIndexSets
    }
    val startTime = System.nanoTime()
    // When the sets are persistent deletion vectors they must stay on disk, so only statistics are
    // gathered.
    val bitmapFilterStats = if (mustReadPersistentDVs) {
      BitmapFilter.collectDeletionVectorsStats(deletionVectors)
    } else {
      try {
        // Deletes the temporary on-disk sets and gathers statistics in one call, recorded as its
        // own operation.
        recordDeltaOperation(deltaLog, s"${dmlContext.opType}.deleteTemporaryDeletionVectors") {
          BitmapFilter.deleteOnDiskDeletionVectorsAndCollectStats(deltaLog.newDeltaHadoopConf(),
            deltaLog.dataPath,
            deletionVectors)
        }
      } catch {
        // A non-fatal failure to delete does not fail the command. The statistics are still
        // gathered, and the error message is attached as a tag to a separate recorded operation.
        case NonFatal(e) =>
          recordDeltaOperation(deltaLog,
            s"${dmlContext.opType}.collectingStatsForTemporaryDVsAfterFailedDelete",
            tags = Map(TagDefinitions.TAG_ERROR -> e.getMessage)) {
            BitmapFilter.collectDeletionVectorsStats(deletionVectors)
          }
      }
    }
    // Elapsed time covers deletion and statistics gathering, and any fallback after a failed
    // delete, converted from nanoseconds to milliseconds.
    dmlContext.dmlMetrics.cleanupTempDeletionVectorsTimeMs += TimeUnit.NANOSECONDS.toMillis(
      System.nanoTime() - startTime)
    dmlContext.dmlMetrics.deletionVectorStats = bitmapFilterStats
  }

}

/**
 * Holds stateless helpers shared by the DML commands, plus the metric classes they fill.
 */
object RowIndexSetCommandHelper extends DeltaEdgeCommand {

  /**
   * Pairs each row index set result with the [[AddFile]] of its file.
   *
   * @param rowIndexSetResults the row index set results
   * @param dataPath the table data path, used to resolve the file names
   * @param nameToAddFileMap the candidate files by name
   * @param checkExistingRowIndexCount whether to record an event when the existing row index
   *                                   count doesn't match the file's deletion vector
   */
  def createTouchedFileWithRowIndexSets(
                                         rowIndexSetResults: Seq[RowIndexSetResult],
                                         dataPath: Path,
                                         nameToAddFileMap: Map[String, AddFile],
                                         checkExistingRowIndexCount: Boolean = true): Seq[TouchedFileWithRowIndexSets] = {
    // Produces exactly one touched-file entry per result, in the same order.
    rowIndexSetResults.map {
      rowIndexSetResult =>
        val fileName = rowIndexSetResult.fileName
        val addFile = getTouchedFile(dataPath, fileName, nameToAddFileMap)

        if (checkExistingRowIndexCount) {
          // Record a mismatch between the existing row index count and the file's deletion vector.
          val dvCardinality = Option(addFile.deletionVector).map(_.cardinality)
          if (dvCardinality != rowIndexSetResult.existingRowIndexCount) {
            val eventData = Map(
              "fileName" -> fileName,
              "addFile" -> addFile,
              "dvCardinality" -> dvCardinality,
              "primaryPreMergeCardinality" -> rowIndexSetResult.existingRowIndexCount)
            recordDeltaEvent(null,
              "delta.assertions.deletionVectorUpdateCardinalityMismatch",
              data = eventData,
              path = Some(dataPath))
          }
        }

        // Copies the primary set, its count, the secondary and tertiary sets and the
        // full-replacement flag from the result unchanged.
        TouchedFileWithRowIndexSets(fileName,
          addFile,
          rowIndexSetResult.primaryRowIndexSet,
          rowIndexSetResult.primaryRowIndexCount,
          rowIndexSetResult.secondaryRowIndexSet,
          rowIndexSetResult.tertiaryRowIndexSet,
          rowIndexSetResult.fileIsFullReplacementCandidate)
    }
  }

  /**
   * Determines the target file size option for writing unmodified data:
   * 1. Many files (>= parallelismThresholdForSplitting):
   *    split to the tuned target file size to use the available parallelism.
   * 2. Enough estimated row groups (>= parallelismThresholdForOverread):
   *    use the highest SplitTo value to avoid overreading. Overreading means data being read
   *    but discarded immediately.
   * 3. Otherwise:
   *    split to a halfway optimize size if that gives enough splits, else to a halfway auto
   *    compaction size.
   */
  def getTargetFileSizeOptionForWriteUnmodifiedData(spark: SparkSession,
                                                    deltaTxn: OptimisticTransaction,
                                                    changedFiles: Seq[TouchedFileWithRowIndexSets]
                                                   )
  : TargetFileSizeOption.SplitTo = {
    // With parallelism 200 the overread threshold is 200 / 2 = 100 row groups. With a row-group
    // size of 128 MB and an overread factor of 4, no chosen split size goes below 32 MB. The
    // row-group size is the session's maximum partition bytes.
    val tuningResult = deltaTxn.getSnapshotTuningResult(spark, collectStats = true)
    val parallelism = spark.sharedState.adaptiveParallelism.defaultParallelism
    val cutoffFactor = spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_UNMODIFIED_SPLIT_UNDER_TARGET_SIZE_CUTOFF_FACTOR)
    val tunedTargetFileSize = tuningResult.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE)
    val rowGroupSize = spark.sessionState.conf.filesMaxPartitionBytes
    val maxOverread = spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_UNMODIFIED_SPLIT_UNDER_TARGET_MAX_OVERREAD_FACTOR)
    val minFileSizeWithMaxOverread = rowGroupSize / maxOverread
    val parallelismThresholdForSplitting = parallelism * cutoffFactor
    val parallelismThresholdForOverread = parallelism / 2

    // Lazy so the row groups are only estimated when the file count misses the first threshold.
    // Each file rounds up, so a 300 MB file with 128 MB row groups counts as 3.
    lazy val estimatedNumberOfRowGroups = changedFiles.map {
      file => scala.math.ceil(file.fileLogEntry.size.toDouble / rowGroupSize)
    }.sum

    // Enough changed files already give the parallelism, so each file is split at the tuned
    // optimize size without keeping order.
    if (changedFiles.size >= parallelismThresholdForSplitting) {
      TargetFileSizeOption.SplitTo(tunedTargetFileSize, keepSequential = false)
    } else if (estimatedNumberOfRowGroups >= parallelismThresholdForOverread) {
      // Using the max splitTo value possible to avoid overread.
      TargetFileSizeOption.SplitTo(1L, keepSequential = false)
    } else {
      // With an optimize minimum of 256 MB and a tuned target of 1024 MB the halfway size is 640
      // MB. It is then raised to the overread floor if that is larger.
      lazy val halfwayOptimizeTargetSize: Long = {
        val optimizeMinFileSize = tuningResult.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE)
        // The max with minFileSizeWithMaxOverread keeps the size within the max overread factor
        // when the row group size is large.
        val halfwayOptimizeFileSize =
          (optimizeMinFileSize + tunedTargetFileSize) / 2
        scala.math.max(halfwayOptimizeFileSize, minFileSizeWithMaxOverread)
      }

      // Whole splits per file by integer division, so a file smaller than the halfway size adds 0.
      lazy val estimatedNumberOfSplitsUsingHalfwayOptimizeSize =
        changedFiles.map { file =>
          file.fileLogEntry.size / halfwayOptimizeTargetSize
        }.sum

      // Repartition either to a halfway optimize size or to an auto compaction size, depending
      // on the estimated number of splits, to increase the number of partitions without
      // producing too many small files.
      if (tunedTargetFileSize < rowGroupSize &&
        estimatedNumberOfSplitsUsingHalfwayOptimizeSize >= parallelism) {
        // Taken only when the tuned target is below the row-group size and the halfway size still
        // gives at least one split per unit of parallelism; order is kept.
        TargetFileSizeOption.SplitTo(halfwayOptimizeTargetSize, keepSequential = true)
      } else {
        val autoCompactionMinFileSize =
          // Both auto-compaction sizes must be present in the tuning result, since Option.get
          // throws on an empty value.
          tuningResult.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE).get
        val autoCompactionMaxFileSize =
          tuningResult.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE).get
        val halfwayAutoCompactTargetSize =
          (autoCompactionMinFileSize + autoCompactionMaxFileSize) / 2
        // With auto-compaction bounds of 16 MB and 112 MB the halfway size is 64 MB. It is then
        // raised to the overread floor if that is larger.
        val splitToSize = scala.math.max(halfwayAutoCompactTargetSize, minFileSizeWithMaxOverread)
        TargetFileSizeOption.SplitTo(splitToSize, keepSequential = true)
      }
    }
  }

  /**
   * With addTargetPrefix the word Target follows num or estNum, so numRowsRemoved becomes
   * numTargetRowsRemoved. The timing metric has no prefix in either case.
   */
  def createPersistentDeletionVectorsMetrics(sc: SparkContext,
                                             addTargetPrefix: Boolean = false):
  Map[String, SQLMetric] = {
    val prefix = if (addTargetPrefix) {
      "Target"
    } else {
      ""
    }
    Map( // Deletion vector metrics.
      "writeDeletionVectorsTimeMs" -> createTimingMetric(sc,
        "time taken to write deletion vectors", 0L),
      s"num${prefix}RowsRemoved" -> createMetric(sc, "number of rows physically removed"),
      s"num${prefix}DeletionVectorRowsAddedInNewDVs" -> createMetric(sc,
        "number of deletion vector rows added to files without existing deletion vectors"),
      s"num${prefix}DeletionVectorRowsAddedToExistingDVs" -> createMetric(sc,
        "number of deletion vector rows added to files with existing deletion vectors"),
      s"num${prefix}DeletionVectorRowsCopied" -> createMetric(sc,
        "number of deletion vector rows copied"),
      s"num${prefix}DeletionVectorRowsRemoved" -> createMetric(sc,
        "number of deletion vector rows removed"),
      s"num${prefix}DeletionVectorsAdded" -> createMetric(sc, "number of deletion vectors added"),
      s"num${prefix}DeletionVectorsUpdated" -> createMetric(sc,
        "number of deletion vectors updated"),
      s"num${prefix}DeletionVectorsRemoved" -> createMetric(sc,
        "number of deletion vectors removed"),
      s"num${prefix}DeletionVectorsBytesAdded" -> createMetric(sc,
        "number of deletion vectors bytes added"),
      s"num${prefix}DeletionVectorsBytesRemoved" -> createMetric(sc,
        "number of deletion vectors bytes removed"),
      s"num${prefix}DeletionVectorFilesWritten" -> createMetric(sc,
        "number of written files containing deletion vectors"),
      s"num${prefix}PartitionsDeletionVectorsAdded" -> createMetric(sc,
        "number of partitions containing files with added deletion vectors"),
      s"num${prefix}PartitionsDeletionVectorsUpdated" -> createMetric(sc,
        "number of partitions containing files with updated deletion vectors"),
      s"num${prefix}PartitionsDeletionVectorsRemoved" -> createMetric(sc,
        "number of partitions containing files with removed deletion vectors"),
      s"num${prefix}BytesOfFilesWithDeletionVectorsAdded"
        -> createMetric(sc, "size of files with added deletion vectors"),
      s"num${prefix}BytesOfFilesWithDeletionVectorsUpdated"
        -> createMetric(sc, "size of files with updated deletion vectors"),
      s"num${prefix}BytesOfFilesWithDeletionVectorsRemoved"
        -> createMetric(sc, "size of files with removed deletion vectors"),
      s"num${prefix}LogicalRowsInFilesWithDeletionVectorsAdded"
        -> createMetric(sc, "number of non-deleted rows in files with added deletion vectors"),
      s"num${prefix}LogicalRowsInFilesWithDeletionVectorsUpdated"
        -> createMetric(sc, "number of non-deleted rows in files with updated deletion vectors"),
      s"num${prefix}LogicalRowsInFilesWithDeletionVectorsRemoved"
        -> createMetric(sc, "number of non-deleted rows in files with removed deletion vectors"),
      s"estNum${prefix}LogicalBytesOfFilesWithDeletionVectorsAdded"
        -> createMetric(sc,
          "estimated size of non-deleted rows in files with added deletion vectors"),
      s"estNum${prefix}LogicalBytesOfFilesWithDeletionVectorsUpdated"
        -> createMetric(sc,
          "estimated size of non-deleted rows in files with updated deletion vectors"),
      s"estNum${prefix}LogicalBytesOfFilesWithDeletionVectorsRemoved"
        -> createMetric(sc,
          "estimated size of non-deleted rows in files with removed deletion vectors"))
  }

  /**
   * Returns the reason why Deletion Vectors cannot be used for a given DML command, if any.
   *
   * Deletion Vectors may be disabled for the DML command either by the command config or by
   * the table property.
   */
  def persistentDeletionVectorsDisabledReason(spark: SparkSession,
                                              snapshot: Snapshot,
                                              dmlCommandConf: ConfigEntry[Boolean])
  : Option[DVsDisabledReason.DVsDisabledReason] = {
    // The command setting is checked first, so when both the setting and the table property are
    // off, the reason given is the command setting.
    if (!spark.sessionState.conf.getConf(dmlCommandConf)) {
      Some(DVsDisabledReason.DVS_IN_DML_COMMAND_DISABLED)
    } else if (!DeltaConfigs.ENABLE_DELETION_VECTORS_CREATION
      .fromMetaData(snapshot.metadata)) {
      Some(DVsDisabledReason.DV_TABLE_PROPERTY_DISABLED)
    } else {
      None
    }
  }

  /**
   * Returns true if we can modify persistent deletion vectors for the current command.
   *
   * Note, if this returns true we don't yet know for certain that we will persistently add
   * deletion vectors.
   */
  def persistentDeletionVectorsWritable(spark: SparkSession,
                                        deltaTxn: OptimisticTransaction,
                                        cmdConfig: ConfigEntry[Boolean])
  : Boolean = {
    // All three checks must pass: the command setting, table support for writing deletion vectors,
    // and a schema the vectorized Parquet reader can handle. Evaluation stops at the first one
    // that fails.
    spark.conf.get(cmdConfig) &&
      DeletionVectorUtils.deletionVectorsWritable(deltaTxn.snapshot) &&
      ParquetFileFormat.canUseDatabricksVectorizedReader(
        spark.sessionState.conf,
        deltaTxn.metadata.schema)
  }

  def getEstNumLogicalBytes(file: AddFile): Long = {
    // Scales the file size by the share of live rows. A 1000-byte file with 75 logical and 100
    // physical records gives 750. A file without a deletion vector or physical count returns its
    // full size, and a missing logical count gives 0.
    if (file.deletionVector != null && file.numPhysicalRecords.getOrElse(0L) > 0L) {
      val nonDeletedRatio = file.numLogicalRecords.getOrElse(0L).toDouble /
        file.numPhysicalRecords.getOrElse(0L).toDouble
      val estimatedBytes = file.size * nonDeletedRatio
      estimatedBytes.toLong
    } else {
      file.size
    }
  }

  /**
   * The scan's hidden metadata struct; the column names below address its file path, row index
   * filter id and row index fields.
   */
  final val TARGET_FILE_METADATA = "_databricks_internal_edge_file_metadata"
  final val TARGET_FILE_METADATA_PATH_COL = s"$TARGET_FILE_METADATA.${FileFormat.FILE_PATH}"
  final val TARGET_FILE_METADATA_DV_ID_COL =
    s"$TARGET_FILE_METADATA.${FileFormat.FILE_ROW_INDEX_FILTER_ID}"
  final val TARGET_FILE_METADATA_ROW_INDEX_COL = s"$TARGET_FILE_METADATA.${FileFormat.ROW_INDEX}"

  /**
   * Describes the DML command that uses row index sets.
   */
  abstract class DMLContext {
    /**
     * actionType is passed to the file index built for rewrites, and opType prefixes every
     * recorded operation name in the helper.
     */
    val actionType: String
    val opType: String
    val cdcType: String

    /**
     * Shared with the helper, which updates it in place during finding, rewriting and cleanup.
     */
    val dmlMetrics: DMLMutableMetrics

    /**
     * Job description shown while touched files are being found.
     */
    val FINDING_TOUCHED_FILES_MSG: String

    /**
     * Decides whether processUnmodifiedData produces deletion vectors or rewrites.
     */
    val shouldWriteDeletionVectors: Boolean
    /**
     * When this setting is on and the table is unpartitioned, optimized writes are forced off for
     * rewrites.
     */
    val disableOwUnpartitionedConfig: ConfigEntry[Boolean]

    /**
     * Job description for the rewrite, built from the number of files about to be rewritten.
     */
    def rewritingFilesMsg(numFilesToRewrite: Long): String

    /**
     * Query tags attached to the finding and rewriting jobs respectively.
     */
    val findingFilesQPLTag: QueryTag.QueryTag
    val rewritingQPLTag: QueryTag.QueryTag
  }

  /**
   * Mutable metrics shared by the DML commands.
   */
  abstract class DMLMutableMetrics(
                                    var numRemovedFiles: Long = 0,
                                    var numAddedFiles: Long = 0,
                                    var numAddedChangeFiles: Long = 0,
                                    var numBytesRemoved: Long = 0,
                                    var numBytesAdded: Long = 0,
                                    var changeFileBytes: Long = 0,
                                    var scanTimeMs: Long = 0,
                                    var rewriteTimeMs: Long = 0,
                                    var numFilesBeforeSkipping: Long = 0,
                                    var numBytesBeforeSkipping: Long = 0,
                                    var numFilesAfterSkipping: Long = 0,
                                    var numBytesAfterSkipping: Long = 0,
                                    var numPartitionsAfterSkipping: Option[Long] = None,
                                    var numPartitionsRemovedFrom: Option[Long] = None,
                                    var numPartitionsAddedTo: Option[Long] = None,
                                    var numCopiedRows: Option[Long] = None,
                                    var insertionTimePreserved: Boolean = false,
                                    var numUnchangedFilesSkippedDuringWrite: Long = 0,
                                    var numEmptyFilesSkippedDuringWriteUnmodified: Long = 0,
                                    var numFilesSkippedDuringWriteUnmodified: Long = 0,
                                    var deletionVectorStats: BitmapFilterStats = null,
                                    var cleanupTempDeletionVectorsTimeMs: Long = 0,
                                    var rowIndexSetsUsed: Boolean = false,
                                    var persistentDeletionVectorsUsed: Boolean = false,
                                    var persistentDeletionVectorsMetrics: Option[DMLMutableDeletionVectorMetrics] = None,
                                    var persistentDeletionVectorsDisabled: Option[DVsDisabledReason.DVsDisabledReason] = None
                                  ) extends ToSqlMetricsMixIn {

    /**
     * Called by findFilesWithMatchingRows with the total primary row count of all results.
     */
    def setNumMatchedRows(matchedRows: Long): Unit

    /**
     * Incremented by the rewrite plan for each copied row; its value is read only after the write
     * finishes.
     */
    def numCopiedRowsSQLMetric: SQLMetric

    /**
     * Optional timing metric for writing row index sets; when empty, no write time is recorded.
     */
    def writeDeletionVectorsTimeMsMetric: Option[SQLMetric]

    /**
     * Overwrites the file and byte counts with values taken from the final actions instead of
     * adding to them, so calling it twice with the same actions gives the same result.
     */
    def update(dmlActions: DMLFileActions,
               isPartitioned: Boolean,
               shouldWriteDeletionVectors: Boolean): Unit = {
      numAddedFiles = dmlActions.addFiles.size
      numRemovedFiles = dmlActions.removeFiles.size
      numAddedChangeFiles = dmlActions.cdcFiles.size
      changeFileBytes = dmlActions.cdcFiles.map(_.size).sum

      // Change-data files count toward change bytes only; added and removed bytes come from data
      // files.
      val (writtenBytes, writtenPartitions) = MergeIntoCommand.
        totalBytesAndDistinctPartitionValues(dmlActions.addFiles)
      numBytesAdded = writtenBytes
      val (removedBytes, removedPartitions) = MergeIntoCommand.
        totalBytesAndDistinctPartitionValues(dmlActions.removeFiles)
      numBytesRemoved = removedBytes

      // Partition counts are set only for partitioned tables and otherwise keep their previous
      // values.
      if (isPartitioned) {
        numPartitionsAddedTo = Some(writtenPartitions)
        numPartitionsRemovedFrom = Some(removedPartitions)
      }

      // A fresh deletion vector metrics object replaces any earlier one, and the copied-row count
      // defaults to 0 when unset.
      if (shouldWriteDeletionVectors) {
        val dvMetrics = new DMLMutableDeletionVectorMetrics()
        dvMetrics.update(dmlActions.dvActions, dmlActions.removeFiles, numCopiedRows.getOrElse(0L))
        persistentDeletionVectorsMetrics = Some(dvMetrics)
      }
    }
  }

  /** Data class to keep the mutable state for deletion vector updates. */
  class DMLMutableDeletionVectorMetrics(
                                         var numRowsRemoved: Long = 0,
                                         var numDeletionVectorRowsAddedInNewDVs: Long = 0,
                                         var numDeletionVectorRowsAddedToExistingDVs: Long = 0,
                                         var numDeletionVectorRowsCopied: Long = 0,
                                         var numDeletionVectorRowsRemoved: Long = 0,
                                         var numDeletionVectorsAdded: Long = 0,
                                         var numDeletionVectorsUpdated: Long = 0,
                                         var numDeletionVectorsRemoved: Long = 0,
                                         var numDeletionVectorsBytesAdded: Long = 0,
                                         var numDeletionVectorsBytesRemoved: Long = 0,
                                         var numBytesOfFilesWithDeletionVectorsAdded: Long = 0,
                                         var numBytesOfFilesWithDeletionVectorsUpdated: Long = 0,
                                         var numBytesOfFilesWithDeletionVectorsRemoved: Long = 0,

                                         // The following become None as soon as a file lacks
                                         // the corresponding statistic.
                                         var numLogicalRowsInFilesWithDeletionVectorsAdded: Option[Long] =
                                         Some(0),
                                         var numLogicalRowsInFilesWithDeletionVectorsUpdated: Option[Long] =
                                         Some(0),
                                         var numLogicalRowsInFilesWithDeletionVectorsRemoved: Option[Long] =
                                         Some(0),
                                         var estNumLogicalBytesOfFilesWithDeletionVectorsAdded: Option[Long]
                                         = Some(0),
                                         var estNumLogicalBytesOfFilesWithDeletionVectorsUpdated: Option[Long]
                                         = Some(0),
                                         var estNumLogicalBytesOfFilesWithDeletionVectorsRemoved: Option[Long]
                                         = Some(0),
                                         var numDeletionVectorFilesWritten: Long = 0,
                                         var numPartitionsDeletionVectorsAdded: Long = 0,
                                         var numPartitionsDeletionVectorsUpdated: Long = 0,
                                         var numPartitionsDeletionVectorsRemoved: Long = 0
                                       ) extends ToSqlMetricsMixIn {

    /**
     * Updates this object with new deletion vector actions.
     *
     * @param dvActions the dv actions, each with the new and the old file
     * @param filesToRemove the removed files
     * @param numRowsCopied the number of copied rows
     */
    def update(dvActions: Seq[DeletionVectorAction],
               filesToRemove: Seq[AddFile],
               numRowsCopied: Long): Unit = {
      // Sets deduplicate deletion vector files and partitions across all actions.
      val deletionVectorFilesWritten = mutable.HashSet[String]()
      val addedPartitions = mutable.HashSet[Map[String, String]]()
      val updatedPartitions = mutable.HashSet[Map[String, String]]()
      val removedPartitions = mutable.HashSet[Map[String, String]]()

      // A non-partitioned table has a single empty partition map, which counts as 0 partitions.
      def getPartitionsSize(m: mutable.HashSet[Map[String, String]]): Long = {
        // An unpartitioned table leaves one empty partition map in the set, which counts as 0. Two
        // distinct partition maps count as 2.
        if (m.size == 1 && m.head.isEmpty) {
          0L
        } else {
          m.size
        }
      }

      // Each action is treated as adding a deletion vector or updating one, depending on whether
      // the old file had a deletion vector.
      for (DeletionVectorAction(newFile, oldFile) <- dvActions) {
        // Every action here must carry a new deletion vector; a missing one fails the assertion.
        assert(newFile.deletionVector != null)
        if (oldFile.deletionVector == null) {
          numDeletionVectorRowsAddedInNewDVs += newFile.numDeletedRecords
          numDeletionVectorsAdded += 1
          numBytesOfFilesWithDeletionVectorsAdded += newFile.size
          numLogicalRowsInFilesWithDeletionVectorsAdded =
            // Once any file lacks logical records, the sum becomes None and stays None for the
            // rest of the update.
            for (a <- numLogicalRowsInFilesWithDeletionVectorsAdded; b <- newFile.numLogicalRecords) yield a + b
          estNumLogicalBytesOfFilesWithDeletionVectorsAdded =
            for (a <- estNumLogicalBytesOfFilesWithDeletionVectorsAdded; b <- newFile.estLogicalFileSize) yield a + b
          addedPartitions += newFile.partitionValues
        } else {
          // An old file with 5 deleted rows whose new deletion vector covers 12 adds 7 new rows
          // and 5 copied rows.
          numDeletionVectorRowsAddedToExistingDVs +=
            (newFile.numDeletedRecords - oldFile.numDeletedRecords)
          numDeletionVectorRowsCopied += oldFile.numDeletedRecords
          numDeletionVectorsUpdated += 1
          // The replaced deletion vector's bytes count as removed, and the new one's bytes are
          // added below.
          numDeletionVectorsBytesRemoved += oldFile.deletionVector.sizeInBytes
          numBytesOfFilesWithDeletionVectorsUpdated += newFile.size
          numLogicalRowsInFilesWithDeletionVectorsUpdated =
            for (a <- numLogicalRowsInFilesWithDeletionVectorsUpdated; b <- newFile.numLogicalRecords) yield a + b
          estNumLogicalBytesOfFilesWithDeletionVectorsUpdated =
            for (a <- estNumLogicalBytesOfFilesWithDeletionVectorsUpdated; b <- newFile.estLogicalFileSize) yield a + b
          updatedPartitions += newFile.partitionValues
        }
        // Counted for both added and updated deletion vectors.
        numDeletionVectorsBytesAdded += newFile.deletionVector.sizeInBytes

        // Only on-disk deletion vectors count as written files, keyed by their unique file id.
        if (newFile.deletionVector.isOnDisk) {
          deletionVectorFilesWritten += newFile.deletionVector.uniqueFileId
        }

      }
      // Every removed file adds its physical rows; only removed files that had a deletion vector
      // add deletion vector metrics.
      for (f <- filesToRemove) {
        numRowsRemoved += f.numPhysicalRecords.getOrElse(0L)
        if (f.deletionVector != null) {
          numDeletionVectorRowsRemoved += f.numDeletedRecords
          numDeletionVectorsRemoved += 1
          numDeletionVectorsBytesRemoved += f.deletionVector.sizeInBytes
          numBytesOfFilesWithDeletionVectorsRemoved += f.size
          numLogicalRowsInFilesWithDeletionVectorsRemoved =
            for (a <- numLogicalRowsInFilesWithDeletionVectorsRemoved; b <- f.numLogicalRecords) yield a + b
          estNumLogicalBytesOfFilesWithDeletionVectorsRemoved =
            for (a <- estNumLogicalBytesOfFilesWithDeletionVectorsRemoved; b <- f.estLogicalFileSize) yield a + b
          removedPartitions += f.partitionValues
        }
      }
      // These add to earlier totals, unlike the fields set directly in the loops above.
      numDeletionVectorFilesWritten += deletionVectorFilesWritten.size
      numPartitionsDeletionVectorsAdded += getPartitionsSize(addedPartitions)
      numPartitionsDeletionVectorsUpdated += getPartitionsSize(updatedPartitions)
      numPartitionsDeletionVectorsRemoved += getPartitionsSize(removedPartitions)

      // The rows of the removed files include the copied rows, which were not removed.
      numRowsRemoved -= numRowsCopied
    }
  }

  /**
   * Mixed into the metric holders so their fields can be written into a SQLMetric map by name.
   */
  trait ToSqlMetricsMixIn {
    /**
     * Sets the metrics in the given map from the fields of this object, descending into
     * fields that are themselves [[ToSqlMetricsMixIn]].
     *
     * @param metrics the existing metrics to set.
     * @param fieldToMetricName special mapping for the naming which is different from the
     *                          field name.
     */
    def addAllToSqlMetricsMap(metrics: Map[String, SQLMetric],
                              fieldToMetricName: Map[String, String] = Map.empty)
    : Unit = {
      // Only fields declared on the runtime class and its direct superclass are visited; deeper
      // ancestors are skipped.
      val allFields = this.getClass.getDeclaredFields ++
        this.getClass.getSuperclass.getDeclaredFields
      allFields
        // Skip compiler-generated fields.
        .filterNot(_.getName.contains("$"))
        .foreach { field =>
          // Needed because the fields are private in the bytecode even when declared as vars.
          field.setAccessible(true)
          val fieldValue = field.get(this)
          // Nested metric holders, bare or in Some, recurse and set nothing themselves. Long
          // values, bare or in Some, are set. Booleans, None and other types are skipped.
          val typedValue = fieldValue match {
            // a nested object which also has metrics
            case mixin: ToSqlMetricsMixIn =>
              mixin.addAllToSqlMetricsMap(metrics, fieldToMetricName)
              None
            case Some(value: ToSqlMetricsMixIn) =>
              value.addAllToSqlMetricsMap(metrics, fieldToMetricName)
              None
            case Some(value: Long) => Some(value)
            case value: java.lang.Long => Some(value.longValue)
            case _ => None
          }
          // An entry in fieldToMetricName overrides the field name; otherwise the field name is
          // used as is.
          val sqlMetricName = fieldToMetricName.getOrElse(field.getName, field.getName)
          typedValue.foreach {
            value =>
              // A name missing from the map is silently ignored unless the swapped form below
              // exists.
              if (metrics.contains(sqlMetricName)) {
                metrics(sqlMetricName).set(value)
              } else {
                // Try the name with its second and third words swapped.
                val words = sqlMetricName.split("(?=[A-Z])")
                // Splits before each capital letter, so numRowsRemoved becomes num, Rows and
                // Removed. The swapped name numRemovedRows is then tried; names with other word
                // counts are skipped.
                if (words.size == 3) {
                  val newName = words(0) + words(2) + words(1)
                  metrics.get(newName).foreach(_.set(value))
                }
              }
          }
        }
    }
  }

}

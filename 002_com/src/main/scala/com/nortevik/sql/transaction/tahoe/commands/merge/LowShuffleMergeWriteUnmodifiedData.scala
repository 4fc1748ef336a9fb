package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe.{FileSizeAutoTuner, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.{DMLUtils, InsertionOrderUtils, MergeIntoCommand, MergeIntoCommandEdge}
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.TouchedFileWithRowIndexSets
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter
import com.nortevik.sql.util.QueryTag
import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.network.util.ByteUnit

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.execution.TargetFileSizeOption

/**
 * Encapsulates logic involved any computation related to unmodified data - copied rows, files
 * that completely rewritten without having to mark any row as deleted.
 */
trait LowShuffleMergeWriteUnmodifiedData extends LowShuffleMergeJob {
  // Members such as metrics, targetDeltaLog, isDeleteOnlyMerge and notMatchedBySourceClauses come
  // from the command this trait is mixed into.
  self: MergeIntoCommandEdge =>

  import BitmapFilter.RowIdFilterDataFrameExt

  /**
   * Result of preparing the handling of unmodified data that must be rewritten.
   */
  protected[merge] case class WriteUnmodifiedPreparationResult(
      /**
       * To be directly used by the caller, a [[DMLFileActions]] containing the changes to
       * deletionVector and to files rewritten or marked as rewritten (i.e. touched but fully
       * replaced in the case of the mixin path).
       */
      dmlFileActions: DMLUtils.DMLFileActions,
      /***
       * Information required when running the mixin job, that is when windowed unmodified
       * rows are combined with other data required by following mixed-in jobs.
       * Not set when the data corresponding to this section isn't meant to be processed by a
       * mixed-in job.
       */
      preparedWriteForMixin: Option[PreparedWriteUnmodifiedData],
      /***
       * Information required when running the standalone job, that is when windowed unmodified
       * rows are not combined with other data.
       * Not set if the data corresponding to this section isn't meant to be processed by the
       * standalone job.
       */
      preparedWriteForStandaloneJob: Option[PreparedWriteUnmodifiedData],
      /**
       * All set below are exclusively for metric reporting and not otherwise used.
       * Number of files replaced in full.
       */
      numFullyReplacedFiles: Long,
      /** Number of touched files that are left unchanged */
      numUnchangedFiles: Long,
      /** Number of touched files whose unmodified data is not rewritten */
      numSkippedFiles: Long)

  protected[merge] class PreparedWriteUnmodifiedData(
      /**
       * Files to be read as input, containing unmodified data, will also be entirely removed
       * as part of the merge operation.
       */
      val filesToRewrite: Seq[AddFile],
      /** DataFrame containing the unmodified data. */
      val unmodifiedDataOutputDF: DataFrame,
      /** Total number of bytes that will be rewritten */
      val estimatedDataSize: Long)

  /**
   * Responsible for rewriting unmodified data using a dedicated low shuffle
   * merge job.
   */
  protected[merge] class LowShuffleMergeWriteUnmodifiedDataJob(
      private val spark: SparkSession,
      private val deltaTxn: OptimisticTransaction)
    extends LowShuffleMergeBaseJob[PreparedWriteUnmodifiedData, DMLUtils.DMLFileActions](
      spark, deltaTxn) {

    /**
     * Stays null until process completes, so postProcess reports no metrics for a run that failed
     * or never ran.
     */
    @volatile private var fileActions: DMLUtils.DMLFileActions = _

    override protected def process(
        preparedWriteForStandaloneJob: PreparedWriteUnmodifiedData): DMLUtils.DMLFileActions = {
      // Fails with IllegalArgumentException unless deltaTxn is the active transaction on the
      // calling thread.
      require(OptimisticTransaction.getActive().contains(deltaTxn),
        "The transaction must be set as the active transaction on this thread before " +
          "processing unmodified data in low shuffle merge")

      // Just rewrite the target.
      val newFiles = writeFiles(
        spark,
        deltaTxn,
        preparedWriteForStandaloneJob.unmodifiedDataOutputDF,
        true,
        true)

      val (addFiles, cdcFiles) = DMLUtils.partitionCDCFiles(newFiles)

      // This will copy tags for unmodifiedDataOutputDF from the touched files (present in
      // filesToRewrite) to newly written addFiles in a best effort manner.
      val addFilesWithTags =
        InsertionOrderUtils.copyUnmodifiedFileTags(
          preparedWriteForStandaloneJob.unmodifiedDataOutputDF,
          preparedWriteForStandaloneJob.filesToRewrite,
          addFiles,
          targetDeltaLog)

      fileActions = DMLUtils.DMLFileActions(addFilesWithTags, cdcFiles = cdcFiles)
      fileActions
    }

    override protected def jobName: String = "lowShuffleMergeWriteUnmodified"

    override protected def operationType: String = "lowShuffleWriteUnmodifiedData"

    override protected def queryTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE_WRITE_UNMODIFIED

    override def postProcess(): Unit = {
      if (fileActions != null) {
        // Only the added data files count toward bytes and partitions. CDC files are tracked
        // separately below.
        val (writtenBytes, writtenPartitions) = MergeIntoCommand.totalBytesAndDistinctPartitionValues(
          fileActions.addFiles)
        metrics("numTargetFilesAdded") += fileActions.addFiles.size
        metrics("numTargetChangeFilesAdded") += fileActions.cdcFiles.size
        metrics("numTargetChangeFileBytes") += fileActions.cdcFiles.map(_.size).sum
        metrics("numTargetBytesAdded") += writtenBytes
        // The same written bytes feed both numTargetBytesAdded and this metric.
        metrics("numTargetBytesRewrittenUnmodified") += writtenBytes
        metrics("numTargetPartitionsWithUnmodifiedRewrites") += writtenPartitions
        metrics("writeUnmodifiedTimeMs") += timeTakenToProcessMs
      }
    }
  }

  /**
   * Set by prepareLowShuffleWriteUnmodifiedData when the unmodified rows go through a
   * standalone write job; holds the target file size option used for that job.
   */
  @volatile protected[merge] var lowShuffleWriteUnmodifiedTargetSizeOption
      : Option[TargetFileSizeOption.SplitTo] =
    // Remains None when no standalone job is prepared.
    None

  /**
   * Prepare information concerning the handling of unmodified data, this includes logic related
   * to the DV feature.
   * @param touchedFilesWithMatchedRowIndices All files touched by the merge operation with
   *                                          Row Indices set of matched, unmodified
   *                                          and modified rows.
   * @return information required to compute the set of rewritten file actions, and to execute
   *         the write of unmodified data.
   */
  protected[merge] def prepareLowShuffleWriteUnmodifiedData(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets])
    : WriteUnmodifiedPreparationResult = {

    // Increment a noop copy metric to maintain consistency between the report from traditional
    // command.
    val incrNoopCountExpr = incrementMetricAndReturnBool("numTargetRowsCopied", valueToReturn = true)
    def createPreparedWriteWithTargetPlan(
      changedFiles: Seq[TouchedFileWithRowIndexSets],
      targetFileSizeSetting: TargetFileSizeOption
    ): PreparedWriteUnmodifiedData = {
      val rowIndexFilters = changedFiles.map {
        // toMap keeps only the last filter if two touched files share an inputFileName.
        touchedFile => touchedFile.inputFileName ->
          BitmapFilter.ifContained(touchedFile.primaryRowIndexSet, deltaTxn.deltaLog.dataPath)
      }.toMap
      val filesToRewrite = changedFiles.map(_.fileLogEntry)
      val unmodifiedDataOutputDF: DataFrame =
        buildTargetPlanWithFiles(spark, deltaTxn, filesToRewrite,
          rowIndexFilters = Some(rowIndexFilters),
          targetFileSizeOption = targetFileSizeSetting)
          .applyRowIndexFilter()
          .filter(new Column(incrNoopCountExpr))
      val estimatedDataSize = changedFiles.map(_.estimateTotalBytesRemainingForRewrite).sum
      new PreparedWriteUnmodifiedData(
        filesToRewrite, unmodifiedDataOutputDF, estimatedDataSize)
    }
    val (fullyReplacedFiles, notFullyReplacedFiles) =
      touchedFilesWithMatchedRowIndices.partition(_.isFullyReplaced())
    val (unchangedFiles, changedFiles) =
      notFullyReplacedFiles.partition(_.isUnchanged)

    // Split the changed files between the mixin path and the standalone write job.
    val partitionedChangedFiles = partitionFilesForMixin(spark, deltaTxn, changedFiles)

    val writeDeletionVectors = shouldWriteDeletionVectors(spark, deltaTxn)

    val dvFileActions: DMLUtils.DMLFileActions = {
      val dvActionsWithStats =
        // With deletion vectors, the standalone files are not rewritten but get a DV instead.
        if (writeDeletionVectors && partitionedChangedFiles.filesForStandalone.isDefined) {
          val indexSetCommandHelper = new RowIndexSetCommandHelper(
            spark,
            deltaTxn,
            MergeDMLContext(writeDeletionVectors))
          indexSetCommandHelper
            .getDVActionsWithStats(partitionedChangedFiles.filesForStandalone.get)
        } else DMLUtils.DMLFileActions.EMPTY
      dvActionsWithStats
    }

    // With deletion vectors no standalone write is prepared, so
    // lowShuffleWriteUnmodifiedTargetSizeOption is left unchanged.
    val preparedDataForStandaloneJob = if (writeDeletionVectors) {
      None
    } else {
      partitionedChangedFiles.filesForStandalone.map {
        changedFiles =>
          val targetFileSizeOption: TargetFileSizeOption.SplitTo =
            RowIndexSetCommandHelper.getTargetFileSizeOptionForWriteUnmodifiedData(
              spark,
              deltaTxn,
              changedFiles)
          // Set only when a standalone set exists and deletion vectors are off.
          lowShuffleWriteUnmodifiedTargetSizeOption = Some(targetFileSizeOption)
          createPreparedWriteWithTargetPlan(changedFiles, targetFileSizeOption)
      }
    }
    // Mixin files use Ignore rather than the standalone split sizing.
    val preparedDataForMixin = partitionedChangedFiles.filesForMixin.map {
      changedFiles => createPreparedWriteWithTargetPlan(
        changedFiles, TargetFileSizeOption.Ignore)
    }

    // That's the list of files that need to be physically rewritten based on the content of the
    // DataFrame preparedDataForStandaloneJob and preparedDataForMixin.
    // When DVs are written, only the files of the mixin path are rewritten.
    val rewrittenFiles = if (writeDeletionVectors) {
      partitionedChangedFiles.filesForMixin.getOrElse(Seq.empty)
    } else {
      // Without deletion vectors, every changed file is removed, both the mixin and the standalone
      // ones. Unchanged files are never removed.
      changedFiles
    }

    // Fully replaced files are removed but get no write of unmodified rows here.
    val removeAndRewriteFileActions = DMLUtils.DMLFileActions(
      removeFiles =
        (fullyReplacedFiles ++ rewrittenFiles).map(_.fileLogEntry))

    WriteUnmodifiedPreparationResult(
      dmlFileActions = dvFileActions ++ removeAndRewriteFileActions,
      preparedWriteForMixin = preparedDataForMixin,
      preparedWriteForStandaloneJob = preparedDataForStandaloneJob,
      numFullyReplacedFiles = fullyReplacedFiles.size,
      numUnchangedFiles = unchangedFiles.size,
      numSkippedFiles = touchedFilesWithMatchedRowIndices.size - changedFiles.size
    )
  }

  /**
   * Calculates the target number of bytes for each partition when combining changed files with
   * unmodifiedData in the mixin path.
   *
   * Precedence order:
   * 1- Use MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED_PARTITION_TARGET_BYTES if set
   * 2- If DELTA_OPTIMIZE_WRITE_BIN_SIZE divided by DELTA_AUTO_TUNE_FILE_SIZES_BIN_SIZE_MULTIPLIER
   * is greater than DELTA_OPTIMIZE_MIN_FILE_SIZE then the average of both
   * 3- Return DELTA_OPTIMIZE_MIN_FILE_SIZE
   */
  def calculateTargetBytesPerPartitionForMixin(
      spark: SparkSession,
      tuningResult: FileSizeAutoTuner.TuningResult): Long = {
    // Example without the override: a bin size of 512 MiB is 536870912 bytes, and with a
    // multiplier of 4 that gives 134217728. With a minimum of 67108864, the result is the average,
    // 100663296. With a multiplier of 8 the quotient equals the minimum, so the minimum is
    // returned.
    spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED_PARTITION_TARGET_BYTES)
      .getOrElse {
        val optWriteMultiplier = spark.conf
          .get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES_BIN_SIZE_MULTIPLIER)
        val optWriteUncompressedTargetSize =
          ByteUnit.BYTE.convertFrom(
            tuningResult.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE),
            ByteUnit.MiB)
        val optWriteCompressedTargetSize =
          optWriteUncompressedTargetSize / optWriteMultiplier
        val minTargetSize =
          tuningResult.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE)
        if (optWriteCompressedTargetSize > minTargetSize) {
          (optWriteCompressedTargetSize + minTargetSize) / 2
        } else {
          minTargetSize
        }
      }
  }

  /**
   * Partitions the set of changed files into the two following sets:
   * - filesForMixin: Files whose unmodified data is combined with the other data written by
   *                  the low shuffle merge job.
   * - filesForStandalone: Files whose unmodified data is handled by the standalone job.
   */
  private def partitionFilesForMixin(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      changedFiles: Seq[TouchedFileWithRowIndexSets])
    : FilesForStandaloneAndMixin = {

    // No changed files means neither a mixin nor a standalone set, so no DV actions or write jobs
    // follow.
    if (changedFiles.isEmpty) return FilesForStandaloneAndMixin(None, None)

    val mixinConf = spark.conf.get(DeltaSQLConf.MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED)
    // The mixin needs a partitioned table, a merge that is not delete-only and has no NOT MATCHED
    // BY SOURCE clauses, and a mode other than "none". With deletion vectors it also needs the
    // force-auto-compact setting to be off.
    val shouldUseMixin =
      (isPartitioned(deltaTxn) &&
        // When DVs are enabled, a different configuration is used to gate the mixin path
        (!shouldWriteDeletionVectors(spark, deltaTxn) ||
          !spark.conf.get(
          DeltaSQLConf.MERGE_LOW_SHUFFLE_FORCE_AUTO_COMPACT_PARTITIONED_TABLES)) &&
        !isDeleteOnlyMerge && notMatchedBySourceClauses.isEmpty) && mixinConf != "none"

    if (!shouldUseMixin) {
      FilesForStandaloneAndMixin(None, Some(changedFiles))
    } else if (mixinConf == "all") {
      FilesForStandaloneAndMixin(Some(changedFiles), None)
    } else {
      // If conf is auto, determine if the files should be mixed in or not based on the table.
      assert(mixinConf == "auto")
      val tuningResult = deltaTxn.getSnapshotTuningResult(spark, collectStats = true)
      val partitionTargetBytes = calculateTargetBytesPerPartitionForMixin(spark, tuningResult)
      // .get throws if the tuning result has no value for this setting.
      val autoCompactMinFileSize = tuningResult.getConf(
        spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE).get

      // Determine which files to combine unmodified with. For each partition, move files by
      // decreasing mixin priority until the target number of bytes is reached.
      // Files that are not selected to be combined will move to standalone.
      val partitionBins: Seq[List[TouchedFileWithRowIndexSets]] =
        // Bins come from a Map, so the order across partitions is unspecified.
        changedFiles.groupBy(_.fileLogEntry.partitionValues).toSeq.map {
          case (_, files) => files.toList
        }

      var filesForMixin: List[TouchedFileWithRowIndexSets] = List.empty
      var filesForStandalone: List[TouchedFileWithRowIndexSets] = List.empty

      partitionBins.foreach { filesInPartition =>
        val totalUpdatedSizeEstimate = filesInPartition.map(_.estimateUpdatedTotalBytes).sum
        // Files with size below the auto compaction min file size might not end up as large as
        // the size we want, so ideally they should always be combined with the unmodified data
        // first.
        val (filesBelowAutoCompactionThreshold, filesAboveAutoCompactionThreshold) =
          // Files below the auto compaction minimum always go to the mixin, even when they alone
          // exceed the partition target.
          filesInPartition.partition(_.estimateTotalBytesRemainingForRewrite < autoCompactMinFileSize)
        var filesForStandaloneInPartition = filesAboveAutoCompactionThreshold
        // Sorted only once, and only if some file has to be moved to the mixin.
        var filesForStandaloneInPartitionAreSorted = false
        var filesForMixinInPartition = filesBelowAutoCompactionThreshold
        var mixedInSize = filesForMixinInPartition.map(_.estimateTotalBytesRemainingForRewrite).sum
        // Moves standalone files into the mixin while the mixed-in bytes plus the partition's
        // updated-size estimate stay below the target, so the last file moved can overshoot.
        // Example: target 100, updated 30, mixed 20 gives 50 < 100, so a 60-byte file moves in and
        // the total becomes 110, which ends the loop.
        while (filesForStandaloneInPartition.nonEmpty
               && (mixedInSize + totalUpdatedSizeEstimate < partitionTargetBytes)) {
          if (!filesForStandaloneInPartitionAreSorted) {
            filesForStandaloneInPartition = filesForStandaloneInPartition
              .sortBy(_.largeFileMixinPriority)(Ordering[(Byte, Long)].reverse)
            filesForStandaloneInPartitionAreSorted = true
          }
          // The loop guard ensures the list is non-empty, so the match never sees Nil.
          val maxRemainingBytesInFile = filesForStandaloneInPartition match {

            case head :: tail =>
              // Take the file with the highest mixin priority.
              filesForStandaloneInPartition = tail
              head
          }
          filesForMixinInPartition = maxRemainingBytesInFile :: filesForMixinInPartition
          mixedInSize += maxRemainingBytesInFile.estimateTotalBytesRemainingForRewrite
        }
        // Prepending reverses the bin order, so the output order does not follow the input order.
        filesForMixin = filesForMixinInPartition ::: filesForMixin
        filesForStandalone = filesForStandaloneInPartition ::: filesForStandalone
      }

      // In auto mode both sides are Some, even when one list is empty, unlike the None returned on
      // the other paths.
      FilesForStandaloneAndMixin(
        filesForMixin = Some(filesForMixin),
        filesForStandalone = Some(filesForStandalone))
    }
  }

  private case class FilesForStandaloneAndMixin(
      filesForMixin: Option[Seq[TouchedFileWithRowIndexSets]],
      filesForStandalone: Option[Seq[TouchedFileWithRowIndexSets]])

}

/** A container class to specialize DML context parameters for MERGE. */
case class MergeDMLContext(
    // Shall deletion vectors be generated in this merge command?
    override val shouldWriteDeletionVectors: Boolean
) extends RowIndexSetCommandHelper.DMLContext {
  /**
   * Null members here must not be dereferenced by any user of this context, and rewritingFilesMsg
   * always throws UnsupportedOperationException.
   */
  override val dmlMetrics: RowIndexSetCommandHelper.DMLMutableMetrics = null
  override val actionType: String = "merge"
  override val opType: String = "delta.dml.merge"
  override val cdcType: String = null
  override val disableOwUnpartitionedConfig: ConfigEntry[Boolean] = null
  override val FINDING_TOUCHED_FILES_MSG: String = null
  override def rewritingFilesMsg(numFilesToRewrite: Long): String =
    throw new UnsupportedOperationException()

  override val findingFilesQPLTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES
  override val rewritingQPLTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE_WRITE_UNMODIFIED
}

package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.commands.{DMLUtils, DeduplicateCDFDeletes, MergeIntoCommand,
  MergeIntoCommandEdge}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.TouchedFileWithRowIndexSets
import com.nortevik.sql.util.QueryTag

import org.apache.spark.sql.{Column, SparkSession}

/**
 * Writes the rows that the merge changes or inserts: the matched rows that a matched clause
 * updates, the target rows no source row matches that a not-matched-by-source clause updates, and
 * the inserted source rows; with them, the unmodified rows mixed into this write.
 */
trait LowShuffleMergeWriteModifiedData extends LowShuffleMergeJob {
  self: MergeIntoCommandEdge =>

  /**
   * What the write-modified job needs: the touched files with their matched row index sets, the
   * unmodified rows to write with the modified ones (the mixin), whether the job counts the
   * deleted rows, and whether the change data deletes are deduplicated.
   */
  protected[merge] class PreparedWriteModifiedData(
      val touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets],
      val dataForMixin: Option[PreparedWriteUnmodifiedData],
      val countDeletedRows: Boolean,
      val deduplicateCDFDeletes: DeduplicateCDFDeletes)

  /**
   * Responsible for writing the modified and inserted rows, and the unmodified rows mixed into
   * them, in a dedicated low shuffle merge job.
   */
  protected[merge] class LowShuffleMergeWriteModifiedDataJob(
      private val spark: SparkSession,
      private val deltaTxn: OptimisticTransaction)
    extends LowShuffleMergeBaseJob[PreparedWriteModifiedData, DMLUtils.DMLFileActions](
      spark, deltaTxn) {

    /** Stays null until process completes, so postProcess reports nothing for a failed run. */
    @volatile private var fileActions: DMLUtils.DMLFileActions = _

    /** The unmodified data mixed into this write, set when process completes. */
    @volatile private var dataForMixin: Option[PreparedWriteUnmodifiedData] = None

    override protected def jobName: String = "lowShuffleMergeWriteModified"

    override protected def operationType: String = "lowShuffleWriteModifiedData"

    override protected def queryTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE_WRITE_MODIFIED

    override protected def process(
        prepared: PreparedWriteModifiedData): DMLUtils.DMLFileActions = {
      require(OptimisticTransaction.getActive().contains(deltaTxn),
        "The transaction must be set as the active transaction on this thread before " +
          "writing modified data in low shuffle merge")

      val modifiedDF = buildModifiedRowsDF(
        spark,
        deltaTxn,
        prepared.touchedFilesWithMatchedRowIndices.map(_.fileLogEntry),
        prepared.countDeletedRows,
        "numSourceRowsInSecondScan")
      val outputDF = prepared.dataForMixin.map { mixin =>
        // With change data, the unmodified rows take a null change type: they are no change.
        val unmodifiedDF = if (modifiedDF.columns.contains(CDCReader.CDC_TYPE_COLUMN_NAME)) {
          mixin.unmodifiedDataOutputDF.withColumn(
            CDCReader.CDC_TYPE_COLUMN_NAME, new Column(CDCReader.CDC_TYPE_NOT_CDC))
        } else {
          mixin.unmodifiedDataOutputDF
        }
        modifiedDF.union(unmodifiedDF)
      }.getOrElse(modifiedDF)

      val newFiles = writeFiles(spark, deltaTxn, outputDF, false, false)
      val (addFiles, cdcFiles) = DMLUtils.partitionCDCFiles(newFiles)
      dataForMixin = prepared.dataForMixin
      fileActions = DMLUtils.DMLFileActions(addFiles, cdcFiles = cdcFiles)
      fileActions
    }

    override def postProcess(): Unit = {
      if (fileActions != null) {
        val (writtenBytes, _) =
          MergeIntoCommand.totalBytesAndDistinctPartitionValues(fileActions.addFiles)
        metrics("numTargetFilesAdded") += fileActions.addFiles.size
        metrics("numTargetChangeFilesAdded") += fileActions.cdcFiles.size
        metrics("numTargetChangeFileBytes") += fileActions.cdcFiles.map(_.size).sum
        metrics("numTargetBytesAdded") += writtenBytes
        metrics("writeModifiedTimeMs") += timeTakenToProcessMs
        dataForMixin.foreach { mixin =>
          val (_, mixedPartitions) =
            MergeIntoCommand.totalBytesAndDistinctPartitionValues(mixin.filesToRewrite)
          metrics("numTargetFilesMixedIntoWriteModified") += mixin.filesToRewrite.size
          metrics("numTargetPartitionsWithFilesMixedIntoWriteModified") += mixedPartitions
          metrics("estNumTargetBytesMixedIntoWriteModified") += mixin.estimatedDataSize
        }
      }
    }
  }
}

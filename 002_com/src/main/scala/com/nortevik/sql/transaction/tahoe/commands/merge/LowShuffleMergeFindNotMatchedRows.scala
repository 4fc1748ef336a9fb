package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.commands.MergeIntoCommandEdge
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.{RowIndexSetBuilder, TouchedFileWithRowIndexSets}
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper._
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations.absolutePath
import com.nortevik.sql.util.QueryTag
import org.apache.spark.sql.{functions, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.metric.SQLMetrics

/**
 * Finds the target rows modified by the not matched by source clauses.
 */
trait LowShuffleMergeFindNotMatchedRows extends LowShuffleMergeJob {
  // Mixing in this trait requires the host to be a MergeIntoCommandEdge.
  this: MergeIntoCommandEdge =>

  class LowShuffleMergeFindNotMatchedRowsJob(
      private val spark: SparkSession,
      private val deltaTxn: OptimisticTransaction,
      /**
       * The clause makes all rows coming from the data loaded from the touched files are modified.
       * Hence, count them as deleted rows.
       */
      private val countAllSelectedRowsAsDeleted: Boolean)
    extends LowShuffleMergeBaseJob[Seq[TouchedFileWithRowIndexSets], Seq[TouchedFileWithRowIndexSets]](
      spark, deltaTxn) {
    
    override protected def jobName: String = "lowShuffleMergeFindNotMatchedRows"

    override protected def operationType: String = "lowShuffleFindNotMatchedRows"

    override protected def queryTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE_FIND_NOT_MATCHED_ROWS

    /**
     * Written by process and read by postProcess. Volatile makes the written values visible to a
     * reader on another thread.
     */
    @volatile private var updateDeletionVectorsTimeMs: Long = 0
    @volatile private var numModifiedRows: Long = 0
    @volatile var rowIndexSetsCreated: Seq[DeletionVectorDescriptor] = Seq()

    override protected def process(
        touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets]
    ): Seq[TouchedFileWithRowIndexSets] = {
      findModifiedRowsNotMatchedBySource(touchedFilesWithMatchedRowIndices)
    }

    /**
     * Adds the timings and, if all selected rows count as deleted, the deleted row counts of
     * this job to the command metrics, when there are not matched by source clauses.
     */
    override def postProcess(): Unit = {
      // Without not matched by source clauses this job adds nothing to the command metrics.
      if (notMatchedBySourceClauses.nonEmpty) {
        metrics("findNotMatchedRowsTimeMs") += timeTakenToProcessMs
        metrics("updateDeletionVectorsTimeMs") += updateDeletionVectorsTimeMs
        if (countAllSelectedRowsAsDeleted) {
          // Every selected row counts as deleted, so both deleted counters grow by the same
          // number.
          metrics("numTargetRowsDeleted") += numModifiedRows
          metrics("numTargetRowsNotMatchedBySourceDeleted") += numModifiedRows
        }
      }
    }

    /**
     * Find rows that should be either deleted and rewritten without the deleted rows, or simply
     * rewritten anew as part of update clauses, for rows not matched by source clauses.
     * @param touchedFilesWithMatchedRowIndices All the touched files with their matched row
     *                                          indexes. This was computed previously in the
     *                                          pipeline.
     * @return All the touched files with their matched and not matched row
     *         indexes.
     */
    private def findModifiedRowsNotMatchedBySource(
      touchedFilesWithMatchedRowIndices: Seq[TouchedFileWithRowIndexSets]
    ): Seq[TouchedFileWithRowIndexSets] = {
      // The transaction must be active on this thread.
      require(OptimisticTransaction.getActive().contains(deltaTxn),
        "The transaction must be set as the active transaction on this thread before finding " +
          "rows not matched by sourrce in low shuffle merge")

      // Columns referenced by the not matched by source conditions.
      val notMatchedBySourceConditions = notMatchedBySourceClauses.map(
        clause => clause.condition.getOrElse(Literal(true)))
      // A clause without a condition becomes Literal(true), which references no columns. Names can
      // repeat when several conditions use the same column.
      val notMatchedBySourceClausesCols = notMatchedBySourceConditions.flatMap {
          condition => condition.references.map(_.name)
        }

      val (targetScanDF, files) =
        buildTargetTableScanForNotMatchedBySource(
          spark, deltaTxn, notMatchedBySourceClausesCols, touchedFilesWithMatchedRowIndices)

      // Keep only the file name and row index of each scanned target row.
      val targetDF = targetScanDF.select(
        functions.col(TARGET_FILE_METADATA_PATH_COL).as("fileName"),
        functions.lit(null).as("deletionVectorId"),
        functions.col(TARGET_FILE_METADATA_ROW_INDEX_COL).as("primaryRowIndex"))

      val dataPath = targetDeltaLog.dataPath

      // Keyed by input file name. Below it is looked up by each scanned file's absolute URI, so a
      // file's matched row index set is found only when the two strings are equal.
      val touchedPrimaryDVs = touchedFilesWithMatchedRowIndices.map { f =>
        f.inputFileName -> f.primaryRowIndexSet
      }.toMap

      // For each scanned file, the matched rows' primary set is used when present. Otherwise the
      // file's own deletion vector is used, and Option turns a null one into None.
      val primaryDvIds = files
        .map(f => f.deletionVector -> absolutePath(dataPath.toString, f.path).toUri.toString)
        .map { case (dv, path) => RowIndexSetBuilder.FileToDvDescriptor(
          path, touchedPrimaryDVs.get(path).orElse(Option(dv)))
        }

      // Created before the build so that job adds its write time here. It is read only after
      // collect() has run the job.
      val writeTimeMsMetric = SQLMetrics.createMetric(sc, "updateDeletionVectorsTimeMs")

      val notMatchedBySourceRowIndexSets =
        RowIndexSetBuilder.buildRowIndexSets(
          spark,
          targetDF,
          targetDeltaLog,
          deltaTxn,
          RowIndexSetBuilder.RowIndexSetSource.NONE,
          primaryRowIndexSetsToUpdate = Some(primaryDvIds),
          detectDuplicateRowIds = false,
          writeTimeMsMetric = Some(writeTimeMsMetric))
          .collect()
          .toSeq

      val nameToAddFileMap = generateCandidateFileMap(dataPath, files)

      val touchedFilesWithNotMatchedRowIndices = createTouchedFileWithRowIndexSets(
        notMatchedBySourceRowIndexSets, dataPath, nameToAddFileMap,
        checkExistingRowIndexCount = false)

      // Extract the number of updated rows and the time spent computing number of modified
      // rows and updating DVs.
      updateDeletionVectorsTimeMs = writeTimeMsMetric.value

      // This is the sum over files, e.g. counts 2, 0 and 5 give 7.
      this.numModifiedRows = touchedFilesWithNotMatchedRowIndices.map(_.primaryRowIndexCount).sum
      this.rowIndexSetsCreated = touchedFilesWithNotMatchedRowIndices.flatMap(_.allRowIndexSets)

      logTrace("findModifiedRowsNotMatchedBySource: modified files:\n\t" +
        touchedFilesWithNotMatchedRowIndices.map(_.inputFileName).mkString("\n\t"))

      // Example: matched entries for files A and B, not matched entries for A and C. The result is
      // the not matched entries for A and C plus the matched entry for B.
      if (matchedClauses.nonEmpty) {
        // Files with not matched rows take the place of their matched-only entries.
        val touchedFilesNotMatched = touchedFilesWithNotMatchedRowIndices
          .map(t => t.inputFileName -> t).toMap

        // Keep the matched files that have no not matched rows.
        touchedFilesWithNotMatchedRowIndices ++
          touchedFilesWithMatchedRowIndices
            .filterNot(t => touchedFilesNotMatched.contains(t.inputFileName))
      } else {
        // Without matched clauses, the input matched entries are not returned.
        touchedFilesWithNotMatchedRowIndices
      }
    }
  }

}

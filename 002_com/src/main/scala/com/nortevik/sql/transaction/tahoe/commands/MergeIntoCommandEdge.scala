package com.nortevik.sql.transaction.tahoe.commands

import java.net.URI
import java.util.concurrent.TimeUnit

import com.nortevik.sql.execution.metric.IncrementMetric
import com.nortevik.sql.io.{RowIndexFilter, RowIndexFilterProvider}
import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader.SkipRowGenerator
import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaErrors, DeltaLog, DeltaOperations,
  DeltaTableIdentifier, DeltaTableUtils, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, FileAction}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.commands.merge.LowShuffleMergeExecutor
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex,
  TransactionalWriteOptions}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.util.QueryTag
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.expressions.{Alias, And, Attribute, AttributeReference,
  CaseWhen, Cast, EqualTo, Expression, InputFileName, IsNotNull, IsNull, Literal,
  MonotonicallyIncreasingID, NamedExpression, Not, PredicateHelper}
import org.apache.spark.sql.catalyst.plans.{FullOuter, Inner, LeftAnti, RightOuter}
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, DeltaMergeIntoClause,
  DeltaMergeIntoMatchedClause, DeltaMergeIntoMatchedDeleteClause, DeltaMergeIntoMatchedUpdateClause,
  DeltaMergeIntoNotMatchedBySourceClause, DeltaMergeIntoNotMatchedBySourceDeleteClause,
  DeltaMergeIntoNotMatchedBySourceUpdateClause, DeltaMergeIntoNotMatchedClause,
  DeltaMergeIntoNotMatchedInsertClause, Expand, Filter, Join, JoinHint, LogicalPlan, Project}
import org.apache.spark.sql.execution.TargetFileSizeOption
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.execution.datasources.{FileFormat, LogicalRelation}
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge.FileFormatObjectEdgeOps
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector
import org.apache.spark.sql.functions.{col, max, udf}
import org.apache.spark.sql.types.{BooleanType, StringType, StructType}
import org.apache.spark.util.SerializableConfiguration

/**
 * MERGE INTO a table of the format: the target rows that `condition` matches with rows of `source`
 * are updated or deleted by the first matched clause whose condition holds, the source rows that
 * match no target row are inserted by the first not-matched clause whose condition holds, and the
 * target rows that no source row matches are updated or deleted by the first not-matched-by-source
 * clause whose condition holds.
 *
 * The files holding a matched target row (all the files, with not-matched-by-source clauses) are
 * found by joining the source with the target; they are rewritten with the clauses applied, the
 * inserted rows written beside them, and all is committed as one MERGE. A target row that more
 * than one source row matches fails the merge, unless the only clause is an unconditional
 * matched delete. With the low shuffle merge on, the merge runs as [[LowShuffleMergeExecutor]]
 * does: the unmodified rows of the touched files are kept by their row indexes, and its stats are
 * recorded as the event "delta.dml.merge.stats".
 */
case class MergeIntoCommandEdge(
    source: LogicalPlan,
    target: LogicalPlan,
    targetFileIndex: TahoeFileIndex,
    condition: Expression,
    matchedClauses: Seq[DeltaMergeIntoMatchedClause],
    notMatchedClauses: Seq[DeltaMergeIntoNotMatchedClause],
    notMatchedBySourceClauses: Seq[DeltaMergeIntoNotMatchedBySourceClause],
    migratedSchema: Option[StructType])
  extends LeafRunnableCommand with DeltaCommand with PredicateHelper
  with LowShuffleMergeExecutor {

  import MergeIntoCommand._

  /** The file metadata column a scan with row index filters reads when none is asked for. */
  private val SKIP_ROW_METADATA_COL = "_skip_row_file_metadata"

  @transient protected lazy val sc: SparkContext = SparkContext.getOrCreate()

  /** The log of the target table. */
  @transient protected lazy val targetDeltaLog: DeltaLog = targetFileIndex.deltaLog

  override lazy val metrics: Map[String, SQLMetric] = Map(
    "numSourceRows" -> SQLMetrics.createMetric(sc, "number of source rows"),
    "numTargetRowsInserted" -> SQLMetrics.createMetric(sc, "number of inserted rows"),
    "numTargetRowsUpdated" -> SQLMetrics.createMetric(sc, "number of updated rows"),
    "numTargetRowsDeleted" -> SQLMetrics.createMetric(sc, "number of deleted rows"),
    "numTargetRowsCopied" ->
      SQLMetrics.createMetric(sc, "number of target rows rewritten unmodified"),
    "numTargetFilesBeforeSkipping" ->
      SQLMetrics.createMetric(sc, "number of target files before skipping"),
    "numTargetFilesAdded" -> SQLMetrics.createMetric(sc, "number of files added to target"),
    "numTargetFilesRemoved" -> SQLMetrics.createMetric(sc, "number of files removed from target"),
    "scanTimeMs" -> SQLMetrics.createTimingMetric(sc, "time taken to scan the files for matches"),
    "rewriteTimeMs" -> SQLMetrics.createTimingMetric(sc, "time taken to rewrite the matched files"),
    "numSourceRowsInSecondScan" ->
      SQLMetrics.createMetric(sc, "number of source rows read in the second scan"),
    "numTargetRowsMatchedDeleted" ->
      SQLMetrics.createMetric(sc, "number of rows deleted by a matched clause"),
    "numTargetRowsNotMatchedBySourceDeleted" ->
      SQLMetrics.createMetric(sc, "number of rows deleted by a not matched by source clause"),
    "numTargetBytesBeforeSkipping" ->
      SQLMetrics.createMetric(sc, "number of target bytes before skipping"),
    "numTargetFilesAfterSkipping" ->
      SQLMetrics.createMetric(sc, "number of target files after skipping"),
    "numTargetBytesAfterSkipping" ->
      SQLMetrics.createMetric(sc, "number of target bytes after skipping"),
    "numTargetPartitionsAfterSkipping" ->
      SQLMetrics.createMetric(sc, "number of target partitions after skipping"),
    "numTargetBytesAdded" -> SQLMetrics.createMetric(sc, "number of bytes added to target"),
    "numTargetBytesRemoved" -> SQLMetrics.createMetric(sc, "number of bytes removed from target"),
    "numTargetPartitionsRemovedFrom" ->
      SQLMetrics.createMetric(sc, "number of target partitions files were removed from"),
    "numTargetChangeFilesAdded" -> SQLMetrics.createMetric(sc, "number of change data files added"),
    "numTargetChangeFileBytes" ->
      SQLMetrics.createMetric(sc, "number of bytes of change data files added"),
    "numTargetBytesRewrittenUnmodified" ->
      SQLMetrics.createMetric(sc, "number of bytes of unmodified rows rewritten"),
    "numTargetPartitionsWithUnmodifiedRewrites" ->
      SQLMetrics.createMetric(sc, "number of target partitions with unmodified rows rewritten"),
    "numTargetFilesSkippedDuringWriteUnmodified" ->
      SQLMetrics.createMetric(sc, "number of touched files whose unmodified rows were not written"),
    "numEmptyTargetFilesSkippedDuringWriteUnmodified" ->
      SQLMetrics.createMetric(sc, "number of touched files replaced in full"),
    "numUnchangedTargetFilesSkippedDuringWriteUnmodified" ->
      SQLMetrics.createMetric(sc, "number of touched files left unchanged"),
    "numTargetFilesMixedIntoWriteModified" ->
      SQLMetrics.createMetric(sc, "number of files whose unmodified rows were mixed in"),
    "numTargetPartitionsWithFilesMixedIntoWriteModified" ->
      SQLMetrics.createMetric(sc, "number of partitions with unmodified rows mixed in"),
    "estNumTargetBytesMixedIntoWriteModified" ->
      SQLMetrics.createMetric(sc, "estimated number of bytes of unmodified rows mixed in"),
    "findNotMatchedRowsTimeMs" ->
      SQLMetrics.createTimingMetric(sc, "time taken to find the rows not matched by source"),
    "updateDeletionVectorsTimeMs" ->
      SQLMetrics.createTimingMetric(sc, "time taken to update deletion vectors"),
    "writeUnmodifiedTimeMs" ->
      SQLMetrics.createTimingMetric(sc, "time taken to write the unmodified rows"),
    "writeModifiedTimeMs" ->
      SQLMetrics.createTimingMetric(sc, "time taken to write the modified rows"),
    "cleanupTempDeletionVectorsTimeMs" ->
      SQLMetrics.createTimingMetric(sc, "time taken to delete temporary deletion vectors")) ++
    deletionVectorMetrics

  /** The deletion vector metrics of a low shuffle merge, their names prefixed with Target. */
  @transient protected lazy val deletionVectorMetrics: Map[String, SQLMetric] =
    RowIndexSetCommandHelper.createPersistentDeletionVectorsMetrics(sc, addTargetPrefix = true)

  /**
   * Whether the files are skipped by the predicates of the matched clauses: only without
   * not-matched-by-source clauses, which read the target rows no source row matches.
   */
  protected def shouldSkipDataOnMatchedPredicates(spark: SparkSession): Boolean =
    spark.conf.get(DeltaSQLConf.MERGE_SKIP_DATA_WITH_MATCHED_PREDICATES) &&
      notMatchedBySourceClauses.isEmpty

  /**
   * Runs `thunk`, a step of the merge, recorded as the operation "delta.dml.merge.<extraOpType>";
   * its jobs run under the progress status of `queryTag`, described by `status`, and the time it
   * takes is added to the metric `sqlMetricName`, when given.
   */
  protected def recordMergeOperation[A](
      extraOpType: String = "",
      status: String = null,
      sqlMetricName: String = null,
      queryTag: QueryTag.QueryTag = QueryTag.DELTA_MERGE)(thunk: => A): A = {
    val opType = if (extraOpType.isEmpty) "delta.dml.merge" else s"delta.dml.merge.$extraOpType"
    withStatusCode(queryTag.toString, status) {
      recordDeltaOperation(targetDeltaLog, opType) {
        val startTimeNs = System.nanoTime()
        val result = thunk
        if (sqlMetricName != null) {
          metrics(sqlMetricName) += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)
        }
        result
      }
    }
  }

  /** Whether the merge only inserts: it has no clause that changes target rows. */
  protected lazy val isInsertOnly: Boolean =
    matchedClauses.isEmpty && notMatchedBySourceClauses.isEmpty

  /** Whether the merge inserts rows. */
  protected lazy val includesInserts: Boolean = notMatchedClauses.nonEmpty

  /** Whether the only clause deletes every matched row, whichever source rows match it. */
  protected lazy val isOnlyOneUnconditionalDelete: Boolean = matchedClauses match {
    case Seq(DeltaMergeIntoMatchedDeleteClause(None)) => true
    case _ => false
  }

  override def run(spark: SparkSession): Seq[Row] = {
    val deltaTxn = startExistingTableTransaction(
      spark, DeltaTableIdentifier(path = Some(targetDeltaLog.dataPath.toString)))
    OptimisticTransaction.withActive(deltaTxn) {
      // The low shuffle merge, when on and the target can be read by row index, else the plain one.
      val actions = if (canUseLowShuffleMerge(spark, deltaTxn.metadata)._1) {
        runLowShuffleMerge(spark, deltaTxn)
      } else {
        val candidateFiles = deltaTxn.snapshot.allFiles.collect().toSeq
        metrics("numTargetFilesBeforeSkipping") += candidateFiles.size
        val (touchedFiles, addedFiles) = if (isInsertOnly) {
          (Nil, writeOnlyInserts(spark, deltaTxn, candidateFiles))
        } else {
          val touchedFiles = findTouchedFilesOfMatches(spark, deltaTxn, candidateFiles)
          // With no touched file and nothing to insert there is nothing to write.
          if (touchedFiles.isEmpty && !includesInserts) {
            (Nil, Nil)
          } else {
            (touchedFiles, writeAllChanges(spark, deltaTxn, touchedFiles))
          }
        }
        val timestamp = System.currentTimeMillis()
        val removedFiles = touchedFiles.map(_.removeWithTimestamp(timestamp))
        val (addFiles, cdcFiles) = DMLUtils.partitionCDCFiles(addedFiles)
        metrics("numTargetFilesRemoved") += removedFiles.size
        metrics("numTargetFilesAdded") += addFiles.size
        metrics("numTargetChangeFilesAdded") += cdcFiles.size
        removedFiles ++ addedFiles
      }
      lowShuffleMergeStats.foreach(stats =>
        recordDeltaEvent(targetDeltaLog, "delta.dml.merge.stats", data = stats))
      deltaTxn.commit(actions, DeltaOperations.Merge(
        predicate = Some(condition),
        updatePredicate = matchedClauses.collectFirst {
          case DeltaMergeIntoMatchedUpdateClause(c, _) => c
        }.flatten,
        deletePredicate = matchedClauses.collectFirst {
          case DeltaMergeIntoMatchedDeleteClause(c) => c
        }.flatten,
        insertPredicate = notMatchedClauses.collectFirst {
          case DeltaMergeIntoNotMatchedInsertClause(c, _) => c
        }.flatten,
        matchedPredicates = matchedClauses.map(_.condition.getOrElse(Literal.TrueLiteral)),
        notMatchedPredicates = notMatchedClauses.map(_.condition.getOrElse(Literal.TrueLiteral)),
        notMatchedBySourcePredicates =
          notMatchedBySourceClauses.map(_.condition.getOrElse(Literal.TrueLiteral))))
    }
    // A catalog table's relation, cached with the snapshot it read, is read anew.
    target.collectFirst { case LogicalRelation(_, _, Some(catalogTable), _) => catalogTable }
      .foreach(ct => spark.catalog.refreshTable(ct.identifier.quotedString))
    Nil
  }

  /**
   * The files holding a target row that a source row matches; all of `candidateFiles` when
   * not-matched-by-source clauses change the rows no source row matches.
   */
  private def findTouchedFilesOfMatches(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      candidateFiles: Seq[AddFile]): Seq[AddFile] = recordMergeOperation(
    "findTouchedFiles",
    "MERGE operation - scanning files for matches",
    "scanTimeMs",
    QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES) {
    val fileName = Alias(InputFileName(), FILE_NAME_COL)()
    val rowId = Alias(MonotonicallyIncreasingID(), ROW_ID_COL)()
    val targetPlan = buildTargetPlanWithFiles(spark, deltaTxn, candidateFiles)
    val targetWithIds = Project(targetPlan.output ++ Seq(fileName, rowId), targetPlan)
    val joined = Join(source, targetWithIds, Inner, Some(condition), JoinHint.NONE)
    val matches = DatasetEdge.ofRows(spark,
      Project(Seq(fileName.toAttribute, rowId.toAttribute), joined))
    // The most source rows that match one target row, by file.
    val maxMatchesByFile = matches.groupBy(FILE_NAME_COL, ROW_ID_COL).count()
      .groupBy(FILE_NAME_COL).agg(max(col("count")))
      .collect()
      .map(row => row.getString(0) -> row.getLong(1))
    throwErrorOnMultipleMatches(maxMatchesByFile.exists(_._2 > 1), spark)

    if (notMatchedBySourceClauses.nonEmpty) {
      candidateFiles
    } else {
      val dataPath = targetDeltaLog.dataPath
      val nameToAddFileMap = generateCandidateFileMap(dataPath, candidateFiles)
      maxMatchesByFile.toSeq.map { case (name, _) =>
        getTouchedFile(dataPath, new Path(new URI(name)).toString, nameToAddFileMap)
      }
    }
  }

  /**
   * Fails the merge when a target row was matched by more than one source row, since the clauses
   * applied to it would then depend on which source row came first. An unconditional delete, the
   * only clause, deletes the row all the same.
   */
  protected def throwErrorOnMultipleMatches(
      hasMultipleMatches: Boolean,
      spark: SparkSession): Unit = {
    if (hasMultipleMatches && !isOnlyOneUnconditionalDelete) {
      throw DeltaErrors.multipleSourceRowMatchingTargetRowInMergeException()
    }
  }

  /**
   * Writes the rows of the merge: the rows of `touchedFiles` with the clauses applied, and the
   * inserted rows; on a table with change data feed, also the change data of the rows the
   * clauses changed. Returns the new files.
   */
  private def writeAllChanges(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      touchedFiles: Seq[AddFile]): Seq[FileAction] = recordMergeOperation(
    "writeAllChanges",
    s"MERGE operation - Rewriting ${touchedFiles.size} files",
    "rewriteTimeMs",
    QueryTag.DELTA_MERGE_WRITE_MODIFIED) {
    val (joined, sourcePresent, targetPresent, targetOutput) =
      joinSourceWithTarget(spark, deltaTxn, touchedFiles, "numSourceRows")
    val isSourceRowPresent = IsNotNull(sourcePresent)
    val isTargetRowPresent = IsNotNull(targetPresent)
    val copy = RowOutcome(targetOutput, dropped = false, "numTargetRowsCopied")
    val outcomes =
      // Matched rows: the first matched clause that applies, else the row as it is.
      matchedClauses.map(clause =>
        And(And(isSourceRowPresent, isTargetRowPresent), conditionOf(clause)) ->
          clauseOutcome(clause, targetOutput)) ++
        Seq(And(isSourceRowPresent, isTargetRowPresent) -> copy) ++
        // Source rows that match no target row: the first insert that applies, else none.
        notMatchedClauses.map(clause =>
          And(And(isSourceRowPresent, IsNull(targetPresent)), conditionOf(clause)) ->
            clauseOutcome(clause, targetOutput)) ++
        // Target rows that no source row matches: the first clause that applies, else the row.
        notMatchedBySourceClauses.map(clause =>
          And(And(IsNull(sourcePresent), isTargetRowPresent), conditionOf(clause)) ->
            clauseOutcome(clause, targetOutput)) ++
        Seq(And(IsNull(sourcePresent), isTargetRowPresent) -> copy)
    if (DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(deltaTxn.metadata)) {
      deltaTxn.writeFiles(outputRows(spark, joined, outcomes, targetOutput, withChanges = true),
        TransactionalWriteOptions(), isOptimize = false, tagWithPartitionId = false)
    } else {
      deltaTxn.writeFiles(outputRows(spark, joined, outcomes, targetOutput))
    }
  }

  /**
   * Writes the source rows that match no target row of `candidateFiles`, as the first insert
   * clause that applies makes them. Returns the new files.
   */
  protected def writeOnlyInserts(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      candidateFiles: Seq[AddFile]): Seq[AddFile] = {
    val targetPlan = buildTargetPlanWithFiles(spark, deltaTxn, candidateFiles)
    val notMatched = Join(countedSource, targetPlan, LeftAnti, Some(condition), JoinHint.NONE)
    val outcomes = notMatchedClauses.map(clause =>
      conditionOf(clause) -> clauseOutcome(clause, targetPlan.output))
    deltaTxn.writeFiles(outputRows(spark, notMatched, outcomes, targetPlan.output))
  }

  /**
   * Writes the source rows, as the first insert clause that applies makes them, and returns the
   * actions to commit; with `filterMatchedRows`, only those that match no target row. The source
   * rows read are counted in the metric `numSourceRowsMetric`.
   */
  protected def writeOnlyInserts(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      filterMatchedRows: Boolean,
      numSourceRowsMetric: String): Seq[FileAction] = {
    val targetOutput = target.output
    val sourcePlan = countedSource(numSourceRowsMetric)
    val inserted = if (filterMatchedRows) {
      val targetPlan = buildTargetPlanWithFiles(spark, deltaTxn, deltaTxn.filterFiles(Nil))
      Join(sourcePlan, targetPlan, LeftAnti, Some(condition), JoinHint.NONE)
    } else {
      sourcePlan
    }
    val outcomes = notMatchedClauses.map(clause =>
      conditionOf(clause) -> clauseOutcome(clause, targetOutput))
    deltaTxn.writeFiles(outputRows(spark, inserted, outcomes, targetOutput))
  }

  /**
   * The rows that the clauses change or insert, reading `files` of the target: the matched rows a
   * matched clause applies to, the target rows no source row matches that a not-matched-by-source
   * clause applies to (all the files the transaction reads are read then), and the inserted
   * source rows. A row no clause applies to is left out: it is written with the unmodified rows.
   * On a table with change data feed, the change data of these rows comes with them.
   * Deleted rows are counted only with `countDeletedRows`; the source rows read are counted in
   * the metric `numSourceRowsMetric`.
   */
  protected def buildModifiedRowsDF(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      files: Seq[AddFile],
      countDeletedRows: Boolean,
      numSourceRowsMetric: String): DataFrame = {
    val targetFiles = if (notMatchedBySourceClauses.nonEmpty) deltaTxn.filterFiles(Nil) else files
    val (joined, sourcePresent, targetPresent, targetOutput) =
      joinSourceWithTarget(spark, deltaTxn, targetFiles, numSourceRowsMetric)
    val isSourceRowPresent = IsNotNull(sourcePresent)
    val isTargetRowPresent = IsNotNull(targetPresent)
    def outcomeOf(clause: DeltaMergeIntoClause): RowOutcome = {
      val outcome = clauseOutcome(clause, targetOutput)
      if (outcome.dropped && !countDeletedRows) outcome.copy(metricName = null) else outcome
    }
    val outcomes =
      matchedClauses.map(clause =>
        And(And(isSourceRowPresent, isTargetRowPresent), conditionOf(clause)) ->
          outcomeOf(clause)) ++
        notMatchedClauses.map(clause =>
          And(And(isSourceRowPresent, IsNull(targetPresent)), conditionOf(clause)) ->
            outcomeOf(clause)) ++
        notMatchedBySourceClauses.map(clause =>
          And(And(IsNull(sourcePresent), isTargetRowPresent), conditionOf(clause)) ->
            outcomeOf(clause))
    outputRows(spark, joined, outcomes, targetOutput,
      withChanges = DeltaConfigs.CHANGE_DATA_FEED.fromMetaData(deltaTxn.metadata))
  }

  /**
   * Writes the rows of `data` as new files of the table and returns the actions to commit; with
   * `shouldForceOptWrite` as an optimized write, and with `tagWithPartitionId` each file tagged
   * with the partition of `data` whose rows it holds.
   */
  protected def writeFiles(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      data: DataFrame,
      shouldForceOptWrite: Boolean,
      tagWithPartitionId: Boolean): Seq[FileAction] =
    deltaTxn.writeFiles(
      data, TransactionalWriteOptions(Some(shouldForceOptWrite)), false, tagWithPartitionId)

  /**
   * The source rows, counted in the metric `numSourceRowsMetric`, joined on the merge condition
   * with the target rows of `files`, each side with a column that is true where it has a row. The
   * target rows are all kept; the source rows only when they may be inserted. Returns the join,
   * the source's and the target's presence column, and the target's columns.
   */
  private def joinSourceWithTarget(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      files: Seq[AddFile],
      numSourceRowsMetric: String): (LogicalPlan, Attribute, Attribute, Seq[Attribute]) = {
    val sourcePresent = Alias(Literal.TrueLiteral, SOURCE_ROW_PRESENT_COL)()
    val targetPresent = Alias(Literal.TrueLiteral, TARGET_ROW_PRESENT_COL)()
    val sourcePlan = Project(source.output :+ sourcePresent, countedSource(numSourceRowsMetric))
    val targetPlan = buildTargetPlanWithFiles(spark, deltaTxn, files)
    val joinType = if (includesInserts) FullOuter else RightOuter
    val joined = Join(
      sourcePlan,
      Project(targetPlan.output :+ targetPresent, targetPlan),
      joinType,
      Some(condition),
      JoinHint.NONE)
    (joined, sourcePresent.toAttribute, targetPresent.toAttribute, targetPlan.output)
  }

  /** The source, counting its rows in numSourceRows as they are read. */
  private def countedSource: LogicalPlan = countedSource("numSourceRows")

  /** The source, counting its rows in the metric `metricName` as they are read. */
  private def countedSource(metricName: String): LogicalPlan =
    Filter(incrementMetricAndReturnBool(metricName, valueToReturn = true), source)

  /** `valueToReturn`, adding one to the metric `name` for each row it is evaluated on. */
  protected def incrementMetricAndReturnBool(name: String, valueToReturn: Boolean): Expression =
    IncrementMetric(Literal(valueToReturn), metrics(name))

  /** The rows of the source. */
  protected def getSourceDF(): DataFrame = DatasetEdge.ofRows(SparkSession.active, source)

  /**
   * The conjuncts of the merge condition that refer to the target's columns alone: a target row
   * that fails one of them matches no source row.
   */
  protected def getTargetOnlyPredicates(spark: SparkSession): Seq[Expression] =
    splitConjunctivePredicates(condition).filter { predicate =>
      predicate.references.nonEmpty && predicate.references.subsetOf(target.outputSet)
    }

  private def conditionOf(clause: DeltaMergeIntoClause): Expression =
    clause.condition.getOrElse(Literal.TrueLiteral)

  /**
   * What becomes of a row: the values of the target columns it is written with (none when it is
   * dropped), the metric that counts it (none when null), and the change types of the change
   * data it gives.
   */
  private case class RowOutcome(
      values: Seq[Expression],
      dropped: Boolean,
      metricName: String,
      changeTypes: Seq[String] = Nil)

  /** The outcome of a row that `clause` applies to. */
  private def clauseOutcome(
      clause: DeltaMergeIntoClause,
      targetOutput: Seq[Attribute]): RowOutcome = {
    val assigned = clause.actions.collect {
      case Assignment(key: Attribute, value) => key.exprId -> value
    }.toMap
    def valuesOr(unassigned: Attribute => Expression): Seq[Expression] = targetOutput.map { a =>
      assigned.get(a.exprId).map { value =>
        if (value.dataType == a.dataType) value else Cast(value, a.dataType)
      }.getOrElse(unassigned(a))
    }
    clause match {
      case _: DeltaMergeIntoMatchedUpdateClause | _: DeltaMergeIntoNotMatchedBySourceUpdateClause =>
        RowOutcome(valuesOr(a => a), dropped = false, "numTargetRowsUpdated",
          Seq(CDCReader.CDC_TYPE_UPDATE_PREIMAGE, CDCReader.CDC_TYPE_UPDATE_POSTIMAGE))
      case _: DeltaMergeIntoMatchedDeleteClause | _: DeltaMergeIntoNotMatchedBySourceDeleteClause =>
        RowOutcome(Nil, dropped = true, "numTargetRowsDeleted", Seq(CDCReader.CDC_TYPE_DELETE))
      case _: DeltaMergeIntoNotMatchedInsertClause =>
        RowOutcome(valuesOr(a => Literal(null, a.dataType)), dropped = false,
          "numTargetRowsInserted", Seq(CDCReader.CDC_TYPE_INSERT))
    }
  }

  /**
   * The rows of `joined` as the first of `outcomes` whose predicate holds makes them, with the
   * columns of `targetOutput`; a row that no predicate holds for, or whose outcome drops it, is
   * not written. Each row adds one to the metric of its outcome. `withChanges` adds the change
   * type column: null on the rows written, and the change data of each row's outcome after them,
   * the update preimage and the deleted row being the target row as it was read.
   */
  private def outputRows(
      spark: SparkSession,
      joined: LogicalPlan,
      outcomes: Seq[(Expression, RowOutcome)],
      targetOutput: Seq[Attribute],
      withChanges: Boolean = false): DataFrame = {
    val dropped = Alias(CaseWhen(
      outcomes.map { case (predicate, outcome) =>
        predicate -> (if (outcome.metricName == null) Literal(outcome.dropped)
          else IncrementMetric(Literal(outcome.dropped), metrics(outcome.metricName)))
      },
      Literal.TrueLiteral), ROW_DROPPED_COL)()
    val columns: Seq[NamedExpression] = targetOutput.zipWithIndex.map { case (a, i) =>
      Alias(CaseWhen(
        outcomes.map { case (predicate, outcome) =>
          predicate -> outcome.values.lift(i).getOrElse(Literal(null, a.dataType))
        },
        Literal(null, a.dataType)), a.name)()
    }
    if (withChanges) {
      // One pass over the joined rows: each row is expanded into its written row and its changes.
      val outcomeIndex = Alias(CaseWhen(
        outcomes.zipWithIndex.map { case ((predicate, _), i) => predicate -> Literal(i) },
        Literal(-1)), ROW_OUTCOME_COL)()
      val rows = Project(joined.output ++ columns :+ dropped :+ outcomeIndex, joined)
      val written = columns.map(_.toAttribute)
      val changeType = AttributeReference(CDCReader.CDC_TYPE_COLUMN_NAME, StringType)()
      val kept = AttributeReference(ROW_KEPT_COL, BooleanType)()
      val changes = outcomes.zipWithIndex.flatMap { case ((_, outcome), i) =>
        outcome.changeTypes.map { cdcType =>
          val values = if (cdcType == CDCReader.CDC_TYPE_UPDATE_PREIMAGE ||
            cdcType == CDCReader.CDC_TYPE_DELETE) targetOutput else written
          values :+ Literal(cdcType) :+ EqualTo(outcomeIndex.toAttribute, Literal(i))
        }
      }
      val projections =
        (written :+ CDCReader.CDC_TYPE_NOT_CDC :+ Not(dropped.toAttribute)) +: changes
      val output = written.map(_.newInstance()) :+ changeType :+ kept
      return DatasetEdge.ofRows(spark,
        Project(output.init, Filter(kept, Expand(projections, output, rows))))
    }
    val rows = Project(columns :+ dropped, joined)
    DatasetEdge.ofRows(spark,
      Project(columns.map(_.toAttribute), Filter(Not(dropped.toAttribute), rows)))
  }

  /** A plan that reads `files` of the target with the target's columns and expression ids. */
  protected def buildTargetPlanWithFiles(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      files: Seq[AddFile]): LogicalPlan =
    buildBaseRelation(spark, deltaTxn.snapshot, "merge", target, files)

  /**
   * The rows of `files` of the target, as [[buildTargetPlanWithIndex]] reads them, the rows each
   * file's filter in `rowIndexFilters` marks being flagged to skip, and the files written from
   * them sized as `targetFileSizeOption` tells.
   */
  protected def buildTargetPlanWithFiles(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      files: Seq[AddFile],
      columnsToDrop: Seq[String] = Nil,
      dynamicPartitionOnly: Boolean = false,
      rowIndexFilters: Option[Map[String, RowIndexFilterProvider]] = None,
      fileMetadataColumn: Option[String] = None,
      readDeletionVectors: Boolean = false,
      targetFileSizeOption: TargetFileSizeOption = TargetFileSizeOption.Ignore): DataFrame = {
    val deltaLog = deltaTxn.deltaLog
    val fileIndex = new TahoeBatchFileIndex(spark, "merge", files, deltaLog, deltaLog.dataPath,
      deltaTxn.snapshot, rowIndexFilters, targetFileSizeOption)
    rowIndexFilters match {
      case None =>
        buildTargetPlanWithIndex(spark, deltaTxn, fileIndex, columnsToDrop, dynamicPartitionOnly,
          fileMetadataColumn, readDeletionVectors)
      case Some(filters) =>
        // The skip column is computed from each row's file path and row index, as the filter of
        // its file marks it.
        val metadataColumn = fileMetadataColumn.getOrElse(SKIP_ROW_METADATA_COL)
        val scan = buildTargetPlanWithIndex(spark, deltaTxn, fileIndex, columnsToDrop,
          dynamicPartitionOnly, Some(metadataColumn), readDeletionVectors)
        val skipRow = udf(new SkipRowFunction(filters,
          new SerializableConfiguration(deltaLog.newDeltaHadoopConf())))
        val withSkipRow = scan.withColumn(SkipRowGenerator.SKIP_COLUMN_NAME, skipRow(
          col(s"$metadataColumn.${FileFormat.FILE_PATH}"),
          col(s"$metadataColumn.${FileFormat.ROW_INDEX}")))
        if (fileMetadataColumn.isEmpty) withSkipRow.drop(metadataColumn) else withSkipRow
    }
  }

  /**
   * The rows of the target that `fileIndex` lists, without the columns `columnsToDrop`, with the
   * file metadata of each row (file path, row index) as a last column named `fileMetadataColumn`
   * when given. With `readDeletionVectors` that metadata also holds the id (the descriptor, as
   * JSON) of the deletion vector of the row's file, null for a file without one. With
   * `dynamicPartitionOnly` only dynamic partition pruning narrows the files.
   */
  protected def buildTargetPlanWithIndex(
      spark: SparkSession,
      deltaTxn: OptimisticTransaction,
      fileIndex: TahoeFileIndex,
      columnsToDrop: Seq[String] = Nil,
      dynamicPartitionOnly: Boolean = false,
      fileMetadataColumn: Option[String] = None,
      readDeletionVectors: Boolean = false): DataFrame =
    buildTargetDataFrame(spark, target, fileIndex, columnsToDrop, dynamicPartitionOnly,
      fileMetadataColumn, readDeletionVectors)
}

/**
 * Whether the row at a row index of a file is skipped: as the row index filter of the file in
 * `filters`, by file path, marks it; a file without a filter skips no row. Each filter is read
 * once per task.
 */
private[tahoe] class SkipRowFunction(
    filters: Map[String, RowIndexFilterProvider],
    hadoopConf: SerializableConfiguration) extends ((String, Long) => Boolean) with Serializable {

  @transient private lazy val retrieved =
    scala.collection.mutable.Map.empty[String, Option[RowIndexFilter]]

  @transient private lazy val vector = new OnHeapColumnVector(1, BooleanType)

  override def apply(path: String, rowIndex: Long): Boolean = {
    val filter =
      retrieved.getOrElseUpdate(path, filters.get(path).map(_.retrieve(hadoopConf.value)))
    filter.exists { f =>
      f.materializeIntoVector(rowIndex, rowIndex + 1, vector)
      vector.getBoolean(0)
    }
  }
}

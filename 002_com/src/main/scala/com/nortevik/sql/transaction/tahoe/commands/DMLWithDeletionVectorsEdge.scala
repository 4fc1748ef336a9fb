package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{OptimisticTransaction, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.DMLUtils.DMLFileActions
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper.{
  DMLContext, DMLMutableMetrics, TARGET_FILE_METADATA}
import com.nortevik.sql.transaction.tahoe.files.TahoeBatchFileIndex
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.util.QueryTag

import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.metric.SQLMetricsEdge.{createMetric, createTimingMetric}

/**
 * DELETE and UPDATE writing deletion vectors: the rows of the target on which a condition holds
 * are found by their row indexes, and the files holding them get deletion vectors marking those
 * rows deleted in place of being rewritten.
 */
trait DMLWithDeletionVectorsEdge extends DeltaEdgeCommand {

  /**
   * Whether the command of `context` writes deletion vectors in `txn`: its setting is on, the
   * table allows deletion vectors and its schema can be read with row indexes.
   */
  protected def shouldWriteDeletionVectors(
      spark: SparkSession,
      txn: OptimisticTransaction,
      context: DMLWithDeletionVectorsContext): Boolean =
    RowIndexSetCommandHelper.persistentDeletionVectorsWritable(spark, txn, context.commandConf)

  /**
   * Marks the rows of `candidateFiles` of `target` on which `condition` holds deleted: each file
   * holding such a row gets a deletion vector of them (joined with the one it had), and a file
   * all of whose rows are then deleted is removed. The metrics of `context` count them.
   */
  protected def markRowsDeleted(
      spark: SparkSession,
      txn: OptimisticTransaction,
      context: DMLWithDeletionVectorsContext,
      target: LogicalPlan,
      candidateFiles: Seq[AddFile],
      condition: Expression): DMLFileActions = {
    val helper = new RowIndexSetCommandHelper(spark, txn, context)
    val deltaLog = txn.deltaLog
    val fileIndex = new TahoeBatchFileIndex(
      spark, context.actionType, candidateFiles, deltaLog, deltaLog.dataPath, txn.snapshot)
    val targetDf = buildTargetDataFrame(spark, target, fileIndex, Nil,
      dynamicPartitionOnly = true, Some(TARGET_FILE_METADATA), readDeletionVectors = true)
    val touchedFiles = helper.findTouchedFiles(targetDf, fileIndex, condition)
    val actions = helper.processUnmodifiedData(touchedFiles, targetPlan = target)
    helper.cleanUpRowIndexSets(touchedFiles)
    val metrics = context.dmlMetrics
    metrics.rowIndexSetsUsed = true
    metrics.persistentDeletionVectorsUsed = true
    metrics.update(actions, txn.metadata.partitionColumns.nonEmpty,
      shouldWriteDeletionVectors = true)
    actions
  }

  /**
   * The deletion vector metrics that [[markRowsDeleted]] counted in `context`, by the names of
   * [[RowIndexSetCommandHelper.createPersistentDeletionVectorsMetrics]]; empty when it did not
   * run.
   */
  protected def deletionVectorMetrics(
      spark: SparkSession,
      context: DMLWithDeletionVectorsContext): Map[String, Long] = {
    if (!context.dmlMetrics.persistentDeletionVectorsUsed) {
      return Map.empty
    }
    val metrics =
      RowIndexSetCommandHelper.createPersistentDeletionVectorsMetrics(spark.sparkContext)
    context.dmlMetrics.addAllToSqlMetricsMap(metrics)
    context.dmlMetrics.writeDeletionVectorsTimeMsMetric.foreach { time =>
      metrics("writeDeletionVectorsTimeMs").set(time.value)
    }
    metrics.mapValues(_.value).toMap
  }

  /** Why the command of `context` does not write deletion vectors to `snapshot`, if it doesn't. */
  protected def deletionVectorsDisabledReason(
      spark: SparkSession,
      snapshot: Snapshot,
      context: DMLWithDeletionVectorsContext): Option[String] =
    RowIndexSetCommandHelper.persistentDeletionVectorsDisabledReason(
      spark, snapshot, context.commandConf).map(_.toString)
}

/**
 * The context of a DELETE (`actionType` "delete") or an UPDATE ("update") writing deletion
 * vectors, with the metrics it counts.
 */
case class DMLWithDeletionVectorsContext(spark: SparkSession, actionType: String)
  extends DMLContext {

  private val isDelete = actionType == "delete"

  /** The setting that turns deletion vectors on for the command. */
  val commandConf: ConfigEntry[Boolean] =
    if (isDelete) {
      DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS
    } else {
      DeltaSQLConf.UPDATE_USE_PERSISTENT_DELETION_VECTORS
    }

  override val opType: String = s"delta.dml.$actionType"
  override val cdcType: String = if (isDelete) CDCReader.CDC_TYPE_DELETE else null
  override val shouldWriteDeletionVectors: Boolean = true
  override val disableOwUnpartitionedConfig: ConfigEntry[Boolean] =
    DeltaSQLConf.DELETE_NO_COMPACTION
  override val FINDING_TOUCHED_FILES_MSG: String =
    s"${actionType.capitalize}: finding touched files"
  override def rewritingFilesMsg(numFilesToRewrite: Long): String =
    s"${actionType.capitalize}: rewriting $numFilesToRewrite files"
  override val findingFilesQPLTag: QueryTag.QueryTag =
    if (isDelete) QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES
    else QueryTag.DELTA_UPDATE_FIND_TOUCHED_FILES
  override val rewritingQPLTag: QueryTag.QueryTag =
    if (isDelete) QueryTag.DELTA_DELETE_REWRITE_FILES else QueryTag.DELTA_UPDATE_REWRITE_FILES

  override val dmlMetrics: DMLMutableMetrics = new DMLMutableMetrics() {
    private val copiedRows = createMetric(spark.sparkContext, "number of rows copied")
    private val writeTime =
      createTimingMetric(spark.sparkContext, "time taken to write deletion vectors", 0L)
    override def setNumMatchedRows(matchedRows: Long): Unit = numMatchedRows = matchedRows
    override def numCopiedRowsSQLMetric: SQLMetric = copiedRows
    override def writeDeletionVectorsTimeMsMetric: Option[SQLMetric] = Some(writeTime)
  }

  /** The number of rows on which the command's condition held, once its files are found. */
  var numMatchedRows: Long = 0L
}

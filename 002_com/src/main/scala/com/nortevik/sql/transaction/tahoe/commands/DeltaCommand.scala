package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe.{
  DeltaErrors,
  DeltaLog,
  DeltaTableIdentifier,
  DeltaTableUtils,
  OptimisticTransaction,
  Snapshot
}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.deletionvectors.ApplyDeletionVectors
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.execution.datasources.{FileFormat, HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge.FileFormatObjectEdgeOps
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.functions.{col, input_file_name, udf}

/** Helpers of the commands that rewrite files of a table. */
trait DeltaCommand extends DeltaLogging {

  /** The log of `tableId` and its latest snapshot; `tableId` must be a table of the format. */
  protected def getExistingTable(
      sparkSession: SparkSession,
      tableId: DeltaTableIdentifier): (DeltaLog, Snapshot) = {
    val (deltaLog, snapshot) = tableId.getDeltaLogWithSnapshot(sparkSession)
    if (!deltaLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(tableId)
    }
    (deltaLog, snapshot)
  }

  /** A transaction on `tableId`, which must be a table of the format. */
  protected def startExistingTableTransaction(
      sparkSession: SparkSession,
      tableId: DeltaTableIdentifier): OptimisticTransaction = {
    val txn = tableId.getDeltaLog(sparkSession).startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(tableId)
    }
    txn
  }

  /**
   * The candidate files by their absolute path under the table root `basePath`, the form in which
   * a scan names the file it read.
   */
  def generateCandidateFileMap(
      basePath: Path,
      candidateFiles: Seq[AddFile]): Map[String, AddFile] = {
    val nameToAddFileMap = candidateFiles.map { add =>
      new Path(basePath, new Path(add.path)).toString -> add
    }.toMap
    assert(nameToAddFileMap.size == candidateFiles.length,
      s"File name collisions found among:\n${candidateFiles.map(_.path).mkString("\n")}")
    nameToAddFileMap
  }

  /**
   * The candidate file that `filePath` (absolute, or relative to `basePath`) names; it must be
   * one of `nameToAddFileMap`.
   */
  def getTouchedFile(
      basePath: Path,
      filePath: String,
      nameToAddFileMap: Map[String, AddFile]): AddFile = {
    val absolutePath = new Path(basePath, new Path(filePath)).toString
    nameToAddFileMap.getOrElse(absolutePath, throw new IllegalStateException(
      s"File ($absolutePath) to be rewritten not found among candidate files:\n" +
        nameToAddFileMap.keys.mkString("\n")))
  }

  /**
   * `target`, a plan over the table's relation, reading only `files` of `snapshot` (an operation
   * of kind `actionType`), with the same output attributes, so expressions over `target` apply.
   */
  def buildBaseRelation(
      spark: SparkSession,
      snapshot: Snapshot,
      actionType: String,
      target: LogicalPlan,
      files: Seq[AddFile]): LogicalPlan = {
    val deltaLog = snapshot.deltaLog
    target transformUp {
      case l @ LogicalRelation(fsRelation: HadoopFsRelation, _, _, _)
          if fsRelation.location.isInstanceOf[TahoeFileIndex] =>
        val index = new TahoeBatchFileIndex(
          spark, actionType, files, deltaLog, deltaLog.dataPath, snapshot)
        l.copy(relation = fsRelation.copy(location = index)(spark))
    }
  }

  /**
   * The rows of `target` (a plan over the table's relation) that `fileIndex` lists, without the
   * columns `columnsToDrop`, with the file metadata of each row (file path, row index) as a last
   * column named `fileMetadataColumn` when given. With `readDeletionVectors` that metadata also
   * holds the id (the descriptor, as JSON) of the deletion vector of the row's file, null for a
   * file without one. With `dynamicPartitionOnly` only dynamic partition pruning narrows the files.
   */
  def buildTargetDataFrame(
      spark: SparkSession,
      target: LogicalPlan,
      fileIndex: TahoeFileIndex,
      columnsToDrop: Seq[String],
      dynamicPartitionOnly: Boolean,
      fileMetadataColumn: Option[String],
      readDeletionVectors: Boolean): DataFrame = {
    val df = DatasetEdge.ofRows(spark, DeltaTableUtils.replaceFileIndex(
      spark, target, fileIndex, columnsToDrop, fileMetadataColumn, dynamicPartitionOnly))
    fileMetadataColumn.filter(_ => readDeletionVectors).map { name =>
      val dvIds = ApplyDeletionVectors.deletionVectorsByPath(fileIndex)
        .map { case (path, dv) => path -> JsonUtils.toJson(dv) }
      val dvId = udf((path: String) => dvIds.get(path).orNull)
      df.withColumn(name, col(name).withField(FileFormat.FILE_ROW_INDEX_FILTER_ID,
        dvId(col(s"$name.${FileFormat.FILE_PATH}"))))
    }.getOrElse(df)
  }

  /**
   * The files among `candidateFiles` that hold a row of `target` on which `condition` holds,
   * found by the names of the files the matching rows are read from; with Photon on, by
   * [[PhotonCommandUtils.findTouchedFiles]].
   */
  def findTouchedFiles(
      spark: SparkSession,
      snapshot: Snapshot,
      target: LogicalPlan,
      candidateFiles: Seq[AddFile],
      condition: Expression): Seq[AddFile] = {
    val basePath = snapshot.deltaLog.dataPath
    val nameToAddFileMap = generateCandidateFileMap(basePath, candidateFiles)
    val plan = buildBaseRelation(spark, snapshot, "touched", target, candidateFiles)
    // The names of the files are the command's own query, which the catalog's checks do not
    // refuse as they refuse a user's query that reads them.
    val fileNames = CheckPermissions.trusted {
      if (spark.sessionState.conf.getConf(DatabricksSQLConf.PHOTON_ENABLED)) {
        PhotonCommandUtils.findTouchedFiles(spark, condition, DatasetEdge.ofRows(spark, plan),
          SQLMetrics.createMetric(spark.sparkContext, "number of touched rows")).toSeq
      } else {
        DatasetEdge.ofRows(spark, Filter(condition, plan))
          .select(input_file_name())
          .distinct()
          .collect()
          .map(_.getString(0))
          .toSeq
      }
    }
    fileNames.map(getTouchedFile(basePath, _, nameToAddFileMap))
  }

  /**
   * Whether `condition` reads only the partition columns `partitionColumns`, so that it can
   * choose the files of a table by their partition values.
   */
  def isPredicatePartitionColumnsOnly(
      condition: Expression,
      partitionColumns: Seq[String],
      spark: SparkSession): Boolean =
    DeltaTableUtils.isPredicatePartitionColumnsOnly(condition, partitionColumns, spark)
}


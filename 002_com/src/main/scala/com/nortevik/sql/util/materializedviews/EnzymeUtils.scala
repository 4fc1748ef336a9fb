package com.nortevik.sql.util.materializedviews

import java.util.Locale

import scala.annotation.tailrec

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaParquetFileFormat}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, RemoveFile}
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex}

import org.apache.spark.sql.{DataFrame, Dataset, Encoder, SparkSession}
import org.apache.spark.sql.catalyst.analysis.{UnresolvedFunction, UnresolvedRelation}
import org.apache.spark.sql.catalyst.encoders.SharedExpressionEncoder
import org.apache.spark.sql.catalyst.expressions.UserDefinedExpression
import org.apache.spark.sql.catalyst.plans.logical.{GlobalLimit, LeafNode, LocalLimit, LogicalPlan, OneRowRelation, Sort}
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.{DatasetEdge => Dataset}

object EnzymeUtils {

  /**
   * Helper method to get dataframe from list of [[AddFile]]
   *
   * @param deltaLog          Delta log for the source table
   * @param version           Version at which the AddFiles are needed
   * @param addFiles          Seq of addFiles to read
   */
  def getDataFrameForAddFiles(
      deltaLog: DeltaLog,
      version: Long,
      addFiles: Seq[AddFile]): DataFrame = {
    val spark = SparkSession.active
    // Schema and file format come from the snapshot at this version, not the latest one.
    val snapshot = deltaLog.getSnapshotAt(version)
    val index = new TahoeBatchFileIndex(spark, "add", addFiles, deltaLog, deltaLog.dataPath, snapshot)
    val relation = new HadoopFsRelation(
      index,
      partitionSchema = index.partitionSchema,
      dataSchema = snapshot.metadata.schema,
      bucketSpec = None,
      fileFormat = new DeltaParquetFileFormat(snapshot.metadata),
      options = index.deltaLog.options)(spark)
    val plan = LogicalRelation(relation)
    Dataset.ofRows(spark, plan)
  }

  def convertRemoveFileToAddFile(removeFiles: Seq[RemoveFile]): Seq[AddFile] = {
    removeFiles.map { r =>
      // A RemoveFile may lack a size; it becomes 0 here, and the modification time is always 0,
      // since a RemoveFile carries neither.
      val size = r.size.getOrElse(0L)
      AddFile(
        r.path,
        r.partitionValues,
        size,
        0,
        r.dataChange,
        tags = r.tags,
        baseRowId = r.baseRowId)
    }
  }

  /**
   * Checks whether the given plan is eligible for materialized view maintenance based on the current Enzyme support.
   */
  def checkMVEligibility(
      spark: SparkSession,
      analyzedPlan: LogicalPlan,
      sql: String): Unit = {
    val parsedPlan = spark.sessionState.sqlParser.parsePlan(sql)
    // Determinism is checked first, so a plan that fails both checks reports the determinism
    // error.
    checkDeterminism(analyzedPlan, parsedPlan)
    checkInput(spark, analyzedPlan, parsedPlan)
  }

  /**
   * Checks whether the plan contains any non-deterministic expressions or user-defined functions.
   * Throws an exception if it finds any.
   */
  private def checkDeterminism(
      analyzedPlan: LogicalPlan,
      parsedPlan: LogicalPlan): Unit = {
    // The transform is used only to visit expressions; each is returned unchanged, and the first
    // offending one throws.
    analyzedPlan.transformAllExpressionsWithSubqueries {
      case expr => {
        if (!expr.deterministic) {
          throw QueryCompilationErrors.createMaterializedViewNondeterministicPlanError()
        }
        expr.foreach {
          case e: UserDefinedExpression =>
            throw QueryCompilationErrors.createMaterializedViewHasUDFError()
          case _ =>
        }
        expr
      }
    }

    // A call to `current_user` in the parsed plan makes the plan non-deterministic.
    parsedPlan.transformAllExpressionsWithSubqueries {
      case expr => {
        expr.foreach {
          // Only unqualified names are matched, so a qualified name never trips this check.
          case UnresolvedFunction(multipartName, _, _, _, _)
            if multipartName.length == 1 =>
            // Locale.ROOT keeps the case-insensitive match independent of the JVM default locale.
            if (multipartName.head.toLowerCase(Locale.ROOT) == "current_user") {
              throw QueryCompilationErrors.createMaterializedViewNondeterministicPlanError()
            }
          case _ =>
        }
        expr
      }
    }
  }

  /**
   * Skips limits and sorts at the top of the plan.
   */
  @tailrec
  private def skipNonAliasingOps(plan: LogicalPlan): LogicalPlan = plan match {
    case _: GlobalLimit | _: LocalLimit | _: Sort => skipNonAliasingOps(plan.children.head)
    case other => other
  }

  /**
   * Checks whether the plan contains any unsupported input and throws an error if it does.
   * We only support Delta tables as inputs for MVs, and the query may not refer to views.
   */
  private def checkInput(
      spark: SparkSession,
      analyzedPlan: LogicalPlan,
      parsedPlan: LogicalPlan): Unit = {
    // Every leaf must be a Delta-backed file relation or a OneRowRelation; a plan with no leaves
    // passes, since forall on an empty list is true.
    val formatSupported = analyzedPlan.collect { case l: LeafNode => l }.collect {
      case LogicalRelation(HadoopFsRelation(location, _, _, _, _, _), _, _, _) =>
        location.isInstanceOf[TahoeFileIndex]
      case _: OneRowRelation => true
      case _ => false
    }.forall(identity)

    if (!formatSupported) {
      throw QueryCompilationErrors.createMaterializedViewInputNotInDeltaError()
    }

    // The parsed plan still holds table names as written, so view references are looked up here
    // rather than in the analyzed plan.
    val hasViewInput = parsedPlan.collect {
      case u: UnresolvedRelation => spark.sessionState.analyzer.isView(u.multipartIdentifier)
    }.exists(identity)

    if (hasViewInput) {
      throw QueryCompilationErrors.createMaterializedViewInputHasViewsError()
    }
  }

  /**
   * Checks if the plan refers to a single source table.
   */
  def isSingleSourceTablePlan(plan: LogicalPlan): Boolean = {
    // This counts leaves, not distinct tables, so a self-join gives two and returns false.
    plan.collectLeaves().size == 1
  }

  /**
   * Every call returns the same encoder, built once on first use.
   */
  implicit def addFileEncoder(): Encoder[AddFile] = _sharedAddFileEncoder

  lazy private val _sharedAddFileEncoder = SharedExpressionEncoder.create[AddFile](isRemoteSession = true)

  /**
   * Whether Enzyme supports the current Spark session's environment.
   */
  def isEnzymeSupported: Boolean = true
}

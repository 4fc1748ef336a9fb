package com.nortevik.sql.optimizer.statsEstimation

import scala.util.control.NonFatal

import com.nortevik.photon.PhotonParquetFileScanExec
import com.nortevik.sql.execution.SparkPlanPhysicalOperation
import com.nortevik.sql.expressions.DynamicPruningSubquery
import com.nortevik.sql.transaction.tahoe.DeltaTable
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sample.SampleMetadata
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf.DELTA_SAMPLE_ESTIMATOR_ENABLED
import com.nortevik.sql.transaction.tahoe.DeltaLog

import org.apache.spark.internal.Logging
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.catalog.CatalogStatistics
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{ColumnStat, LogicalPlan, Project, Statistics}
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.util.TypeUtils
import org.apache.spark.sql.execution.{FileScanExecNode, FileSourceScanExec, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AtomicTypeEdge.AtomicType
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.sql.{DatasetEdge => Dataset}

case class SamplingEstimation(
    sampleMetadata: SampleMetadata,
    catalogStats: Option[CatalogStatistics],
    deltaLog: Option[DeltaLog])
  extends Logging with DeltaLogging {

  private val spark = SparkSession.getActiveSession
      .orElse(SparkSession.getDefaultSession)
      .getOrElse(throw new IllegalStateException("No SparkSession available."))

  private val sampleRowRate: Double = 1.0 / math.max(sampleMetadata.sampleRows, 1L)

  private val sampleRowWeight: Double =
    // Handle special case where the sample table is empty.
    if (sampleMetadata.sampleRows == 0) 1.0
    else 1.0 * sampleMetadata.tableRows / sampleMetadata.sampleRows

  private val ndvEstimator: SamplingDistinctCountEstimation =
    SamplingDistinctCountEstimation.createEstimator()

  private lazy val sampleScan = spark.read.parquet(sampleMetadata.path).queryExecution.analyzed

  private lazy val sampleSchema = sampleScan.schema

  private lazy val attributeMap: Map[String, Attribute] = sampleScan.output.map {
    a => a.name -> a
  }.toMap

  def estimate(projections: Seq[NamedExpression], filters: Seq[Expression]): Option[Statistics] = {
    if (
      filters.exists(_.find(_.isInstanceOf[OuterReference]).isDefined) ||
        projections.exists(_.find(_.isInstanceOf[OuterReference]).isDefined)) {
      // TODO: Handle outer references for correlated subqueries.
      // Filters and projections with outer references are not supported at the moment
      return None
    }

    try {
      recordDeltaOperation("delta.sample.estimate") {
        val (sampleDF, originalProjections) = sampleFilteredDataframe(projections, filters)

        val fullSampleResult = recordDeltaOperation("delta.sample.estimate.runSampleQuery") {
          sampleDF.queryExecution.executedPlan.executeCollect()
        }

        Some(computeStatistics(fullSampleResult, originalProjections, projections))
      }
    } catch {
      case NonFatal(ex) =>
        logError("Exception thrown in SampleBasedEstimation.doEstimate: ", ex)
        None
    }
  }

  /**
   * Computes the statistics for the given projections based on the sample result.
   *
   * @param fullSampleResult Result of running the sampling query including the filter column.
   * @param estimatedProjections A subset of projections that we can estimate the stats.
   *                             This is assumed to be a subset of original projections.
   * @param allProjections All original projections that will be used to estimate the output size.
   */
  private[statsEstimation] def computeStatistics(
      fullSampleResult: Array[InternalRow],
      estimatedProjections: Seq[NamedExpression],
      allProjections: Seq[NamedExpression]): Statistics = {
    recordDeltaOperation("delta.sample.estimate.computeStatistics") {
      // Filter the result based on the matching rows of the filter.
      val filteredSampleResult = fullSampleResult.filter(row => row.getBoolean(row.numFields - 1))

      val rowCount: BigInt = if (filteredSampleResult.isEmpty && sampleRowWeight == 1.0) {
        // If the sample is not scaled and no rows matched the filter, return zero rows
        0
      } else {
        EstimationUtils.ceil(BigDecimal(math.max(1L, filteredSampleResult.length))
          * sampleRowWeight)
      }

      // We will need row count estimate before estimating the NDV, so column stats
      // estimation is done in a separate loop.
      val colStats: AttributeMap[ColumnStat] = AttributeMap(
        estimatedProjections.zipWithIndex.collect {
          case (col, idx) if supportsType(col.dataType) =>
            col.toAttribute -> estimateColumnStat(
              col,
              idx,
              fullSampleResult,
              filteredSampleResult)
        })

      val allAttributes = allProjections.map(_.toAttribute)
      val sizeInBytes = EstimationUtils.getOutputSize(allAttributes, rowCount, colStats)
      Statistics(sizeInBytes, Some(rowCount), colStats)
    }
  }

  /**
   * Estimates the column stats for a given column.
   *
   * @param index Index of the column in the generated structure.
   * @param fullSampleResult All rows of the sampling query result.
   * @param filteredSampleResult Rows of the sampling query result that pass the filter.
   */
  private[statsEstimation] def estimateColumnStat(
      column: NamedExpression,
      index: Int,
      fullSampleResult: Array[InternalRow],
      filteredSampleResult: Array[InternalRow]): ColumnStat = {
    val filteredValues: Array[Any] = filteredSampleResult.map(_.get(index, column.dataType))
    val filteredNonNullValues = filteredValues.filter(_ != null)

    val fullValues: Array[Any] = fullSampleResult.map(_.get(index, column.dataType))
    val fullNonNullValues = fullValues.filter(_ != null)

    val ndv = if (sampleRowWeight == 1.0) {
      // We have all the sampled rows including extra rows, so we can just return the actual
      // distinct count.
      if (filteredNonNullValues.isEmpty) {
        // Return None if all values are null.
        ColumnStat(distinctCount = None)
      } else {
        ColumnStat(distinctCount = Some(filteredNonNullValues.distinct.length))
      }
    } else {
      ndvEstimator.estimate(
        filteredNonNullValues,
        fullNonNullValues,
        sampleMetadata.sampleRows,
        sampleMetadata.tableRows,
        catalogDistinctCount(column))
    }

    val nulls = if (filteredValues.isEmpty && sampleRowWeight != 1.0) {
      // If no row is selected, we use full sample to estimate null count instead of scaling up
      // the zero null count. If the original sample contains nulls, this null count should
      // be non-zero.
      val fullNullCount: BigInt = estimateNullCount(fullValues).nullCount.get
      ColumnStat(nullCount = Some(EstimationUtils.ceil(BigDecimal(fullNullCount) * sampleRowRate)))
    } else {
      estimateNullCount(filteredValues)
    }

    val minmax = if (filteredNonNullValues.isEmpty && sampleRowWeight != 1.0) {
      // Same reason as above.
      estimateMinMax(fullNonNullValues, column.dataType)
    } else {
      estimateMinMax(filteredNonNullValues, column.dataType)
    }

    val avgmaxLen = if (filteredNonNullValues.isEmpty && sampleRowWeight != 1.0) {
      // Same reason as above.
      estimateAvgMaxLen(fullNonNullValues, column.dataType)
    } else {
      estimateAvgMaxLen(filteredNonNullValues, column.dataType)
    }

    ColumnStat(
      distinctCount = ndv.distinctCount,
      min = minmax.min,
      max = minmax.max,
      nullCount = nulls.nullCount,
      avgLen = avgmaxLen.avgLen,
      maxLen = avgmaxLen.maxLen)
  }

  private[statsEstimation] def catalogDistinctCount(
      expr: NamedExpression): Option[BigInt] = expr match {
    case attribute: AttributeReference =>
      catalogStats.flatMap(_.colStats.get(attribute.name).flatMap(_.distinctCount))
    case Alias(attribute: AttributeReference, _) =>
      catalogStats.flatMap(_.colStats.get(attribute.name).flatMap(_.distinctCount))
    case _ => None
  }

  private[statsEstimation] def estimateNullCount(
      values: Array[Any]): ColumnStat = {
    ColumnStat(
      nullCount = Some(
        EstimationUtils.ceil(
          BigDecimal(values.filter(_ == null).length) * sampleRowWeight)))
  }

  private[statsEstimation] def estimateMinMax(
      notNullVals: Array[Any],
      dataType: DataType): ColumnStat = notNullVals match {
    case _ if notNullVals.isEmpty => ColumnStat()
    case _ => dataType match {
      case StringType | BinaryType => ColumnStat()
      case _: AtomicType =>
        val ordering = TypeUtils.getInterpretedOrdering(dataType)
        ColumnStat(min = Some(notNullVals.min(ordering)), max = Some(notNullVals.max(ordering)))
      case _ => ColumnStat()
    }
  }

  private[statsEstimation] def estimateAvgMaxLen(
      notNullVals: Array[Any],
      dataType: DataType): ColumnStat = {
    notNullVals match {
      case _ if notNullVals.isEmpty =>
        ColumnStat(avgLen = Some(dataType.defaultSize), maxLen = Some(dataType.defaultSize))

      case _ =>
        def getAvgMax(lengths: Array[Long]): ColumnStat = {
          ColumnStat(
            avgLen = Some(lengths.sum / lengths.length),
            maxLen = Some(lengths.max))
        }

        dataType match {
          case StringType if notNullVals.nonEmpty =>
            getAvgMax(notNullVals.map(_.asInstanceOf[UTF8String].numChars().toLong))
          case BinaryType if notNullVals.nonEmpty =>
            getAvgMax(notNullVals.map(_.asInstanceOf[Array[Byte]].length.toLong))
          case _ => ColumnStat(
            avgLen = Some(dataType.defaultSize),
            maxLen = Some(dataType.defaultSize))
        }
    }
  }

  /**
   * Builds a data frame over the sample that evaluates the supported projections and the
   * combined filter.
   *
   * @param projects A series of expressions representing the projection.
   * @param filters A series of expressions representing the filter (selection).
   */
  private[statsEstimation] def sampleFilteredDataframe(
      projects: Seq[NamedExpression],
      filters: Seq[Expression]): (DataFrame, Seq[NamedExpression]) = {
    recordDeltaOperation("delta.sample.estimate.createDataframe") {
      // Sample filters and projections as they are evaluated against the sample instead of
      // the original plan. Also we add the filter as a projection.
      val sampleFilters = filters.map(sampleFilter).reduceOption(And).getOrElse(Literal.TrueLiteral)
      val (sampleProjections, originalProjections) = projects.flatMap { p =>
        sampleProject(p).map {
          (_, p)
        }
      }.unzip

      // Append the sampled filter as a new column because we need to incorporate filter stats into
      // the final statistics.
      val filter = Alias(sampleFilters, "__filter")()
      val samplePlan = Project(sampleProjections :+ filter, sampleScan)

      // Return the data frame and a subset of projections that we can estimate the statistics.
      (Dataset.ofRows(spark, samplePlan), originalProjections)
    }
  }

  private[statsEstimation] def sampleFilter(filter: Expression): Expression = {
    filter match {
      case And(cond1, cond2) =>
        And(sampleFilter(cond1), sampleFilter(cond2))
      case Or(cond1, cond2) =>
        Or(sampleFilter(cond1), sampleFilter(cond2))
      case Not(And(cond1, cond2)) =>
        Or(sampleFilter(Not(cond1)), sampleFilter(Not(cond2)))
      case Not(Or(cond1, cond2)) =>
        And(sampleFilter(Not(cond1)), sampleFilter(Not(cond2)))
      case Not(Not(cond)) =>
        sampleFilter(cond)
      case _ =>
        if (isSupported(filter)) {
          transformToSampleAttributes(filter)
        } else {
          // Unsupported filters are replaced by true, which means they are ignored.
          Literal.TrueLiteral
        }
    }
  }

  private[statsEstimation] def sampleProject(project: NamedExpression): Option[NamedExpression] = {
    if (isSupported(project) && supportsType(project.dataType)) {
      Some(transformToSampleAttributes(project).asInstanceOf[NamedExpression])
    } else {
      None
    }
  }

  /**
   * Determines whether we can evaluate an expression based on the sample. To use the sample,
   * an expression should not contain outer references (or it will be incorrectly considered as
   * always true), or subquery expressions (or it will result in infinite recursion). Also the
   * columns used in an expression should all exists in the sample.
   *
   * This can also be used for projections as we internally treat non-supported projections
   * as "true" for filters.
   */
  private[statsEstimation] def isSupported(expr: Expression): Boolean = {
    def noUnsupportedExpressions = {
      expr.find {
        case _: SubqueryExpression => true
        case _: DynamicPruningSubquery => true
        case _: OuterReference => true
        case _ => false
      }.isEmpty
    }

    def isInSchema = expr.references.forall { attr =>
      sampleSchema.exists { field =>
        field.name == attr.name && field.dataType == attr.dataType
      }
    }

    noUnsupportedExpressions && isInSchema
  }

  /**
   * Divert the attributes of the original expression to the sample.
   *
   * @param expr The original expression
   * @return The rewritten expression that uses attributes of the sample.
   */
  private[statsEstimation] def transformToSampleAttributes(expr: Expression): Expression = {
    val rewrittenExpression = expr.transform {
      case attr: Attribute =>
        attributeMap.get(attr.name).getOrElse {
          throw new AssertionError(s"Attribute $attr not found in sample")
        }
    }
    rewrittenExpression
  }

  /**
   * Determines whether a datatype is supported.
   */
  private[statsEstimation] def supportsType(dataType: DataType): Boolean = dataType match {
    case _: AtomicType => true
    case _ => false
  }

  private def recordDeltaOperation[A](opType: String)(thunk: => A): A = {
    deltaLog match {
      case Some(log) =>
        recordDeltaOperation(log, opType)(thunk)
      case None =>
        // Just execute the op directly if `deltaLog` is not defined.
        thunk
    }
  }
}

object SamplingEstimation {

  // Entry point for Logical Plans
  def apply(l : LogicalPlan): Option[Statistics] = {
    if (!SQLConf.get.getConf(DELTA_SAMPLE_ESTIMATOR_ENABLED)) {
      return None
    }
    l match {
      case PhysicalOperation(projections, filters, scan: LogicalRelation) =>
        scan match {
          case DeltaTable(tahoeFileIndex) =>
            tahoeFileIndex.deltaLog.sampleMetadata.flatMap { sample =>
              new SamplingEstimation(
                sample,
                scan.catalogTable.flatMap(_.stats),
                Some(tahoeFileIndex.deltaLog))
                .estimate(projections, filters)
            }
          case _ => None
        }
      case _ => None
    }
  }

  // Entry point for Physical plans.
  def apply(l : SparkPlan): Option[Statistics] = {
    if (!SQLConf.get.getConf(DELTA_SAMPLE_ESTIMATOR_ENABLED)) {
      return None
    }

    l match {
      case SparkPlanPhysicalOperation(projections, filters, FileScanExecNode(exec: FileSourceScanExec))
          if DeltaTable.unapply(exec.logicalRelation).isDefined =>
        val scan = exec.logicalRelation
        getStats(projections, filters, scan, DeltaTable.unapply(scan).get)
      case SparkPlanPhysicalOperation(projections, filters,
        PhotonParquetFileScanExec(scan @ DeltaTable(tahoeFileIndex),
        _, _, _, _, _, _, _, _, _, _)) =>
        getStats(projections, filters, scan, tahoeFileIndex)
      case _ => None
    }
  }

  private def getStats(
      projections: Seq[NamedExpression],
      filters: Seq[Expression],
      scan: LogicalRelation,
      tahoeFileIndex: TahoeFileIndex): Option[Statistics] = {
    tahoeFileIndex.deltaLog.sampleMetadata.flatMap { sample =>
      new SamplingEstimation(
        sample, scan.catalogTable.flatMap(_.stats), Some(tahoeFileIndex.deltaLog))
        .estimate(projections, filters)
    }
  }
}

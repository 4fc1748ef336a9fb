package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, AttributeMap, NamedExpression}
import org.apache.spark.sql.catalyst.plans.logical.{ColumnStat, Statistics}
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  EstimationUtils => CatalystEstimationUtils}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._

/** Helpers of the runtime's statistics estimation, over logical and physical plans. */
object EstimationUtils {

  /** The smallest integer not below `bigDecimal`. */
  def ceil(bigDecimal: BigDecimal): BigInt = CatalystEstimationUtils.ceil(bigDecimal)

  /** The size in bytes of `outputRowCount` rows of `attributes`, by their column stats. */
  def getOutputSize(
      attributes: Seq[Attribute],
      outputRowCount: BigInt,
      attrStats: AttributeMap[ColumnStat] = AttributeMap(Nil)): BigInt =
    CatalystEstimationUtils.getOutputSize(attributes, outputRowCount, attrStats)

  /** The size in bytes of one row of `attributes`, by their column stats or their types. */
  def getSizePerRow(
      attributes: Seq[Attribute],
      attrStats: AttributeMap[ColumnStat] = AttributeMap(Nil)): BigInt =
    CatalystEstimationUtils.getSizePerRow(attributes, attrStats)

  /** Whether each of the statistics has a row count. */
  def rowCountsExist(statistics: Seq[Statistics]): Boolean =
    statistics.forall(_.rowCount.isDefined)

  /** The column stats of `output`, those of `inputMap` that it has. */
  def getOutputMap(inputMap: AttributeMap[ColumnStat], output: Seq[Attribute])
    : AttributeMap[ColumnStat] = CatalystEstimationUtils.getOutputMap(inputMap, output)

  /**
   * The column stats of the child after an operator that outputs `outputRows` rows: no column
   * has more distinct values or nulls than there are rows.
   */
  def limitAttributeCountStats(
      childAttributeStats: AttributeMap[ColumnStat],
      outputRows: BigInt): AttributeMap[ColumnStat] =
    AttributeMap(childAttributeStats.toSeq.map { case (attribute, stat) =>
      attribute -> stat.copy(
        distinctCount = stat.distinctCount.map(_.min(outputRows)),
        nullCount = stat.nullCount.map(_.min(outputRows)))
    })

  /**
   * The column stats of `outputExprs`: an output attribute keeps its stats, and an alias of an
   * attribute takes those of the attribute. An empty output has no distinct values and no nulls.
   */
  def getAliasedAttributeStats(
      baseAttrStats: AttributeMap[ColumnStat],
      outputExprs: Seq[NamedExpression],
      emptyOutput: Boolean): AttributeMap[ColumnStat] =
    AttributeMap(outputExprs.flatMap {
      case alias @ Alias(attribute: Attribute, _) =>
        baseAttrStats.get(attribute).map(alias.toAttribute -> _)
      case named => baseAttrStats.get(named.toAttribute).map(named.toAttribute -> _)
    }.map { case (attribute, stat) =>
      if (emptyOutput) {
        attribute -> stat.copy(distinctCount = Some(0), nullCount = Some(0))
      } else {
        attribute -> stat
      }
    })

  /**
   * The statistics of a node that gets only sizes from its children: the product of their
   * positive sizes, from the runtime's statistics when all of them have those.
   */
  def sizeInBytesOnlyDefaultStats(p: SparkPlan): Statistics = {
    val stats = p.children.map(_.stats)
    val isRuntime = stats.nonEmpty && stats.forall(_.isRuntime)
    Statistics(sizeInBytes = stats.map(_.sizeInBytes).filter(_ > 0L).product, isRuntime = isRuntime)
  }
}

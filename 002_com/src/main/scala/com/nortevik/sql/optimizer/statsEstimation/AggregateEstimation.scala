package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.photon._
import com.nortevik.sql.DatabricksSQLConf._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{AggregatePart, Statistics}
import org.apache.spark.sql.catalyst.plans.logical.AggregationEdge.Aggregation
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.aggregate._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._

object AggregateEstimation {

  private def propagateThroughAlias: Boolean = SQLConf.get
    .getConf(Optimizer.PROPAGATE_STATS_THROUGH_ALIAS_FOR_AGGREGATE)

  /**
   * Estimate the stats for logical aggregation.
   */
  def estimate(agg: Aggregation): Option[Statistics] = {
    estimate(agg.child.stats, agg.aggregateExpressions, agg.groupingExpressions)
  }

  def estimate(p: AggregatePart): Option[Statistics] = {
    if (p.isFinalAggregate) {
      // The grouping expressions double as the result list, so only grouping columns get output
      // stats.
      estimate(p.child.stats, p.groupingExpressions, p.groupingExpressions)
    } else {
      // A partial part has the cardinality of a projection on its grouping expressions, and this
      // Project is built only to reuse that estimate.
      val dummy = Project(p.groupingExpressions, p.child)
      ProjectEstimation.estimate(dummy)
    }
  }

  /**
   * Estimate the stats for partial aggregation.
   */
  private def estimatePartial(
    grouping: Seq[NamedExpression],
    child: SparkPlan): Option[Statistics] = {
    ProjectEstimation.estimate(ProjectExec(grouping, child))
  }

  private def estimate(
    isFinal: Boolean,
    child: SparkPlan,
    result: Seq[NamedExpression],
    grouping: Seq[NamedExpression]): Option[Statistics] = {
    if (!isFinal) {
      // Because the required output of a partial aggregate is a superset of the grouping columns,
      // it has the same cardinality as a project on the grouping expressions.
      estimatePartial(grouping, child)
    } else {
      estimate(child.stats, result, grouping)
    }
  }

  /**
   * Estimate the stats for photon aggregation.
   */
  def estimate(agg: PhotonGroupingAggExec): Option[Statistics] = {
    estimate(
      agg.isFinalAggregate, agg.child, agg.resultExpressions, agg.groupingExpressions)
  }

  /**
   * Estimate the stats for photon aggregation with rollup.
   */
  def estimate(agg: PhotonGroupingAggWithRollupExec): Option[Statistics] = {
    estimate(agg.isFinalAggregate, agg.child, agg.resultExpressions, agg.groupingExpressions)
  }

  /**
   * Estimate the stats for photon aggregation without grouping keys.
   */
  def estimate(agg: PhotonAggExec): Option[Statistics] = {
    // With no grouping keys, a final aggregate yields exactly one row.
    estimate(agg.isFinalAggregate, agg.child, agg.resultExpressions, Nil)
  }

  /**
   * Estimate the stats for hash aggregation.
   */
  def estimate(agg: HashAggregateExec): Option[Statistics] = {
    estimate(agg.isFinalAggregate, agg.child, agg.resultExpressions, agg.groupingExpressions)
  }

  /**
   * Estimate the stats for object hash aggregation.
   */
  def estimate(agg: ObjectHashAggregateExec): Option[Statistics] = {
    estimate(agg.isFinalAggregate, agg.child, agg.resultExpressions, agg.groupingExpressions)
  }

  /**
   * Estimate the stats for sort aggregation.
   */
  def estimate(agg: SortAggregateExec): Option[Statistics] = {
    estimate(agg.isFinalAggregate, agg.child, agg.resultExpressions, agg.groupingExpressions)
  }

  def groupingColStatsExist(
      childStats: Statistics,
      groupingExpressions: Seq[Expression]): Boolean = {
    // Empty grouping gives true. Any non-attribute key, such as key1 + key2, gives false, so the
    // estimate falls back to the child row count.
    groupingExpressions.forall { e =>
      e match {
        case a: Attribute =>
          childStats.attributeStats.get(a).exists(_.hasCountStats)
        case _ => false
      }
    }
  }

  /**
   * Estimate the stats for (local or global) aggregation.
   */
  def estimate(
    childStats: Statistics,
    resultExpressions: Seq[NamedExpression],
    groupingExpressions: Seq[Expression]): Option[Statistics] = {
    // We need to make sure that nullCount and distinctCount are defined for
    // the columns the aggregate is going to group by.
    val colStatsExist = groupingColStatsExist(childStats, groupingExpressions)

    // Without grouping keys, one row is known even when the child row count is not. Otherwise the
    // child row count must exist, which the rowCount.get calls below rely on.
    if (EstimationUtils.rowCountsExist(Seq(childStats)) || groupingExpressions.isEmpty) {
      // If there's no group-by columns, the output is a single row containing values of aggregate
      // functions. Thus the row count is 1.
      val outputRows: BigInt = if (groupingExpressions.isEmpty) {
        1
      } else if (colStatsExist) {
        groupingExpressions.foldLeft(BigInt(1))((res, expr) => {
          // Nulls form at most one extra group per column.
          val attrStats = childStats.attributeStats(expr.asInstanceOf[Attribute])
          // Each column contributes its distinct values plus one group if it has any nulls, and at
          // least 1. For example, 10 distinct values with 3 nulls and 5 distinct values with none
          // give 11 * 5 = 55 groups, which are then capped at the child row count.
          res * (attrStats.distinctCount.get + attrStats.nullCount.get.min(1)).max(1)
        }).min(childStats.rowCount.get)
      } else {
        // When the stats of group by clause are not available,
        // We will use child_size as agg_size
        childStats.rowCount.get
      }

      val output = resultExpressions.map(_.toAttribute)

      // Update attrStats if aggregation will remove some unique attributes.
      // Aggregation will remove some unique attributes when:
      //   Aggregate references columns that (without any modification)
      //   that don't match the grouping key exactly.
      // For example:
      //   - select key1, avg(val) from t group by key1
      //   - select key1 + key2, sum(key2) from t group by key1 + key2, key1 - key2
      // If distinctCount on attribute is missing or bigger than outputRows,
      // this means that this attribute is not in the grouping key.
      val baseAttrStats = EstimationUtils.limitAttributeCountStats(
        childAttributeStats = childStats.attributeStats,
        outputRows = outputRows)

      val outputAttrStats = if (propagateThroughAlias) {
        EstimationUtils.getAliasedAttributeStats(
          baseAttrStats = baseAttrStats,
          outputExprs = resultExpressions,
          emptyOutput = outputRows == 0)
      } else {
        EstimationUtils.getOutputMap(baseAttrStats, output)
      }

      Some(Statistics(
        sizeInBytes = EstimationUtils.getOutputSize(output, outputRows, outputAttrStats),
        rowCount = Some(outputRows),
        attributeStats = outputAttrStats,
        isRuntime = childStats.isRuntime))
    } else {
      None
    }
  }

}

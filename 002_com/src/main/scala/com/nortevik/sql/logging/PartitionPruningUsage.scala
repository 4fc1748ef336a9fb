/*
 * Summarises dynamic partition pruning for one query, or returns nothing when the query has none.
 * The companion's apply makes three passes. First it counts DynamicPruningSubquery expressions in
 * the logical plans that planWithMetrics holds. Then it sorts the DynamicPruningExpression filters
 * in the executed plan by how each filter is computed. Last, it sums driver metrics from file
 * scans that have dynamic partition filters. The Jackson annotations keep the boxed Long element
 * type when a record is read back from JSON.
 */
package com.nortevik.sql.logging

import com.nortevik.sql.expressions.DynamicPruningSubquery
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.catalyst.expressions.{DynamicPruningExpression, Literal}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.exchange.ReusedExchangeExec
import org.apache.spark.sql.execution.{FileSourceScanLike, InSubqueryExec, QueryExecution, SubqueryBroadcastExec}
import org.apache.spark.sql.execution.FileSourceScanLikeEdge._

case class PartitionPruningUsage(
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  pruningFilesNum: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  pruningFilesSize: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  pruningStaticFilesNum: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  pruningStaticFilesSize: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  pruningTotalTime: Option[Long],

  // Metrics from plan inspection before physical planning.
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numPartPruningWithBenefit: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numPartPruningWithoutBenefit: Option[Long],

  // Metrics from executed plan inspection after physical planning.
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numReusedBroadcast: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numExecBroadcast: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numExecSubquery: Option[Long],

  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  numExecNoBenefit: Option[Long])

object PartitionPruningUsage extends AdaptiveSparkPlanHelper {

  def apply(
      qe: QueryExecution,
      planWithMetrics: SparkPlanWithMetrics): Option[PartitionPruningUsage] = {

    var numPartPruningWithBenefit = 0L
    var numPartPruningWithoutBenefit = 0L
    planWithMetrics.foreach { node =>
      node.logicalPlan.foreach { plan =>
        plan.expressions.foreach(_.foreach {
          case d: DynamicPruningSubquery =>
            // A subquery flagged onlyInBroadcast counts as without benefit; any other subquery
            // counts as with benefit.
            if (d.onlyInBroadcast) {
              numPartPruningWithoutBenefit += 1
            } else {
              numPartPruningWithBenefit += 1
            }
          case _ =>
        })
      }
    }
    // When the logical plans hold no pruning subquery, the method returns None and skips the
    // executed-plan walk and the metric sums.
    if (numPartPruningWithBenefit <= 0 && numPartPruningWithoutBenefit <= 0) {
      return None
    }

    var numReusedBroadcast = 0L
    var numExecBroadcast = 0L
    var numExecSubquery = 0L
    var numExecNoBenefit = 0L
    // This foreach comes from AdaptiveSparkPlanHelper and also walks into adaptive query stages,
    // so filters inside re-optimized stages are counted.
    foreach(qe.executedPlan) { plan =>
      plan.expressions.foreach(_.foreach {
        case DynamicPruningExpression(inSubQuery: InSubqueryExec) =>
          inSubQuery.plan match {
            // This case must come before the plain SubqueryBroadcastExec case, which would also
            // match it. For example, a broadcast subquery over a ReusedExchangeExec adds 1 to
            // numReusedBroadcast only.
            case SubqueryBroadcastExec(_, _, _,
                _: ReusedExchangeExec) =>
              numReusedBroadcast += 1
            case _: SubqueryBroadcastExec =>
              numExecBroadcast += 1
            case _ =>
              numExecSubquery += 1
          }
        // A filter reduced to literal true prunes nothing. It must be matched before the generic
        // case below, which would otherwise count it as a subquery.
        case DynamicPruningExpression(Literal.TrueLiteral) =>
          numExecNoBenefit += 1
        case DynamicPruningExpression(_) =>
          numExecSubquery += 1
        case _ =>
      })
    }

    var pruningFilesNum = 0L
    var pruningFilesSize = 0L
    var pruningStaticFilesNum = 0L
    var pruningStaticFilesSize = 0L
    var pruningTotalTime = 0L
    planWithMetrics.foreach { node =>
      node.physicalPlan.foreach {
        // Sums run across every qualifying scan in every node. For example, two scans that read 3
        // and 5 files give pruningFilesNum 8.
        case f: FileSourceScanLike if f.hasDynamicPartitionFilters =>
          pruningFilesNum += f.driverMetrics("numFiles").value
          pruningFilesSize += f.driverMetrics("filesSize").value
          pruningStaticFilesNum += f.driverMetrics("staticFilesNum").value
          pruningStaticFilesSize += f.driverMetrics("staticFilesSize").value
          pruningTotalTime += f.driverMetrics("pruningTime").value
        case _ =>
      }
    }

    // Zero totals are still wrapped in Some. So pruning seen only in the logical plan reports 0
    // file metrics rather than leaving them absent.
    Some(
      PartitionPruningUsage(
        pruningFilesNum = Some(pruningFilesNum),
        pruningFilesSize = Some(pruningFilesSize),
        pruningStaticFilesNum = Some(pruningStaticFilesNum),
        pruningStaticFilesSize = Some(pruningStaticFilesSize),
        pruningTotalTime = Some(pruningTotalTime),
        numPartPruningWithBenefit = Some(numPartPruningWithBenefit),
        numPartPruningWithoutBenefit = Some(numPartPruningWithoutBenefit),
        numReusedBroadcast = Some(numReusedBroadcast),
        numExecBroadcast = Some(numExecBroadcast),
        numExecSubquery = Some(numExecSubquery),
        numExecNoBenefit = Some(numExecNoBenefit)))
  }
}

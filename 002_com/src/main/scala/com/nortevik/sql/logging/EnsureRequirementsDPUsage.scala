package com.nortevik.sql.logging

import com.nortevik.photon.PhotonShuffleExchangeSinkExec
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.EnsureRequirementsDPDebugInfo

import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.catalyst.plans.physical.PartitioningEdge.PartitioningFlattenEdgeOps
import org.apache.spark.sql.execution.{QueryExecution, ReusedSubqueryExec, SparkPlan, SubqueryBroadcastLike, SubqueryExec}
import org.apache.spark.sql.execution.QueryExecutionEdge.QueryExecutionEnsureRequirementsDPEdgeOps
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeLike, ReusedExchangeExec, ShuffleExchangeExec, ShuffleExchangeLike}

/**
 * Untyped event representing if this query utilized dynamic programming to
 * choose the best join ordering with possible shuffle reduction.
 */
case class EnsureRequirementsDPUsage(
    /*
      A bool signalling if this feature was enabled.
     */
    enabled: Option[Boolean],

    /*
      Represents the number of shuffles and broadcasts of this query at the end of planning.
      Use this to compare queries based on shuffle/broadcasts.
     */
    querySummary: Option[ExchangeSummary],

    /*
      Stores the debug information about the costs of optimal and user-specified plans.
      Also contains the breakdown of cost by join node.
     */
    debugInfo: Option[EnsureRequirementsDPDebugInfo],

    /*
      The max number of shuffled bytes in a single run that could potentially be reduced.

      The shuffle's data size metric is added to the lower bound if it is shuffling
      on the same expressions and number of partitions as its child exchange.
     */
    lowerBoundRedundantShuffledBytes: Option[Long],
  )

object EnsureRequirementsDPUsage extends AdaptiveSparkPlanHelper {
  // Count the number of exchanges and broadcasts in the query and its subquery.
  def getExchangeSummary(plan: SparkPlan): ExchangeSummary = {
    // collectWithSubqueries also descends into adaptive plans and subquery plans. A
    // ReusedExchangeExec is counted separately and not as a shuffle or broadcast.
    val shuffles = collectWithSubqueries(plan) {
      case _: ShuffleExchangeLike => 1
    }.sum

    val broadcasts = collectWithSubqueries(plan) {
      case _: BroadcastExchangeLike => 1
    }.sum

    val reusedExchange = collectWithSubqueries(plan) {
      case _: ReusedExchangeExec => 1
    }.sum

    val subquery = collectWithSubqueries(plan) {
      case _: SubqueryBroadcastLike => 1
      case _: SubqueryExec => 1
    }.sum

    // Each match yields exactly one element, so size gives the same count as the sum used by the
    // other counters.
    val reusedSubquery = collectWithSubqueries(plan) {
      case _: ReusedSubqueryExec => 1
    }.size

    // totalShuffleBytes needs runtime metrics, so it stays None here and is filled in by apply.
    ExchangeSummary(
      numShuffles = Some(shuffles),
      numBroadcasts = Some(broadcasts),
      numReusedExchanges = Some(reusedExchange),
      totalShuffleBytes = None,
      numSubqueries = Some(subquery),
      numReusedSubqueries = Some(reusedSubquery))
  }

  /**
   * Returns the number of bytes sent to shuffle that were potentially unnecessary.
   *
   * The number is calculated by checking if the child node of a shuffle is shuffled on the same
   * expression and number of partitions as itself and taking the shuffle's data size metric.
   *
   * This gives us a lower bound since shuffles that were first introduced by EnsureRequirements
   * can still later become redundant. Additionally, just because two shuffles are hashed
   * on the same expression and number of partitions does not mean the first shuffle is
   * redundant, but doing so could help narrow down the list of shuffles that could potentially
   * be reduced.
   *
   * @param plan The final executed dbr plan of the query.
   * @return The lower bound for shuffled bytes over a single query run that was potentially
   *         unnecessary.
   */
  def getLowerBoundRedundantShuffledBytes(plan: SparkPlanWithMetrics): Long = {
    // The result is the largest single per-node value, not a sum across shuffles. Two redundant
    // shuffles of 300 and 500 bytes report 500.
    plan.map { planWithMetrics =>
      planWithMetrics.physicalPlan match {
        case Some(ShuffleExchangeExec(HashPartitioning(exprs1, num1), child, _))
          // A child partitioning matches when it has the same partition count and its expression
          // list is semantically equal, position by position, to this shuffle's expressions.
          if child.outputPartitioning.flatten.exists { // Expand Some(PartitioningCollection(..))
            case HashPartitioning(exprs2, num2)
              if num1 == num2 && exprs1.length == exprs2.length &&
                exprs1.zip(exprs2).forall { case (e1, e2) => e1.semanticEquals(e2) } =>
              true
            case _ => false
          } =>
          // We return the data size of a redundant shuffle to illustrate the potential shuffle
          // read reduction if the redundant shuffle were to be removed.
          // The shuffle can be safely removed without violating distribution requirements because
          // it's shuffling on the same exact expression and number of partitions as its child
          // exchange.
          val dataSizeOfRedundantShuffle =
            // Only positive task values are summed, and a missing metric counts as 0. For example,
            // task values [100, -1, 50] give 150.
            planWithMetrics.getDataSizeMetric.map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
          dataSizeOfRedundantShuffle
        case _ => 0L
      }
    }.max
  }

  /**
   * Returns the total number of bytes sent to shuffle.
   * @param plan The final executed dbr plan of the query.
   */
  def getTotalShuffleBytes(plan: SparkPlanWithMetrics): Long = {
    // Every node recurses into both its children and its subqueries, so shuffles nested under
    // non-shuffle nodes or inside subqueries are still counted.
    plan.physicalPlan match {
      case Some(e: ShuffleExchangeExec) =>
        plan.metrics.get("dataSize").map(_.taskValues.filter(_ > 0).sum).getOrElse(0L) +
        plan.children.map(getTotalShuffleBytes).sum +
        plan.subqueries.map(getTotalShuffleBytes).sum
      // Photon sinks report bytes under a different metric name than ShuffleExchangeExec, so they
      // read their own key.
      case Some(e: PhotonShuffleExchangeSinkExec) =>
        // Photon shuffle sinks are measured by their uncompressed bytes written
        plan.metrics.get("numUncompressedBytesWritten").map(_.taskValues.filter(_ > 0).sum)
          .getOrElse(0L) +
          plan.children.map(getTotalShuffleBytes).sum +
          plan.subqueries.map(getTotalShuffleBytes).sum

      case _ =>
        plan.children.map(getTotalShuffleBytes).sum +
        plan.subqueries.map(getTotalShuffleBytes).sum
    }
  }

  def apply(
      qe: QueryExecution,
      plan: SparkPlanWithMetrics): Option[EnsureRequirementsDPUsage] = {
    // Byte totals come from the plan with metrics, while node counts come from qe.executedPlan.
    val totalShuffleBytes = EnsureRequirementsDPUsage.getTotalShuffleBytes(plan)
    val summary = EnsureRequirementsDPUsage.getExchangeSummary(qe.executedPlan)
      .copy(totalShuffleBytes = Some(totalShuffleBytes))
    val debugInfo = qe.ensureRequirementsDP.getDebugInfo()
    val featureEnabled = qe.sparkSession.sessionState.conf
      .getConf(DatabricksSQLConf.Optimizer.ENSURE_REQUIREMENTS_DP_ENABLED)

    // The result is always Some, even when the feature is disabled.
    Some(
      EnsureRequirementsDPUsage(
        enabled = Some(featureEnabled),
        querySummary = Some(summary),
        debugInfo = debugInfo,
        lowerBoundRedundantShuffledBytes = Some(getLowerBoundRedundantShuffledBytes(plan))
      )
    )
  }
}

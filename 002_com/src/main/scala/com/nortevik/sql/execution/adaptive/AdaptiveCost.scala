/*
 * Scores physical plans so adaptive execution can choose between alternative plans.
 * AdaptiveCostEvaluator walks a plan and counts four things: shuffles, skew-optimized shuffled
 * joins, bloom-filter filters, and broadcast joins whose build side is too big. It stores these
 * counts in an AdaptiveCost. AdaptiveCost.compare then ranks two costs, and a negative result
 * marks the preferred plan.
 */
package com.nortevik.sql.execution.adaptive

import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.{Cost, CostEvaluator, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.exchange.EXECUTOR_BROADCAST
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLike
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinLike, ExecBroadcastShuffle, ShuffledJoin}

case class AdaptiveCost(
    numShuffles: Int = 0,
    numSkewJoins: Int = 0,
    numBloomFilters: Int = 0,
    numBroadcastAboveSafeThreshold: Int = 0) extends Cost {

  override def compare(that: Cost): Int = that match {
    case that: AdaptiveCost =>
      // Fewer broadcasts above the safe threshold come first. After that, we prefer in order:
      // more optimized skew joins, more bloom filter joins and fewer shuffles.

      if (numBroadcastAboveSafeThreshold != that.numBroadcastAboveSafeThreshold) {
        // For example, 1 versus 3 gives -2, so this cost ranks first.
        return numBroadcastAboveSafeThreshold - that.numBroadcastAboveSafeThreshold
      }

      if (numSkewJoins != that.numSkewJoins) {
        // The operands are reversed so that more skew joins rank first: 2 versus 1 gives 1 - 2 =
        // -1.
        return that.numSkewJoins - numSkewJoins
      }

      if (numBloomFilters != that.numBloomFilters) {
        return that.numBloomFilters - numBloomFilters
      }

      // This is the last tie-breaker, so costs equal in all four counts compare as 0.
      numShuffles - that.numShuffles
    case _ =>
      throw QueryExecutionErrors.cannotCompareCostWithTargetCostError(that.toString)
  }
}

case class AdaptiveCostEvaluator(
    forceOptimizeSkewedJoin: Boolean,
    adaptiveJoinFallbackThreshold: Option[Long]) extends CostEvaluator {
  override def evaluateCost(plan: SparkPlan): Cost = {
    val numShuffles = plan.collect {
      // Shuffles whose origin is EXECUTOR_BROADCAST are left out of the count.
      case s: ShuffleExchangeLike if s.shuffleOrigin != EXECUTOR_BROADCAST => s
    }.size

    val numSkewJoins = if (forceOptimizeSkewedJoin) {
      plan.collect { case j: ShuffledJoin if j.isSkewJoin => j }.size
    } else {
      // This stays 0 unless forcing is on, so the field cannot decide the order.
      0
    }

    // The pattern check on the whole plan skips the tree walk when no bloom filter is present.
    val numBloomFilters = if (plan.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN)) {
      plan.collect {
        case f: FilterExec if f.condition.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) => f
      }.size
    } else {
      0
    }

    // With no threshold set, this count is 0.
    val numBroadcastAboveSafeThreshold: Int = adaptiveJoinFallbackThreshold.map { threshold =>
      plan.collect {
        case b: BroadcastHashJoinLike if buildPlanAboveThreshold(b.buildPlan, threshold) => b
      }.size
    }.getOrElse(0)

    AdaptiveCost(numShuffles, numSkewJoins, numBloomFilters, numBroadcastAboveSafeThreshold)
  }

  // True if the build side is a materialized shuffle stage larger than the threshold.
  private def buildPlanAboveThreshold(buildPlan: SparkPlan, threshold: Long): Boolean =
    buildPlan match {
      case ExecBroadcastShuffle(s: ShuffleQueryStageExec) =>
        // The comparison is strict, so a stage exactly at the threshold, or not yet materialized,
        // is not counted.
        s.isMaterialized && s.getRuntimeStatistics.sizeInBytes > threshold
      case _ => false
    }
}

/*
 * Decides whether the running shuffle stage behind a LogicalQueryStage may be cancelled and
 * whether cancelling it pays off, and whether a plan sits directly over a materialized stage.
 * Private helpers find the first QueryStageExec in the stage's physical plan and narrow it to
 * ShuffleQueryStageExec; every public check goes through them. The payoff test compares the
 * stage's completion ratio and elapsed duration against two SQLConf thresholds. The filter check
 * also looks inside the stage's logical plan for a selective Filter over a leaf.
 */
package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf._
import org.apache.spark.sql.catalyst.expressions.PredicateHelper
import org.apache.spark.sql.catalyst.expressions.PredicateHelperEdge.isSelectiveFilterOverLeaf
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.execution.adaptive.LogicalQueryStage
import org.apache.spark.sql.catalyst.plans.physical.SinglePartition
import org.apache.spark.sql.catalyst.trees.TreePattern.LOGICAL_QUERY_STAGE
import org.apache.spark.sql.execution.adaptive.{QueryStageExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._
import org.apache.spark.sql.execution.exchange.{ENSURE_REQUIREMENTS, ShuffleOrigin}
import org.apache.spark.sql.internal.SQLConf

object AdaptiveCancelShuffleHelper extends PredicateHelper {
  private def getShuffleStageCompletionRatio(stage: LogicalQueryStage): Option[Double] =
    getShuffleQueryStage(stage).flatMap(_.completionRatio())
  private def getShuffleStageDuration(stage: LogicalQueryStage): Option[Long] =
    getShuffleQueryStage(stage).flatMap(_.duration())
  private def hasMaterializedStage(stage: LogicalQueryStage): Boolean =
    getPhysicalQueryStage(stage).exists(_.isMaterialized)

  def cancellingShuffleIsBeneficialForDynamicFilters(
      stage: LogicalQueryStage,
      conf: SQLConf): Boolean = {
    // A materialized stage returns false, as does a stage whose first query stage is not a
    // shuffle.
    if (hasMaterializedStage(stage)) return false
    val shuffleQueryStageExec = getShuffleQueryStage(stage)
    if (shuffleQueryStageExec.isEmpty) return false

    // Got the opportunity to cancel the Application side stage. Compare the progress and the
    // duration with the threshold.
    logDebug("Application side logical query stage completion ratio (could be None): " +
      s"${getShuffleStageCompletionRatio(stage)}, out of threshold " +
      conf.getConf(AdaptiveExecution.CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_PROGRESS_THRESHOLD))
    logDebug("Application side logical query stage elapsed duration (could be None): " +
      s"${getShuffleStageDuration(stage)}, out of threshold " +
      conf.getConf(AdaptiveExecution.CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_DURATION_THRESHOLD))
    val progressThreshold = conf.getConf(
      AdaptiveExecution.CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_PROGRESS_THRESHOLD)
    val durationThreshold = conf.getConf(
      AdaptiveExecution.CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_DURATION_THRESHOLD)
    val duration = shuffleQueryStageExec.get.duration()
    // A missing completion ratio makes exists false, so the result is false; a missing duration
    // counts as within the limit. Example: ratio 0.3 with threshold 0.5 and duration None gives
    // true, while ratio 0.6 gives false whatever the duration.
    if (shuffleQueryStageExec.get.completionRatio().exists(_ <= progressThreshold) &&
      (duration.isEmpty || duration.get <= durationThreshold)) {
      true
    } else {
      false
    }
  }

  /**
   * ENSURE_REQUIREMENTS is the only accepted origin, so shuffles from any other origin are never
   * cancellable.
   */
  private val supportedShuffleOrigins: Seq[ShuffleOrigin] = Seq(
    ENSURE_REQUIREMENTS
  )

  /**
   * A stage qualifies only when all three hold: its output is not SinglePartition, its origin is
   * supported, and it is not already cancelled.
   */
  def canCancelShuffle(shuffleStage: ShuffleQueryStageExec): Boolean = {
    val shuffle = shuffleStage.shuffle
    shuffle.outputPartitioning != SinglePartition &&
      supportedShuffleOrigins.contains(shuffle.shuffleOrigin) &&
      !shuffleStage.isCancelled
  }

  def canCancelShuffle(stage: LogicalQueryStage): Boolean =
    // Returns false when the stage has no query stage or only a non-shuffle one.
    getShuffleQueryStage(stage).exists(canCancelShuffle)

  private def getPhysicalQueryStage(stage: LogicalQueryStage): Option[QueryStageExec] =
    // collectFirst searches top-down, so with nested stages the outermost QueryStageExec is
    // chosen.
    stage.physicalPlan.collectFirst { case s: QueryStageExec => s }

  private def getShuffleQueryStage(stage: LogicalQueryStage): Option[ShuffleQueryStageExec] =
    getPhysicalQueryStage(stage) match {
      case Some(s: ShuffleQueryStageExec) => Some(s)
      case _ => None
    }

  /**
   * Returns if the supplied plan has a materialized `LogicalQueryStage` as a descendant.
   */
  def hasMaterializedStage(plan: LogicalPlan): Boolean = {
    plan match {
      // PhysicalOperation looks through projections and filters, so this matches only when the
      // leaf under them is a LogicalQueryStage.
      case PhysicalOperation(_, _, stage: LogicalQueryStage) =>
        hasMaterializedStage(stage)
      case _ =>
        false
    }
  }

  /**
   * Returns if the supplied plan has a materialized `LogicalQueryStage` as a descendant,
   * and the stage has a selective predicate. The supplied plan can, however, contain
   * non-materialized query stages.
   */
  def hasMaterializedStageWithSelectiveFilter(plan: LogicalPlan): Boolean = {
    // Streaming plans always return false.
    if (!plan.isStreaming) {
      plan match {
        case PhysicalOperation(_, _, stage: LogicalQueryStage) =>
          // Unlike hasMaterializedStage, only a materialized shuffle stage counts here.
          getShuffleQueryStage(stage).exists(_.isMaterialized) && {
            val logicalStage =
              // Nested LogicalQueryStages are swapped for their logical plans so that the Filter
              // search below also sees filters inside them.
              stage.logicalPlan.transformDownWithPruning(_.containsPattern(LOGICAL_QUERY_STAGE)) {
                case ls: LogicalQueryStage => ls.logicalPlan
              }
            logicalStage exists {
              case f: Filter => isSelectiveFilterOverLeaf(f)
              case _ => false
            }
          }
        case _ => false
      }
    } else {
      false
    }
  }
}

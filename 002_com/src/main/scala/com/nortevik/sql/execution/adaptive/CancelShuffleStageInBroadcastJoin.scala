package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, BuildSide}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.ShuffleQueryStageExec
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._
import org.apache.spark.sql.execution.exchange.{ShuffleExchangeLike, ValidateRequirements}
import org.apache.spark.sql.execution.joins.BroadcastHashJoinLike
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * The rule cancels a ShuffleQueryStageExec on the streamed side of a broadcast-hash-join
 * and unwraps the shuffle, so the stage under it is used directly by the join.
 *
 * Note: It's impossible to cancel a done ShuffleQueryStageExec,
 * so the plan may not be changed if the shuffle is executed very fast.
 */
case class CancelShuffleStageInBroadcastJoin(batchCancel: BatchCancelQueryStages)
  extends DatabricksEdgeRule[SparkPlan] {

  private val progressThreshold: Double = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_PROGRESS_THRESHOLD)

  private val durationThreshold: Long = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_DURATION_THRESHOLD)

  /**
   * In test mode, the shuffle is cancellable if [[AdaptiveCancelShuffleHelper.canCancelShuffle]]
   * returns true.
   */
  private[adaptive] val isTestMode: Boolean = Utils.isTesting

  override def isEnabled: Boolean = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_ENABLED)

  override def rewrite(plan: SparkPlan): SparkPlan = {
    // The batch must start empty because every stage collected below is either cancelled together
    // or cleared together, and leftovers from another rewrite would join that decision.
    assert(batchCancel.isEmpty)

    val optimizedPlan = plan.transformDown {
      // A left shuffle is taken only when the join builds on the right, so only the streamed side
      // is ever unwrapped. The broadcast side stays as it is.
      case join @ BroadcastJoinWithShuffleLeft(shuffleStage, BuildRight) =>
        val (stage, unwrapped) =
          CancelShuffleStageInBroadcastJoin.rewriteCancelledShuffle(shuffleStage)
        batchCancel.addQueryStage(stage)
        // The order stays left then right, so only the shuffle child is replaced.
        join.withNewChildren(Seq(unwrapped, join.children(1)))

      case join @ BroadcastJoinWithShuffleRight(shuffleStage, BuildLeft) =>
        val (stage, unwrapped) =
          CancelShuffleStageInBroadcastJoin.rewriteCancelledShuffle(shuffleStage)
        batchCancel.addQueryStage(stage)
        join.withNewChildren(Seq(join.children(0), unwrapped))
    }

    // A rewritten plan that fails ValidateRequirements would need additional shuffles.
    if ((plan ne optimizedPlan) && !ValidateRequirements.validate(optimizedPlan)) {
      logDebug("CancelShuffleStageInBroadcastJoin rule is not applied " +
        "due to additional shuffles being introduced.")
      // Clearing keeps the stages from being cancelled while the unchanged plan still reads them.
      batchCancel.clearAllQueryStages()
      plan

    } else if (!batchCancel.isReuseSafe) {
      logDebug("CancelShuffleStageInBroadcastJoin rule is not applied " +
        "because one of the stages to be cancelled have reuse references that cannot be cancelled.")
      // One stage that is not safe to reuse vetoes the whole batch, not just its own join.
      batchCancel.clearAllQueryStages()
      plan
    } else {
      optimizedPlan
    }
  }

  object BroadcastJoinWithShuffleLeft {
    def unapply(plan: SparkPlan): Option[(SparkPlan, BuildSide)] = plan match {
      case p: BroadcastHashJoinLike if canCancelShuffle(p.left) =>
        Some(p.left, p.buildSide)
      case _ => None
    }
  }

  object BroadcastJoinWithShuffleRight {
    def unapply(plan: SparkPlan): Option[(SparkPlan, BuildSide)] = plan match {
      case p: BroadcastHashJoinLike if canCancelShuffle(p.right) =>
        Some(p.right, p.buildSide)
      case _ => None
    }
  }

  private[adaptive] def canCancelShuffle(plan: SparkPlan): Boolean = {
    plan match {
      case q: ShuffleQueryStageExec =>
        // In test mode, the materialization, progress and duration checks are skipped.
        if (isTestMode && AdaptiveCancelShuffleHelper.canCancelShuffle(q)) {
          true
        } else {
          // The shuffle is cancellable and not materialized yet.
          AdaptiveCancelShuffleHelper.canCancelShuffle(q) && !q.isMaterialized &&
            // The completion ratio and the duration are within the thresholds.
            q.completionRatio.exists(_ <= progressThreshold) &&
            q.duration.forall(_ <= durationThreshold)
        }
      case _ => false
    }
  }
}

object CancelShuffleStageInBroadcastJoin {
  def isCancelledShuffle(plan: SparkPlan): Boolean = plan match {
    case q: ShuffleQueryStageExec => q.isCancelled
    case _ => false
  }

  def rewriteCancelledShuffle(plan: SparkPlan): (ShuffleQueryStageExec, SparkPlan) = plan match {
    // This match is partial, but callers only pass children that passed canCancelShuffle, so it
    // always gets a ShuffleQueryStageExec.
    case q: ShuffleQueryStageExec => (q, q.originalPlan.asInstanceOf[ShuffleExchangeLike].child)
  }
}

package com.nortevik.photon

import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.ShuffleQueryStageExec
import org.apache.spark.sql.execution.exchange.EXECUTOR_BROADCAST

/**
 * Matches a Photon executor broadcast shuffle query stage, either directly or wrapped in a
 * [[PhotonShuffleExchangeSourceExec]].
 */
object PhotonExecBroadcastShuffleStage {
  /**
   * Returns the PhotonShuffleExchangeSourceExec wrapper when it wraps a matching stage, the bare
   * stage when it matches itself, otherwise None.
   */
  def unapply(plan: SparkPlan): Option[SparkPlan] = {
    // This is for the case that the query stage is already materialized for stats.
    plan match {
      case exec: PhotonShuffleExchangeSourceExec =>
        exec.child match {
          // The early return skips the second match, so the wrapper is returned rather than its
          // child.
          case s: ShuffleQueryStageExec if isExecBroadcastShuffle(s.shuffle) => return Some(exec)
          case _ =>
        }
      case _ =>
    }

    plan match {
      case s: ShuffleQueryStageExec if isExecBroadcastShuffle(s.shuffle) => Some(s)
      case _ => None
    }
  }

  private def isExecBroadcastShuffle(p: SparkPlan): Boolean = {
    p match {
      case s: PhotonShuffleExchangeExec if (s.shuffleOrigin == EXECUTOR_BROADCAST) =>
        // An executor broadcast shuffle must have SinglePartition output; any other partitioning
        // fails the assert.
        assert(s.outputPartitioning == org.apache.spark.sql.catalyst.plans.physical.SinglePartition)
        true
      case _ => false
    }
  }
}

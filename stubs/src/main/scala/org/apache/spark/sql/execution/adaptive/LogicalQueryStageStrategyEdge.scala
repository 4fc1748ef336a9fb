// Stand-in for the private Spark fork's LogicalQueryStageStrategy.canUseStageAsBHJBuildSide:
// whether a query stage may be the build side of a broadcast hash join. Callers import
// `org.apache.spark.sql.execution.adaptive.LogicalQueryStageStrategyEdge._`.
package org.apache.spark.sql.execution.adaptive

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, BuildSide, JoinSelectionHelper}
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.logical.{JoinHint, LogicalPlan}
import org.apache.spark.sql.execution.joins.{ExecBroadcastShuffle, ExecutorBroadcast}

object LogicalQueryStageStrategyEdge extends JoinSelectionHelper {
  implicit class LogicalQueryStageStrategyEdgeOps(strategy: LogicalQueryStageStrategy.type) {
    /**
     * True when the join type can build on `buildSide`, the side's hint does not forbid a
     * broadcast, and the stage is a broadcast stage or a materialized executor-broadcast shuffle
     * stage that is not above the adaptive join fallback threshold.
     */
    def canUseStageAsBHJBuildSide(
        stage: LogicalPlan,
        joinType: JoinType,
        keys: Seq[Expression],
        buildSide: BuildSide,
        hint: JoinHint): Boolean = {
      val (canBuild, sideHint) = buildSide match {
        case BuildLeft =>
          (canBuildBroadcastLeft(joinType) && !hintToNotBroadcastLeft(hint), hint.leftHint)
        case BuildRight =>
          (canBuildBroadcastRight(joinType) && !hintToNotBroadcastRight(hint), hint.rightHint)
      }
      keys.nonEmpty && canBuild && (stage match {
        case LogicalQueryStage(_, _: BroadcastQueryStageExec) => true
        case LogicalQueryStage(_, ExecBroadcastShuffle(s: ShuffleQueryStageExec)) =>
          s.isMaterialized &&
            !ExecutorBroadcast.isAboveAdaptiveJoinFallbackThreshold(stage, sideHint)
        case _ => false
      })
    }
  }
}

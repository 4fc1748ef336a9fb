package com.nortevik.sql.execution.adaptive

import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, JoinSelectionHelper}
import org.apache.spark.sql.catalyst.plans.logical.{HintInfo, Join, JoinHint, LogicalPlan, NO_BROADCAST_HASH}
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.{JOIN, LOGICAL_QUERY_STAGE}
import org.apache.spark.sql.execution.adaptive.LogicalQueryStageStrategy
import org.apache.spark.sql.execution.adaptive.LogicalQueryStageStrategyEdge._
import org.apache.spark.sql.execution.adaptive.LogicalQueryStage
import org.apache.spark.sql.execution.adaptive.ShuffleQueryStageExec
import org.apache.spark.sql.execution.joins.ExecBroadcastShuffle

/*
 * This rule looks at equi-joins whose both sides are materialized shuffle query stages. When
 * only one side can be used as the build side of a broadcast hash join and the other side's
 * shuffle has more than one mapper, the other side's query stage is replaced by its logical plan
 * and hinted not to be broadcast-hashed.
 */
object AdaptiveJoinFallbackHeuristics
  extends Rule[LogicalPlan] with JoinSelectionHelper {

  /**
   * Children are rewritten before their parents, and only subtrees that contain both a query stage
   * and a join are visited.
   */
  override def apply(plan: LogicalPlan): LogicalPlan = {
      plan.transformUpWithPruning(_.containsAllPatterns(LOGICAL_QUERY_STAGE, JOIN)) {
       // Both stages must be materialized before their mapper counts are read; otherwise the join
       // is returned unchanged.
       case j @ ExtractEquiJoinKeys(joinType, leftKeys, rightKeys, _, _, leftQueryStageOpt @ LogicalQueryStage(left, ExecBroadcastShuffle(stage1: ShuffleQueryStageExec)), rightQueryStageOpt @ LogicalQueryStage(right, ExecBroadcastShuffle(stage2: ShuffleQueryStageExec)), joinHint) if stage1.isMaterialized && stage2.isMaterialized =>
        val canUseLeftBroadcastHash = LogicalQueryStageStrategy.canUseStageAsBHJBuildSide(leftQueryStageOpt, joinType, leftKeys, BuildLeft, joinHint)
        val canUseRightBroadcastHash = LogicalQueryStageStrategy.canUseStageAsBHJBuildSide(rightQueryStageOpt, joinType, rightKeys, BuildRight, joinHint)
        // Only a one-sided broadcast option causes a change, and only when the other side has more
        // than one mapper. If both sides or neither side qualify, the join is kept.
        if (canUseLeftBroadcastHash && canUseRightBroadcastHash) j
        else if (canUseLeftBroadcastHash && stage2.shuffle.numMappers > 1) cancelRight(j, right, joinHint)
        else if (canUseRightBroadcastHash && stage1.shuffle.numMappers > 1) cancelLeft(j, left, joinHint)
        else j
    }

  }

  /**
   * Replaces the left child of the join with its logical plan and adds a NO_BROADCAST_HASH
   * strategy to the left hint.
   */
  private def cancelLeft(
      joinPlan: LogicalPlan,
      leftLogical: LogicalPlan,
      joinHint: JoinHint): LogicalPlan = {
    // Any earlier left strategy is overwritten, and the other hint fields are kept. A missing hint
    // starts from a default HintInfo.
    val newHint = joinHint.copy(leftHint = Some(joinHint.leftHint.getOrElse(HintInfo())
      .copy(strategy = Some(NO_BROADCAST_HASH))))
    // ExtractEquiJoinKeys only matches Join nodes, so this cast holds.
    joinPlan.asInstanceOf[Join].copy(left = leftLogical, hint = newHint)
  }

  /**
   * Replaces the right child of the join with its logical plan and adds a NO_BROADCAST_HASH
   * strategy to the right hint.
   */
  private def cancelRight(
      joinPlan: LogicalPlan,
      rightLogical: LogicalPlan,
      joinHint: JoinHint): LogicalPlan = {
    val newHint = joinHint.copy(rightHint = Some(joinHint.rightHint.getOrElse(HintInfo())
      .copy(strategy = Some(NO_BROADCAST_HASH))))
    joinPlan.asInstanceOf[Join].copy(right = rightLogical, hint = newHint)
  }

}

package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.photon.{PhotonBroadcastHashJoinExec, PhotonBroadcastNestedLoopJoinExec,
  PhotonShuffledHashJoinExec}

import org.apache.spark.sql.catalyst.expressions.{And, Attribute, AttributeSet, EqualTo, Expression}
import org.apache.spark.sql.catalyst.plans.{Cross, JoinType}
import org.apache.spark.sql.catalyst.plans.logical.{Join, JoinHint, LeafNode, Statistics}
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  JoinEstimation => LogicalJoinEstimation}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, BroadcastNestedLoopJoinExec,
  CartesianProductExec, ShuffledHashJoinExec, SortMergeJoinExec}

/**
 * Estimates the statistics of a join of rows of `leftStats` and `rightStats` on the equal keys
 * `leftKeys` and `rightKeys`, as the logical join estimation does: None for join types it does not
 * estimate, without both row counts, or, for inner and outer joins, without join keys.
 */
class JoinEstimation(
    output: Seq[Attribute],
    leftStats: Statistics,
    rightStats: Statistics,
    leftKeys: Option[Seq[Expression]],
    rightKeys: Option[Seq[Expression]],
    leftOutput: AttributeSet,
    rightOutput: AttributeSet,
    joinType: JoinType) {

  def estimate: Option[Statistics] = {
    val condition = leftKeys.zip(rightKeys).flatMap { case (left, right) =>
      left.zip(right).map { case (l, r) => EqualTo(l, r): Expression }.reduceOption(And)
    }.headOption
    val join = Join(
      JoinEstimation.StatsLeaf(leftOutput.toSeq, leftStats),
      JoinEstimation.StatsLeaf(rightOutput.toSeq, rightStats),
      joinType, condition, JoinHint.NONE)
    LogicalJoinEstimation(join).estimate
  }
}

object JoinEstimation {

  private def apply(
      p: SparkPlan,
      left: SparkPlan,
      right: SparkPlan,
      leftKeys: Option[Seq[Expression]],
      rightKeys: Option[Seq[Expression]],
      joinType: JoinType): JoinEstimation =
    new JoinEstimation(p.output, left.stats, right.stats, leftKeys, rightKeys,
      left.outputSet, right.outputSet, joinType)

  def apply(p: SortMergeJoinExec): JoinEstimation =
    apply(p, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys), p.joinType)

  def apply(p: ShuffledHashJoinExec): JoinEstimation =
    apply(p, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys), p.joinType)

  def apply(p: PhotonShuffledHashJoinExec): JoinEstimation =
    apply(p, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys), p.joinType)

  def apply(p: BroadcastHashJoinExec): JoinEstimation =
    apply(p, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys), p.joinType)

  def apply(p: PhotonBroadcastHashJoinExec): JoinEstimation =
    apply(p, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys), p.joinType)

  def apply(p: BroadcastNestedLoopJoinExec): JoinEstimation =
    apply(p, p.left, p.right, None, None, p.joinType)

  def apply(p: PhotonBroadcastNestedLoopJoinExec): JoinEstimation =
    apply(p, p.left, p.right, None, None, p.joinType)

  def apply(p: CartesianProductExec): JoinEstimation =
    apply(p, p.left, p.right, None, None, Cross)

  /** Rows of `output` with the statistics `stats`, as a side of an estimated join. */
  private case class StatsLeaf(output: Seq[Attribute], stats0: Statistics) extends LeafNode {
    override def computeStats(): Statistics = stats0
  }
}

/*
 * Extractor matching a BroadcastNestedLoopJoinExec that can run in Photon, yielding the join, its
 * build side, build child and probe child; any other plan, or a join failing a check, yields None.
 */
package com.nortevik.photon

import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, BuildSide}
import org.apache.spark.sql.execution.joins.BroadcastNestedLoopJoinExec

private object CanPhotonizeBroadcastNestedLoopJoin {

  type ReturnType = (
    BroadcastNestedLoopJoinExec, BuildSide, SparkPlan, SparkPlan)

  def unapply(plan: SparkPlan): Option[ReturnType] = {
    plan match {
      case p: BroadcastNestedLoopJoinExec =>
        // For BuildRight the right child is the build plan and the left child is probed; BuildLeft
        // swaps them, so the probe check below always targets the non-build child.
        val (buildPlan, probePlan) = p.buildSide match {
          case BuildLeft => (p.left, p.right)
          case BuildRight => (p.right, p.left)
        }
        if (probePlan.isInstanceOf[PhotonizedNode]
          && PhotonExprCompiler.supportsDataTypes(p.output)
          && PhotonStageCompiler.supportsBroadcastNestedLoopJoin(p.joinType, p.buildSide)
          && PhotonStageCompiler.canPhotonizeAsBroadcastJoinBuildSide(buildPlan)) {
          return Some(p, p.buildSide, buildPlan, probePlan)
        }
      case _ => ()
    }
    return None
  }
}

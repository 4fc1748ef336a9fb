package com.nortevik.aether.experimental

import com.nortevik.photon.PhotonResultStageExec

import org.apache.spark.sql.execution.ColumnarToRowExec
import org.apache.spark.sql.execution.InputAdapter
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.UnaryExecNode
import org.apache.spark.sql.execution.WholeStageCodegenExec

trait AetherPlanningHelper {

  /**
   * Strips the top layers of a [[SparkPlan]], removing interim plans like
   * [[ColumnarToRowExec]], [[InputAdapter]] and [[WholeStageCodegenExec]].
   */
  def stripConversions(plan: SparkPlan): SparkPlan =
    plan match {
      // Only unary conversion nodes are removed. Stripping stops at the first other node, and that
      // node is returned unchanged, so a plan without conversions comes back as is.
      case p: UnaryExecNode if isConversion(p) =>
        stripConversions(p.child)
      case _ =>
        plan
    }

  /**
   * Similar to [[stripConversions]], but strips any potential
   * [[PhotonResultStageExec]] nodes as well.
   */
  def stripConversionsAndPhotonResultStage(plan: SparkPlan): SparkPlan =
    plan match {
      // A PhotonResultStageExec is removed only when it is a UnaryExecNode.
      case p: UnaryExecNode if isConversion(p) || p.isInstanceOf[PhotonResultStageExec] =>
        stripConversionsAndPhotonResultStage(p.child)
      case _ => plan
    }

  /**
   * Checks whether [[plan]] itself is a conversion or staging node.
   */
  private def isConversion(plan: SparkPlan): Boolean = {
    plan match {
      case ColumnarToRowExec(_) => true
      case WholeStageCodegenExec(_) => true
      case InputAdapter(_) => true
      case _ => false
    }
  }
}

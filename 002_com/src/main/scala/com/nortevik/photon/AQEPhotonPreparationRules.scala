package com.nortevik.photon

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.OptimizeUnions

import org.apache.spark.sql.catalyst.expressions.PredicateHelper
import org.apache.spark.sql.catalyst.rules.{PlanChangeLogger, Rule}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.{AdaptiveExecutionContext,
  AdaptiveSparkPlanExecEdge => AdaptiveSparkPlanExec}
import org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge._
import org.apache.spark.sql.internal.SQLConf

/**
 * A rule that prepares a physical SparkPlan as a Photon plan during AQE.
 *
 * Note that these rules operate on the physical SparkPlan level.
 */
case class AQEPhotonPreparationRules(context: AdaptiveExecutionContext) extends Rule[SparkPlan]
  with PredicateHelper  {

  @transient
  private val planChangeLogger = new PlanChangeLogger[SparkPlan]

  /**
   * Create a new PhotonStageCompilerContext, seeded with the contents
   * of the adaptive execution context's one.
   */
  @transient
  val photonStageCompilerContext: PhotonStageCompilerContext = {
    val ret = new PhotonStageCompilerContext(
      new mutable.HashMap[Int, Boolean](),
      new mutable.HashSet[Int]()
    )
    // The preparation rules work on this per-instance copy; the shared context sees their updates
    // only when apply merges them back.
    ret.merge(context.photonStageCompilerContext)
    ret
  }

  /**
   * A sequence of rules for Photon preparation at physical plan level in AQE.
   */
  private val photonPreparationRules: Seq[Rule[SparkPlan]] = Seq(
    OptimizeUnions,
    ConvertIfInAggToFilter,
    // Compile plan to Photon physical operators.
    PhotonStageCompiler(photonStageCompilerContext = photonStageCompilerContext)
  )

  /**
   * Walk through the plan to tag every node to support Photon preparation rules.
   * Then apply these Photon preparation rules on an adaptive physical plan.
   */
  override def apply(plan: SparkPlan): SparkPlan = {
    // When Photon is disabled the plan is returned untouched: no IDs are attached and nothing is
    // merged back into the shared context.
    if (!SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ENABLED)) {
      return plan
    }

    // Attach a unique identifier to each node in the plan that this adaptive run will use.
    PhotonStageCompiler.attachIDsToPlan(plan)

    // The rules run in the order listed, so PhotonStageCompiler sees the plan only after
    // OptimizeUnions and ConvertIfInAggToFilter have run.
    AdaptiveSparkPlanExec.applyPhysicalRules(
      plan,
      photonPreparationRules,
      planChangeLogger = Some(planChangeLogger),
      batchName = Some("AQE Preparations"),
      isAQEPreparation = true)
    // Merge any updates to the stage compiler state back into the context before exiting
    context.photonStageCompilerContext.merge(photonStageCompilerContext)

    plan
  }

}

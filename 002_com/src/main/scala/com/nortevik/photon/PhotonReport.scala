package com.nortevik.photon

import org.apache.spark.sql.execution.{BaseSubqueryExec, InputAdapter, SparkPlan,
  WholeStageCodegenExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, AdaptiveSparkPlanHelper,
  QueryStageExec}
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeLike, ShuffleExchangeLike}

/**
 * How much of a physical plan, its subqueries included, runs on Photon: its operators and its
 * stages. The wrappers of code generation and adaptive execution are not operators. Each
 * exchange ends a stage, and the plan and each subquery have a result stage; a stage ran on
 * Photon when a Photon exchange or a Photon result stage ends it.
 */
class PhotonReport(plan: SparkPlan) extends AdaptiveSparkPlanHelper {

  /** The operators of the plan. */
  val operators: Seq[SparkPlan] = collectWithSubqueries(plan) {
    case _: WholeStageCodegenExec | _: InputAdapter | _: AdaptiveSparkPlanExec |
         _: QueryStageExec => None
    case operator => Some(operator)
  }.flatten

  /** The operators of the plan that run on Photon. */
  val photonizedOperators: Seq[SparkPlan] = operators.filter {
    case _: PhotonizedNode | _: PhotonExec => true
    case _ => false
  }

  def numOperatorsPhotonized: Long = photonizedOperators.size

  def totalNumOperators: Long = operators.size

  private val exchanges = operators.filter {
    case _: ShuffleExchangeLike | _: BroadcastExchangeLike => true
    case _ => false
  }

  def totalNumStages: Long =
    exchanges.size + 1 + operators.count(_.isInstanceOf[BaseSubqueryExec])

  def numStagesPhotonized: Long =
    exchanges.count(_.isInstanceOf[PhotonExec]) +
      operators.count(_.isInstanceOf[PhotonResultStageExec])
}

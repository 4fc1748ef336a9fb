package com.nortevik.sql.execution.adaptive

import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.{Cost, CostEvaluator}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfAdaptiveJoinEdgeOps

/**
 * The cost evaluator that adaptive execution loads by class name
 * (`spark.sql.adaptive.customCostEvaluatorClass`): [[AdaptiveCostEvaluator]] with the settings
 * of the session that plans the query.
 */
class SessionAdaptiveCostEvaluator extends CostEvaluator {
  override def evaluateCost(plan: SparkPlan): Cost = {
    val conf = SQLConf.get
    AdaptiveCostEvaluator(conf.getConf(SQLConf.ADAPTIVE_FORCE_OPTIMIZE_SKEWED_JOIN),
      conf.adaptiveJoinFallbackThreshold).evaluateCost(plan)
  }
}

package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec

/**
 * The executed plan of one query with its metric values, as logged under METRIC_SQL_PLAN_SIMPLE.
 * `adaptive` tells whether the plan was planned adaptively; the stages of an adaptive plan show in
 * the nodes' query stage ids.
 */
case class SimplePlanUsage(
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    id: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Boolean])
    adaptive: Option[Boolean],
    plan: SimplePlanWithMetrics)

object SimplePlanUsage {
  def apply(id: Long, qe: QueryExecution, plan: SimplePlanWithMetrics): SimplePlanUsage =
    SimplePlanUsage(Some(id), Some(qe.executedPlan.isInstanceOf[AdaptiveSparkPlanExec]), plan)
}

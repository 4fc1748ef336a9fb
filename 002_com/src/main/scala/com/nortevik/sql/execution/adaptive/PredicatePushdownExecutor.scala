package com.nortevik.sql.execution.adaptive

import org.apache.spark.sql.catalyst.optimizer.PushDownPredicates
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.RuleExecutor
import org.apache.spark.sql.internal.SQLConf

/**
 * Pushes the filters of a re-optimized plan down, to a fixed point, as the optimizer's
 * PushDownPredicates batches do. AQEOptimizeRuntimeFilters runs it on injected Bloom filters.
 */
object PredicatePushdownExecutor extends RuleExecutor[LogicalPlan] {

  override protected def batches: Seq[Batch] = Seq(
    Batch("Pushdown Filters", FixedPoint(SQLConf.get.optimizerMaxIterations),
      PushDownPredicates))
}

/*
 * Assembles one EdgeFeatureUsageLogEntry for a query by running each per-feature usage collector
 * over the same QueryExecution, passing the metrics-annotated plan to all but the write collector,
 * and wrapping the given id in Some.
 */
package com.nortevik.sql.logging

import org.apache.spark.sql.execution.QueryExecution

object EdgeFeatureUsage {

  def apply(id: Long, qe: QueryExecution,
            planWithMetrics: SparkPlanWithMetrics): EdgeFeatureUsageLogEntry = {
    val skewJoin = SkewJoinUsage(qe, planWithMetrics)
    val parquetCache = ParquetCachingUsage(qe, planWithMetrics)
    val joinsWithStats = JoinWithStatsUsage(qe, planWithMetrics)
    val dataSourceScans = DataSourceScanUsage(qe, planWithMetrics)
    val dataSourceWrite = DataSourceWriteUsage(qe)
    val aggregatePushdowns = AggregatePushdownUsage(qe, planWithMetrics)
    val adaptivePartialAggregate = AdaptivePartialAggregateUsage(qe, planWithMetrics)
    val partitionPruning = PartitionPruningUsage(qe, planWithMetrics)
    val ensureRequirementsDP = EnsureRequirementsDPUsage(qe, planWithMetrics)
    val planRuleUsage = PlanRuleUsage(qe, planWithMetrics)
    val s3Select = S3SelectUsage(qe, planWithMetrics)
    // Arguments are positional and must match the case-class field order: the None fills the
    // ensureRequirements slot, so ensureRequirementsDP goes last rather than beside it.
    EdgeFeatureUsageLogEntry(Some(id), skewJoin, parquetCache, joinsWithStats, dataSourceScans,
      dataSourceWrite, aggregatePushdowns, adaptivePartialAggregate, partitionPruning,
      None, // EnsureRequirementsUsage is not collected
      planRuleUsage, s3Select, ensureRequirementsDP
    )
  }
}

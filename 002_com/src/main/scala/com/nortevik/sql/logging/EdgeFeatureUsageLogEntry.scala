/*
 * Holds one query's feature-usage record, with every field optional so a feature with nothing
 * recorded can be left as None.
 */
package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * The contentAs hint on id tells Jackson to read the Option's content as java.lang.Long, since the
 * erased Option[Long] type gives it no element class.
 */
case class EdgeFeatureUsageLogEntry (
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  id: Option[Long],
  skewJoin: Option[SkewJoinUsage],
  parquetCaching: Option[ParquetCachingUsage],
  joinWithStats: Option[JoinWithStatsUsage],
  dataSourceScans: Option[Seq[DataSourceScanUsage]],
  dataSourceWrite: Option[DataSourceWriteUsage],
  aggregatePushdown: Option[Seq[AggregatePushdownUsage]],
  adaptivePartialAggregate: Option[AdaptivePartialAggregateUsage],
  partitionPruning: Option[PartitionPruningUsage],
  ensureRequirements: Option[EnsureRequirementsUsage],
  planRuleUsage: Option[PlanRuleUsage],
  s3Select: Option[S3SelectUsage],
  ensureRequirementsDP: Option[EnsureRequirementsDPUsage]
)

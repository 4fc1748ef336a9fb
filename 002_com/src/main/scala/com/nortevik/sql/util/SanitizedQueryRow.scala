/*
 * Holds one immutable record per executed query, combining identity, status flags, timestamps,
 * phase timings, optional metrics and error text with nested operator and stage rows.
 */
package com.nortevik.sql.util

import java.sql.Timestamp

import com.nortevik.sql.logging.QueryProfile

/**
 * As a case class it gets field-wise equality and copy; timing fields mix units by suffix (MS/Ms
 * versus Ns), so convert before summing.
 */
case class SanitizedQueryRow(
    id: String,
    appId: String,
    executionId: Int,
    parentExecutionId: Option[Int],
    isSuccess: Boolean,
    isStreaming: Boolean,
    isPhoton: Boolean,
    isAQE: Boolean,
    entryPoint: String,
    statementCategory: String,
    shapeHash: Int,
    querySignatures: Option[QueryProfile.QuerySignatures],
    timeSubmitted: Timestamp,
    timeCompleted: Timestamp,
    runTimeMS: Long,
    parsingTimeNs: Long,
    analysisTimeNs: Long,
    optimizationTimeNs: Long,
    physicalPlanningTimeNs: Long,
    replanningTimeNs: Long,
    totalExecutorRunTimeMs: Long,
    queryMetrics: Option[QPLQueryMetricsRow],
    jobGroupId: Option[String],
    operators: Seq[QPLOperatorRow],
    stages: Seq[QPLStageRow],
    streamContext: Option[StreamContext],
    exception: Option[String],
    oomCategory: Option[String],
    planChangeCounts: AQEPlanChanges,
    photonError: Option[String],
    queryTags: Seq[String])

/*
 * Holds one profiled query execution, with its timings, metrics, operator and stage rows and
 * failure details, and derives a sanitized counterpart on demand. The sanitized form maps each
 * nested metrics, operator, stage and stream row to its own sanitized form, and folds the two
 * plan-change counts into one AQEPlanChanges value. The failure fields come from the query-level
 * failure reason plus the stages' failure reasons, collected in stage order. Jackson skips the
 * sanitized member, so serializing a row writes only its constructor fields.
 */
package com.nortevik.sql.util

import java.sql.Timestamp

import com.nortevik.sql.logging.QueryProfile
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Because sanitized is a lazy val over immutable fields, it is built once on first access. A copy
 * made with changed fields builds its own.
 */
case class QPLQueryRow(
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
    jobGroupId: Option[String],
    totalExecutorRunTimeMs: Long,
    queryMetrics: Option[QPLQueryMetricsRow],
    operators: Seq[QPLOperatorRow],
    stages: Seq[QPLStageRow],
    parsingTimeNs: Long,
    analysisTimeNs: Long,
    optimizationTimeNs: Long,
    physicalPlanningTimeNs: Long,
    replanningTimeNs: Long,
    failureReason: Option[String],
    streamContext: Option[StreamContext],
    physicalPlanChangeCount: Int,
    logicalPlanChangeCount: Int,
    queryTags: Seq[String],
    sql: Option[String]) {

  // Sanitized view of this row; failure reasons are condensed into exception, OOM and Photon categories.
  @JsonIgnore
  lazy val sanitized: SanitizedQueryRow = SanitizedQueryRow(
    id,
    appId,
    executionId,
    parentExecutionId,
    isSuccess,
    isStreaming,
    isPhoton,
    isAQE,
    entryPoint,
    statementCategory,
    shapeHash,
    querySignatures,
    timeSubmitted,
    timeCompleted,
    runTimeMS,
    parsingTimeNs,
    analysisTimeNs,
    optimizationTimeNs,
    physicalPlanningTimeNs,
    replanningTimeNs,
    totalExecutorRunTimeMs,
    queryMetrics.map(_.sanitized),
    jobGroupId,
    operators.map(_.sanitized),
    stages.map(_.sanitized),
    streamContext.map(_.sanitized),
    QueryProfileETLV2.buildException(failureReason, stages.flatMap(_.failureReason)),
    QueryProfileETLV2.buildOomCategory(failureReason, stages.flatMap(_.failureReason)),
    AQEPlanChanges(physicalPlanChangeCount, logicalPlanChangeCount),
    QueryProfileETLV2.buildPhotonError(failureReason, stages.flatMap(_.failureReason)),
    queryTags
  )
}

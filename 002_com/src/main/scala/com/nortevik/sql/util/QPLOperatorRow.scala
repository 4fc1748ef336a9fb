/*
 * Holds one row per query plan operator: its id, parent and Spark plan links, own and first two
 * children's row counts, stage ids, named metrics, and optional scan, aggregate, join or write
 * details.
 */
package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * The lazy sanitized copy is built once on first access, and JsonIgnore keeps it out of Jackson
 * serialization, so only the raw fields are written.
 */
case class QPLOperatorRow(
    id: Int,
    sparkPlanId: Int,
    parentId: Int,
    name: String,
    fullName: String,
    isPhoton: Boolean,
    isLeaf: Boolean,
    isAQEInitialPlan: Boolean,
    rowsOut: Long,
    childRowsOut1: Option[Long],
    childRowsOut2: Option[Long],
    childName1: Option[String],
    childName2: Option[String],
    stageIds: Seq[Int],
    metrics: Map[String, Long],
    shuffleOrigin: Option[String],
    scanInfo: Option[QPLScanOperatorRow],
    aggregateInfo: Option[QPLAggregateOperatorRow],
    joinInfo: Option[QPLJoinOperatorRow],
    writeInfo: Option[QPLWriteOperatorRow],
    expressions: Seq[QPLExpressionRow]) {

  // Copy with sanitized scan and write info and without the shuffle origin.
  @JsonIgnore
  lazy val sanitized = this.copy(
    scanInfo = scanInfo.map(_.sanitized),
    writeInfo = writeInfo.map(_.sanitized),
    shuffleOrigin = None)
}

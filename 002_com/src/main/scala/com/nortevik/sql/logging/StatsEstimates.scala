package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Statistics estimates for a logical plan node, together with the observed actual statistics.
 *
 * @param op name of the logical plan node, for example Filter
 * @param opClass class name of the logical plan node
 * @param joinDepth join depth of the logical plan tree
 * @param aggrDepth aggregation depth of the logical plan tree
 * @param estOut estimated output number of rows of the logical plan tree
 * @param actOut actual output number of rows of the logical plan tree (which the above is an estimate of)
 * @param estOutBytes estimated output size (in bytes) of the logical plan tree
 * @param actOutBytes actual output size (in bytes) of the logical plan tree
 * @param hasColStats does the logical plan have columns statistics?
 * @param childrenEst statistic estimates of the logical plan nodes underneath this node
 * @param plan optional string representing the logical plan tree
 */
case class StatsEstimates(
  op: Option[String],
  opClass: Option[String],
  @JsonDeserialize(contentAs = classOf[java.lang.Integer]) joinDepth: Option[Int],
  @JsonDeserialize(contentAs = classOf[java.lang.Integer]) aggrDepth: Option[Int],
  estOut: Option[BigInt],
  @JsonDeserialize(contentAs = classOf[java.lang.Long]) actOut: Option[Long],
  estOutBytes: Option[BigInt] = None,
  @JsonDeserialize(contentAs = classOf[java.lang.Long]) actOutBytes: Option[Long] = None,
  @JsonDeserialize(contentAs = classOf[java.lang.Boolean]) hasColStats: Option[Boolean],
  childrenEst: Option[Seq[NodeStatsEstimates]] = None,
  plan: Option[String] = None)

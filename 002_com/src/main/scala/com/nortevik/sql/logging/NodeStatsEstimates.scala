/*
 * Holds per-node depths plus estimated and actual output rows and bytes, each optional and read
 * from JSON by Jackson.
 */
package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * contentAs names the boxed type because erasure hides Int and Long inside Option; the estimates
 * stay BigInt.
 */
case class NodeStatsEstimates(
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    joinDepth: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    aggrDepth: Option[Int],
    estOut: Option[BigInt],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    actOut: Option[Long],
    estOutBytes: Option[BigInt] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    actOutBytes: Option[Long] = None)

package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Aggregate push down metrics related to types of Aggregate push down.
 * Normal Aggregate push down has only `finalAggr` and `pushedAggrs`.
 * Complex Aggregate push down with two-phase partial aggregation also has the `lastPartialAggr`.
 *
 * `finalAggr`: the input/output rows after the final aggregation.
 * `lastPartialAggr`: the input/output rows of the last partial aggregation below the final one.
 * `pushedAggrs`: the input/output rows of all the rest of the partial aggregations.
 */
case class AggrInOutRows (
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  in: Option[Long],
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  out: Option[Long],
  @JsonDeserialize(contentAs = classOf[java.lang.Long])
  passthroughOut: Option[Long] = None
)

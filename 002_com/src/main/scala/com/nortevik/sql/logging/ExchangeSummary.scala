/*
 * Holds optional counts of shuffles, broadcasts, subqueries and reuses, plus total shuffle bytes.
 */
package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Option[Int] erases to Option[Object], so each contentAs tells Jackson to box the JSON number as
 * Integer or Long inside the Option.
 */
case class ExchangeSummary(
    @JsonDeserialize(contentAs = classOf[java.lang.Integer]) numShuffles: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer]) numBroadcasts: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer]) numReusedExchanges: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Long]) totalShuffleBytes: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer]) numSubqueries: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer]) numReusedSubqueries: Option[Int]
)

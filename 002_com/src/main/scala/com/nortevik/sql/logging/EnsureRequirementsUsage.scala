/*
 * Groups an optional enabled flag with two optional exchange summaries, classic and DP.
 */
package com.nortevik.sql.logging

case class EnsureRequirementsUsage(
    enabled: Option[Boolean],
    summaryClassic: Option[ExchangeSummary],
    summaryDP: Option[ExchangeSummary]
)

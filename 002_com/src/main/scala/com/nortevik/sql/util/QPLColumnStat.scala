package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

import org.apache.spark.sql.catalyst.plans.logical.ColumnStat

/**
 * The statistics of one column in a query profile. BigInt counts and lengths are narrowed with
 * longValue; the minimum and maximum are kept as text.
 */
case class QPLColumnStat(
    distinctCount: Option[Long],
    min: Option[String],
    max: Option[String],
    nullCount: Option[Long],
    avgLen: Option[Long],
    maxLen: Option[Long],
    hasHistogram: Boolean) {

  def this(s: ColumnStat) =
    this(
      s.distinctCount.map(_.longValue),
      s.min.map(_.toString),
      s.max.map(_.toString),
      s.nullCount.map(_.longValue),
      s.avgLen,
      s.maxLen,
      s.histogram.isDefined)

  /** A copy with the minimum and maximum values redacted. */
  @JsonIgnore
  lazy val sanitized: QPLColumnStat =
    copy(min = min.map(_ => "[REDACTED]"), max = max.map(_ => "[REDACTED]"))
}

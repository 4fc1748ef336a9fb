package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

case class QPLQueryMetricsRow (
  ruleStats: Seq[QPLRuleStats],
  effectiveFeatures: Seq[Long],
  couldBeEffectiveFeatures: Seq[Long],
  numericMetrics: Map[String, QPLNumericMetric],
  stringMetrics: Map[String, QPLStringMetric]
) {

  /**
   * A copy of this row with every string metric replaced by its sanitized form.
   */
  @JsonIgnore
  lazy val sanitized: QPLQueryMetricsRow =
    // Only values are sanitized; keys and the other four fields carry over unchanged. Built once,
    // on first access.
    copy(stringMetrics = stringMetrics.map { case (k, v) => (k, v.sanitized) })
}

package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

// Sanitize every member of this class
case class QPLStringMetric(count: Long, values: Seq[QPLStringMetricValue]) {
  /**
   * Hidden from JSON; keeps count and redacts every value.
   */
  @JsonIgnore
  lazy val sanitized: QPLStringMetric = copy(values = values.map(_.sanitized))
}

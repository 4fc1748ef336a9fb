package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

// Sanitize every member of this class
case class QPLStringMetricValue(value: String, count: Long) {
  /**
   * Hidden from JSON; replaces only the value and keeps count.
   */
  @JsonIgnore
  lazy val sanitized: QPLStringMetricValue = copy(value = "[REDACTED]")
}

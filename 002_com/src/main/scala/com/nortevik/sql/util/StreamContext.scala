package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

case class StreamContext(
    checkpointLocation: String,
    queryId: String,
    runId: String,
    batchId: Long) {
  /**
   * A copy of this StreamContext with the checkpoint location redacted.
   */
  @JsonIgnore
  lazy val sanitized: StreamContext = {
    // Only checkpointLocation changes; queryId, runId and batchId are carried over unchanged.
    this.copy(
      checkpointLocation = "[REDACTED]"
    )
  }
}

/*
 * Holds one stage's metrics as a row: task counts, executor timings, I/O and shuffle counts,
 * optional timestamps and an optional failure reason, plus a lazily built copy whose failure text
 * is masked.
 */
package com.nortevik.sql.util

import java.sql.Timestamp

import com.fasterxml.jackson.annotation.JsonIgnore

case class QPLStageRow(
    id: Int,
    attemptId: Int,
    status: String,
    numTasks: Int,
    numCompleteTasks: Int,
    numFailedTasks: Int,
    numKilledTasks: Int,
    isScanStage: Boolean,
    executorDeserializeTime: Long,
    executorDeserializeCpuTime: Long,
    executorRunTime: Long,
    executorCpuTime: Long,
    resultSize: Long,
    jvmGcTime: Long,
    resultSerializationTime: Long,
    memoryBytesSpilled: Long,
    diskBytesSpilled: Long,
    peakExecutionMemory: Long,
    bytesRead: Long,
    recordsRead: Long,
    bytesWritten: Long,
    recordsWritten: Long,
    shuffleBytesRead: Long,
    shuffleRecordsRead: Long,
    shuffleBytesWritten: Long,
    shuffleRecordsWritten: Long,
    submissionTime: Option[Timestamp],
    firstTaskLaunchedTime: Option[Timestamp],
    completionTime: Option[Timestamp],
    failureReason: Option[String]) {
  /**
   * Keeps the masked copy out of Jackson output when the row itself is serialized.
   */
  @JsonIgnore
  lazy val sanitized: QPLStageRow = {
    // Built once, on first access; Some(text) becomes Some("[REDACTED]") and None stays None, so
    // whether a failure happened is kept but its text is not.
    this.copy(failureReason = this.failureReason.map(_ => "[REDACTED]"))
  }
}

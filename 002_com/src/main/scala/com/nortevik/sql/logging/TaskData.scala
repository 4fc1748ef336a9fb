/*
 * Copies Spark's per-task status record into a local case class and converts it to and from the
 * protobuf TaskData message. fromApi takes values straight from Spark and converts only the
 * metrics, through TaskMetrics.fromApi. toProto and fromProto both go through a
 * MarshallingContext, and redaction is applied on the way out.
 */
package com.nortevik.sql.logging

import java.util.Date

import com.nortevik.sql.serialization.marshalling.when
import com.nortevik.sql.serialization.marshalling.MarshallingContext

/**
 * Encapsulation of Spark's [[org.apache.spark.status.api.v1.TaskData]].
 */
case class TaskData(
    taskId: Long,
    index: Int,
    attempt: Int,
    launchTime: Date,
    resultFetchStart: Option[Date],
    duration: Option[Long],
    executorId: String,
    host: String,
    status: String,
    taskLocality: String,
    speculative: Boolean,
    errorMessage: Option[String],
    taskMetrics: Option[TaskMetrics],
    schedulerDelay: Long,
    gettingResultTime: Long)

object TaskData {
  /**
   * launchTime is required and stored as epoch milliseconds. host is sent through the secrets
   * redactor, while executorId, status and taskLocality are not.
   */
  def toProto(td: TaskData, ctx: MarshallingContext):
  com.nortevik.sql.serialization.protobuf.TaskData = {
    val builder = com.nortevik.sql.serialization.protobuf.TaskData.newBuilder
    builder
        .setTaskId(td.taskId)
        .setIndex(td.index)
        .setAttempt(td.attempt)
        .setLaunchTime(td.launchTime.getTime)
        .setExecutorId(ctx.toProto(td.executorId, ctx.noRedactor))
        .setHost(ctx.toProto(td.host, ctx.secretsRedactor))
        .setStatus(ctx.toProto(td.status, ctx.noRedactor))
        .setTaskLocality(ctx.toProto(td.taskLocality, ctx.noRedactor))
        .setSpeculative(td.speculative)
        .setSchedulerDelayMs(td.schedulerDelay)
        .setGettingResultTimeMs(td.gettingResultTime)

    // Optional values are set only when Some, leaving the field absent for None, and fromProto
    // uses the has-flags with when to restore None. errorMessage is redacted in the same way as
    // host.
    td.resultFetchStart.map(_.getTime).foreach(builder.setResultFetchStart)
    td.duration.foreach(builder.setDurationMs)
    td.errorMessage.map(ctx.toProto(_, ctx.secretsRedactor)).foreach(builder.setErrorMessage)
    td.taskMetrics.map(TaskMetrics.toProto).foreach(builder.setTaskMetrics)

    builder.build
  }

  def fromProto(
      proto: com.nortevik.sql.serialization.protobuf.TaskData,
      ctx: MarshallingContext): TaskData = {
    // Positional construction in case class order. executorId, host, status and taskLocality are
    // all Strings, so their order has to be kept right by hand.
    TaskData(
        proto.getTaskId,
        proto.getIndex,
        proto.getAttempt,
        new Date(proto.getLaunchTime),
        when(proto.hasResultFetchStart, new Date(proto.getResultFetchStart)),
        when(proto.hasDurationMs, proto.getDurationMs),
        ctx.fromProto(proto.getExecutorId),
        ctx.fromProto(proto.getHost),
        ctx.fromProto(proto.getStatus),
        ctx.fromProto(proto.getTaskLocality),
        proto.getSpeculative,
        when(proto.hasErrorMessage, ctx.fromProto(proto.getErrorMessage)),
        when(proto.hasTaskMetrics, TaskMetrics.fromProto(proto.getTaskMetrics)),
        proto.getSchedulerDelayMs,
        proto.getGettingResultTimeMs)
  }

  /**
   * No redaction happens here: the raw Spark strings are kept in memory and are redacted only when
   * toProto writes them.
   */
  def fromApi(task: org.apache.spark.status.api.v1.TaskData): TaskData = {
    TaskData(
        task.taskId,
        task.index,
        task.attempt,
        task.launchTime,
        task.resultFetchStart,
        task.duration,
        task.executorId,
        task.host,
        task.status,
        task.taskLocality,
        task.speculative,
        task.errorMessage,
        task.taskMetrics.map(TaskMetrics.fromApi),
        task.schedulerDelay,
        task.gettingResultTime)
  }
}

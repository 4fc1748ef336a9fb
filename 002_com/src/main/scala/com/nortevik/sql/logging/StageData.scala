/*
 * Captures the state and metrics of one Spark stage attempt and converts it to and from the
 * protobuf StageData message. toProto maps the Spark stage status through a private enum switch
 * and hands the metrics to TaskMetrics.toProto. Each task sample goes to TaskSample.toProto, which
 * in turn calls TaskData.toProto, and text fields go through the MarshallingContext with a chosen
 * redactor. fromProto walks the same path backwards, using when with each has-flag to rebuild the
 * Options. The same MarshallingContext is passed down to every nested converter.
 */
package com.nortevik.sql.logging

import java.util.Date

import scala.collection.JavaConverters._

import com.nortevik.sql.logging.StageData.TaskSample
import com.nortevik.sql.serialization.marshalling.{MarshallingContext, MarshallingException, when}

case class StageData(
    status: org.apache.spark.status.api.v1.StageStatus,
    stageId: Int,
    attemptId: Int,
    numTasks: Int,
    numActiveTasks: Int,
    numCompleteTasks: Int,
    numFailedTasks: Int,
    numKilledTasks: Int,
    numCompletedIndices: Int,
    submissionTime: Option[Date],
    firstTaskLaunchedTime: Option[Date],
    completionTime: Option[Date],
    failureReason: Option[String],
    metrics: TaskMetrics,
    successfulMetrics: TaskMetrics,
    name: String,
    description: Option[String],
    details: String,
    schedulingPool: String,
    taskSamples: Seq[TaskSample])

object StageData {
  /**
   * Pairs a task with its bucketSize and totalDuration. Both numbers are copied unchanged, and
   * totalDuration is stored in the proto's TotalDurationMs field, so it is expected in
   * milliseconds.
   */
  case class TaskSample(bucketSize: Int, totalDuration: Long, task: TaskData)

  object TaskSample {
    def toProto(
        ts: TaskSample, ctx: MarshallingContext):
    com.nortevik.sql.serialization.protobuf.StageData.TaskSample = {
      // The nested task is marshalled with the same ctx, so its host and error text get the same
      // redaction as a standalone TaskData.
      com.nortevik.sql.serialization.protobuf.StageData.TaskSample.newBuilder
          .setBucketSize(ts.bucketSize)
          .setTotalDurationMs(ts.totalDuration)
          .setTask(TaskData.toProto(ts.task, ctx))
          .build
    }

    def fromProto(proto: com.nortevik.sql.serialization.protobuf.StageData.TaskSample,
        ctx: MarshallingContext): TaskSample = {
      TaskSample(proto.getBucketSize, proto.getTotalDurationMs, TaskData.fromProto(proto.getTask, ctx))
    }
  }

  /**
   * Maps each of the five Spark stage statuses to the proto constant of the same name. It is
   * private because only the StageData converters below call it.
   */
  private def toProto(
    ss: org.apache.spark.status.api.v1.StageStatus
  ): com.nortevik.sql.serialization.protobuf.StageData.StageStatus = {
    ss match {
      case org.apache.spark.status.api.v1.StageStatus.ACTIVE =>
        com.nortevik.sql.serialization.protobuf.StageData.StageStatus.ACTIVE
      case org.apache.spark.status.api.v1.StageStatus.COMPLETE =>
        com.nortevik.sql.serialization.protobuf.StageData.StageStatus.COMPLETE
      case org.apache.spark.status.api.v1.StageStatus.FAILED =>
        com.nortevik.sql.serialization.protobuf.StageData.StageStatus.FAILED
      case org.apache.spark.status.api.v1.StageStatus.PENDING =>
        com.nortevik.sql.serialization.protobuf.StageData.StageStatus.PENDING
      case org.apache.spark.status.api.v1.StageStatus.SKIPPED =>
        com.nortevik.sql.serialization.protobuf.StageData.StageStatus.SKIPPED
    }
  }

  private def fromProto(
      proto: com.nortevik.sql.serialization.protobuf.StageData.StageStatus
  ): org.apache.spark.status.api.v1.StageStatus = {
    proto match {
      case com.nortevik.sql.serialization.protobuf.StageData.StageStatus.ACTIVE =>
        org.apache.spark.status.api.v1.StageStatus.ACTIVE
      case com.nortevik.sql.serialization.protobuf.StageData.StageStatus.COMPLETE =>
        org.apache.spark.status.api.v1.StageStatus.COMPLETE
      case com.nortevik.sql.serialization.protobuf.StageData.StageStatus.FAILED =>
        org.apache.spark.status.api.v1.StageStatus.FAILED
      case com.nortevik.sql.serialization.protobuf.StageData.StageStatus.PENDING =>
        org.apache.spark.status.api.v1.StageStatus.PENDING
      case com.nortevik.sql.serialization.protobuf.StageData.StageStatus.SKIPPED =>
        org.apache.spark.status.api.v1.StageStatus.SKIPPED
      // Unlike QueryTagHelper, which falls back to an unknown tag, an unmatched proto status
      // aborts the whole read with MarshallingException, because StageData has no unknown status
      // to use instead.
      case unknown =>
        throw new MarshallingException(s"Unknown stage status: $unknown")
    }
  }

  def toProto(sd: StageData, ctx: MarshallingContext):
  com.nortevik.sql.serialization.protobuf.StageData = {
    val builder = com.nortevik.sql.serialization.protobuf.StageData.newBuilder
    // Scalar counts are copied as-is, and name, schedulingPool and details go through ctx without
    // redaction.
    builder.setStatus(toProto(sd.status))
        .setStageId(sd.stageId)
        .setAttemptId(sd.attemptId)
        .setNumTasks(sd.numTasks)
        .setNumActiveTasks(sd.numActiveTasks)
        .setNumCompleteTasks(sd.numCompleteTasks)
        .setNumFailedTasks(sd.numFailedTasks)
        .setNumKilledTasks(sd.numKilledTasks)
        .setNumCompletedIndices(sd.numCompletedIndices)
        .setMetrics(TaskMetrics.toProto(sd.metrics))
        .setSuccessfulMetrics(TaskMetrics.toProto(sd.successfulMetrics))
        .setName(ctx.toProto(sd.name, ctx.noRedactor))
        .setSchedulingPool(ctx.toProto(sd.schedulingPool, ctx.noRedactor))
        .setDetails(ctx.toProto(sd.details, ctx.noRedactor))
        .addAllTaskSamples(sd.taskSamples.map(TaskSample.toProto(_, ctx)).asJava)

    // Optional fields are set only when defined, so a None leaves the field unset and its has-flag
    // false, which fromProto reads back as None. Dates are stored as epoch milliseconds from
    // getTime.
    sd.submissionTime.foreach(d => builder.setSubmissionTime(d.getTime))
    sd.firstTaskLaunchedTime.foreach(ftlt => builder.setFirstTaskLaunchedTime(ftlt.getTime))
    sd.completionTime.foreach(ct => builder.setCompletionTime(ct.getTime))
    // failureReason is the only stage field sent through the secrets redactor, so failure text can
    // change on write and may not read back identical.
    sd.failureReason.foreach(f => builder.setFailureReason(ctx.toProto(f, ctx.secretsRedactor)))
    sd.description.foreach(d => builder.setDescription(ctx.toProto(d, ctx.noRedactor)))
    builder.build
  }

  /**
   * Arguments are positional and must follow the case class order, which differs from toProto's
   * setter order. failureReason comes before the metrics, and details comes before schedulingPool;
   * both of those are Strings, so swapping them would still compile.
   */
  def fromProto(proto: com.nortevik.sql.serialization.protobuf.StageData,
      ctx: MarshallingContext): StageData = {
    StageData(
        fromProto(proto.getStatus),
        proto.getStageId,
        proto.getAttemptId,
        proto.getNumTasks,
        proto.getNumActiveTasks,
        proto.getNumCompleteTasks,
        proto.getNumFailedTasks,
        proto.getNumKilledTasks,
        proto.getNumCompletedIndices,
        when(proto.hasSubmissionTime, new Date(proto.getSubmissionTime)),
        when(proto.hasFirstTaskLaunchedTime, new Date(proto.getFirstTaskLaunchedTime)),
        when(proto.hasCompletionTime, new Date(proto.getCompletionTime)),
        when(proto.hasFailureReason, ctx.fromProto(proto.getFailureReason)),
        TaskMetrics.fromProto(proto.getMetrics),
        TaskMetrics.fromProto(proto.getSuccessfulMetrics),
        ctx.fromProto(proto.getName),
        when(proto.hasDescription, ctx.fromProto(proto.getDescription)),
        ctx.fromProto(proto.getDetails),
        ctx.fromProto(proto.getSchedulingPool),
        proto.getTaskSamplesList.asScala.map(TaskSample.fromProto(_, ctx)))
  }
}

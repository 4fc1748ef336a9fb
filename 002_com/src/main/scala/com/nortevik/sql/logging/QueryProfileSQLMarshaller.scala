/*
 * Converts query profiles, with their nested stage and task records, to and from flat structs
 * suited to SQL storage, and back again. QueryProfileSQLMarshaller flattens the executed plan tree
 * into a buffer through SparkPlanSQLMarshaller and turns UUIDs and enums into strings. It hands
 * each stage to StageDataSQLMarshaller, which passes each task sample to TaskSampleSQLMarshaller
 * and on to TaskDataSQLMarshaller. The reverse direction parses those strings back and rebuilds
 * the plan from the flat list. Timestamps move between java.util.Date and java.sql.Date through
 * their epoch milliseconds, so the millisecond value is kept both ways.
 */
package com.nortevik.sql.logging

import java.sql.Date
import java.util.UUID

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.status.api.v1.StageStatus

import com.nortevik.sql.serialization.marshalling._
import com.nortevik.sql.serialization.protobuf.{QueryProfile => ProtoQueryProfile}
import com.nortevik.sql.util.QueryTag

/**
 * Flat form of a query profile: id and outcome are strings, executionEnv holds the enum name, and
 * executedPlans is the plan tree laid out as one sequence instead of a single nested node.
 */
case class QueryProfileSQLStruct(
    id: String,
    appId: String,
    executionId: String,
    jobGroupId: Option[String],
    parentExecutionId: Option[String],
    callSite: org.apache.spark.util.CallSiteEdge.CallSite,
    executedPlans: Seq[SparkPlanSQLStruct],
    timeSubmittedUnixMS: Long,
    timeCompletedUnixMs: Long,
    queryMetrics: QueryProfile.QueryMetrics,
    querySignatures: Option[QueryProfile.QuerySignatures],
    commandContext: Map[String, String],
    executionEnv: Option[String],
    isStreaming: Boolean,
    streamingContext: Option[StreamingContextSQLStruct],
    failure: Option[String],
    outcome: String,
    stageData: Seq[StageSQLStruct],
    queryTags: Seq[String],
    redactedSql: Option[String],
    isAetherEnabled: Option[Boolean],
    isAetherQuery: Option[Boolean])

/**
 * queryId and runId hold UUID text, which fromSQLStruct parses back with UUID.fromString.
 */
case class StreamingContextSQLStruct(
    checkpointLocation: String,
    queryId: String,
    runId: String,
    batchId: Long)

/**
 * Top level marshaller for converting between [[QueryProfile]] and [[QueryProfileSQLStruct]].
 */
object QueryProfileSQLMarshaller
    extends SQLStructMarshaller[QueryProfile, QueryProfileSQLStruct] {
  /**
   * Copies most fields unchanged and converts only those whose types differ: the plan tree, UUIDs,
   * enums, the streaming context, stages and tags.
   */
  override def toSQLStruct(p: QueryProfile): QueryProfileSQLStruct = {
    // SparkPlanSQLMarshaller appends nodes to this buffer, starting from the root call that passes
    // -1. fromSQLStruct later takes the head of what it rebuilds from the list, so both directions
    // must agree on this layout.
    val sparkPlans = ArrayBuffer.empty[SparkPlanSQLStruct]
    SparkPlanSQLMarshaller.toSQLStruct(p.executedPlan, sparkPlans, -1)

    QueryProfileSQLStruct(
      id = p.id.toString,
      appId = p.appId,
      executionId = p.executionId,
      jobGroupId = p.jobGroupId,
      parentExecutionId = p.parentExecutionId,
      callSite = p.callSite,
      executedPlans = sparkPlans.toIndexedSeq,
      timeSubmittedUnixMS = p.timeSubmittedUnixMs,
      timeCompletedUnixMs = p.timeCompletedUnixMs,
      queryMetrics = p.queryMetrics,
      querySignatures = p.querySignatures,
      commandContext = p.commandContext,
      executionEnv = if (p.executionEnv.isDefined) Some(p.executionEnv.get.name) else None,
      isStreaming = p.isStreaming,
      streamingContext = if (p.streamingContext.isDefined) {
        // Both UUIDs are stored with toString, which gives the form that UUID.fromString accepts
        // on the way back.
        Some(
          StreamingContextSQLStruct(
            p.streamingContext.get.checkpointLocation,
            p.streamingContext.get.queryId.toString,
            p.streamingContext.get.runId.toString,
            p.streamingContext.get.batchId))
      } else {
        None
      },
      failure = p.failure,
      outcome = p.outcome.toString,
      stageData = p.stageData.map(StageDataSQLMarshaller.toSQLStruct),
      queryTags = p.queryTags.map(_.toString),
      redactedSql = p.redactedSql,
      isAetherEnabled = p.isAetherEnabled,
      isAetherQuery = p.isAetherQuery)
  }

  /**
   * Can throw on bad input: a malformed id or streaming UUID, an enum name the protobuf enum does
   * not know, an empty executedPlans (head), or a tag name QueryTag.withName rejects.
   * queryMetadata has no struct field, so it is always None after a round trip.
   */
  override def fromSQLStruct(p: QueryProfileSQLStruct): QueryProfile = {
    new QueryProfile(
      id = UUID.fromString(p.id),
      appId = p.appId,
      executionId = p.executionId,
      jobGroupId = p.jobGroupId,
      parentExecutionId = p.parentExecutionId,
      callSite = p.callSite,
      executedPlan = SparkPlanSQLMarshaller.fromSQLStruct(p.executedPlans).head,
      timeSubmittedUnixMs = p.timeSubmittedUnixMS,
      timeCompletedUnixMs = p.timeCompletedUnixMs,
      queryMetrics = p.queryMetrics,
      querySignatures = p.querySignatures,
      commandContext = p.commandContext,
      executionEnv = if (p.executionEnv.isEmpty) {
        // An absent executionEnv stays absent. Only a present name goes through valueOf.
        None
      } else {
        // Reverses the name stored by toSQLStruct. valueOf needs the exact constant name, so a
        // renamed or unknown value fails here instead of yielding None.
        Some(ProtoQueryProfile.ExecutionEnv.valueOf(p.executionEnv.get))
      },
      isStreaming = p.isStreaming,
      streamingContext = if (p.streamingContext.isEmpty) {
        None
      } else {
        Some(
          QueryProfile.StreamingContext(
            p.streamingContext.get.checkpointLocation,
            UUID.fromString(p.streamingContext.get.queryId),
            UUID.fromString(p.streamingContext.get.runId),
            p.streamingContext.get.batchId))
      },
      failure = p.failure,
      outcome = ProtoQueryProfile.Outcome.valueOf(p.outcome),
      stageData = p.stageData.map(StageDataSQLMarshaller.fromSQLStruct),
      queryTags = p.queryTags.map(QueryTag.withName),
      redactedSql = p.redactedSql,
      queryMetadata = None,
      isAetherEnabled = p.isAetherEnabled,
      isAetherQuery = p.isAetherQuery
    )
  }
}

/**
 * Marshals one stage attempt. The Spark StageStatus enum is stored by name(), and the three
 * optional timestamps are copied through their millisecond values.
 */
object StageDataSQLMarshaller extends SQLStructMarshaller[StageData, StageSQLStruct] {

  /**
   * Each optional java.util.Date becomes a java.sql.Date with the same getTime value. Task samples
   * are converted one by one with TaskSampleSQLMarshaller.
   */
  override def toSQLStruct(a: StageData): StageSQLStruct = StageSQLStruct(
    status = a.status.name(),
    stageId = a.stageId,
    attemptId = a.attemptId,
    numTasks = a.numTasks,
    numActiveTasks = a.numActiveTasks,
    numCompleteTasks = a.numCompleteTasks,
    numFailedTasks = a.numFailedTasks,
    numKilledTasks = a.numKilledTasks,
    numCompletedIndices = a.numCompletedIndices,
    submissionTime = when(a.submissionTime.isDefined, new Date(a.submissionTime.get.getTime)),
    firstTaskLaunchedTime =
      when(a.firstTaskLaunchedTime.isDefined, new Date(a.firstTaskLaunchedTime.get.getTime)),
    completionTime = when(a.completionTime.isDefined, new Date(a.completionTime.get.getTime)),
    failureReason = a.failureReason,
    metrics = a.metrics,
    successfulMetrics = a.successfulMetrics,
    name = a.name,
    description = a.description,
    details = a.details,
    schedulingPool = a.schedulingPool,
    taskSamples = a.taskSamples.map(TaskSampleSQLMarshaller.toSQLStruct)
  )

  /**
   * StageStatus.valueOf must receive one of the enum's constant names, as written by name() in
   * toSQLStruct. Any other string throws.
   */
  override def fromSQLStruct(a: StageSQLStruct): StageData = StageData(
    status = StageStatus.valueOf(a.status),
    stageId = a.stageId,
    attemptId = a.attemptId,
    numTasks = a.numTasks,
    numActiveTasks = a.numActiveTasks,
    numCompleteTasks = a.numCompleteTasks,
    numFailedTasks = a.numFailedTasks,
    numKilledTasks = a.numKilledTasks,
    numCompletedIndices = a.numCompletedIndices,
    submissionTime =
      when(a.submissionTime.isDefined, new java.util.Date(a.submissionTime.get.getTime)),
    firstTaskLaunchedTime = when(
      a.firstTaskLaunchedTime.isDefined,
      new java.util.Date(a.firstTaskLaunchedTime.get.getTime)),
    completionTime =
      when(a.completionTime.isDefined, new java.util.Date(a.completionTime.get.getTime)),
    failureReason = a.failureReason,
    metrics = a.metrics,
    successfulMetrics = a.successfulMetrics,
    name = a.name,
    description = a.description,
    details = a.details,
    schedulingPool = a.schedulingPool,
    taskSamples = a.taskSamples.map(TaskSampleSQLMarshaller.fromSQLStruct)
  )
}

/**
 * A sample pairs a bucket size and total duration with one representative task, and the marshaller
 * only delegates that task to TaskDataSQLMarshaller.
 */
object TaskSampleSQLMarshaller
    extends SQLStructMarshaller[StageData.TaskSample, TaskSampleSQLStruct] {

  override def toSQLStruct(a: StageData.TaskSample): TaskSampleSQLStruct = TaskSampleSQLStruct(
    bucketSize = a.bucketSize,
    totalDuration = a.totalDuration,
    task = TaskDataSQLMarshaller.toSQLStruct(a.task)
  )

  override def fromSQLStruct(a: TaskSampleSQLStruct): StageData.TaskSample =
    StageData.TaskSample(
      bucketSize = a.bucketSize,
      totalDuration = a.totalDuration,
      task = TaskDataSQLMarshaller.fromSQLStruct(a.task)
    )
}

/**
 * launchTime is required here, unlike resultFetchStart. It is read with getTime directly, so it
 * must be set on every task.
 */
object TaskDataSQLMarshaller extends SQLStructMarshaller[TaskData, TaskDataSQLStruct] {

  override def toSQLStruct(a: TaskData): TaskDataSQLStruct = TaskDataSQLStruct(
    taskId = a.taskId,
    index = a.index,
    attempt = a.attempt,
    launchTime = new Date(a.launchTime.getTime),
    resultFetchStart = when(a.resultFetchStart.isDefined, new Date(a.resultFetchStart.get.getTime)),
    duration = a.duration,
    executorId = a.executorId,
    host = a.host,
    status = a.status,
    taskLocality = a.taskLocality,
    speculative = a.speculative,
    errorMessage = a.errorMessage,
    taskMetrics = a.taskMetrics,
    schedulerDelay = a.schedulerDelay,
    gettingResultTime = a.gettingResultTime
  )

  /**
   * Rebuilds java.util.Date values from the stored milliseconds. Every other field passes through
   * unchanged, mirroring toSQLStruct.
   */
  override def fromSQLStruct(a: TaskDataSQLStruct): TaskData = TaskData(
    taskId = a.taskId,
    index = a.index,
    attempt = a.attempt,
    launchTime = new java.util.Date(a.launchTime.getTime),
    resultFetchStart =
      when(a.resultFetchStart.isDefined, new java.util.Date(a.resultFetchStart.get.getTime)),
    duration = a.duration,
    executorId = a.executorId,
    host = a.host,
    status = a.status,
    taskLocality = a.taskLocality,
    speculative = a.speculative,
    errorMessage = a.errorMessage,
    taskMetrics = a.taskMetrics,
    schedulerDelay = a.schedulerDelay,
    gettingResultTime = a.gettingResultTime
  )
}

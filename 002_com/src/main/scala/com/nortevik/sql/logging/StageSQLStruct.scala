package com.nortevik.sql.logging

import java.sql.Date

/**
 * Flat form of a profile's StageData: status holds the StageStatus name, and times are SQL dates
 * that keep their full milliseconds.
 */
case class StageSQLStruct(
    status: String,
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
    taskSamples: Seq[TaskSampleSQLStruct])

/** Flat form of a sampled task of a stage. */
case class TaskSampleSQLStruct(bucketSize: Int, totalDuration: Long, task: TaskDataSQLStruct)

/** Flat form of a profile's TaskData, with its times as SQL dates. */
case class TaskDataSQLStruct(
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

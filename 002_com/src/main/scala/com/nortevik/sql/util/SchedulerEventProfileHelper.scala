/*
 * Turns a scheduler event profile into a DataFrame with one row per event under a fixed schema,
 * where each row fills only the columns its event type carries and leaves the rest null. After the
 * rows are built, an extra timeOffset column gives each event's time relative to the earliest
 * event. The frame is sorted by that offset and the offset is placed first. An event type that has
 * no case here aborts the whole conversion with an error.
 */
package com.nortevik.sql.util

import com.nortevik.spark.util.{SchedulerEventProfile, SchedulerProfilerEvent, SchedulerProfilerExecutorAdded, SchedulerProfilerExecutorRemoved, SchedulerProfilerParentTaskSetCreated, SchedulerProfilerStatusEvent, SchedulerProfilerTaskExecutionMetricsCollected, SchedulerProfilerTaskScheduled, SchedulerProfilerTaskSetSubmitted, TaskAssignedExecutor}

import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{col, lit, min}
import org.apache.spark.sql.types.{ArrayType, BooleanType, IntegerType, LongType, StringType, StructField, StructType}

object SchedulerEventProfileHelper {

  /**
   * The schema of the scheduler event profile DataFrame
   */
  private val schema = StructType(Seq(
    StructField("eventType", StringType, false),
    StructField("time", LongType, false),
    StructField("taskId", LongType, true),
    StructField("taskSetId", StringType, true),
    StructField("executorId", StringType, true),
    StructField("stageId", IntegerType, true),
    StructField("stageAttemptId", IntegerType, true),
    StructField("partitionId", IntegerType, true),
    StructField("partitionIds", ArrayType(IntegerType, false), true),
    StructField("cores", IntegerType, true),
    StructField("isCloseEvent", BooleanType, true),
    StructField("executorRunTime", LongType, true),
    StructField("executorDeserializeTime", LongType, true),
    StructField("resultSerializationTime", LongType, true),
    StructField("resultSize", LongType, true)))

  /**
   * Spark runs a job here: collecting the minimum time needs an aggregation before the offset
   * column is defined. For example, times 1000, 1005 and 1020 give offsets 0, 5 and 20.
   */
  def convertToDf(sparkSession: SparkSession, profile: SchedulerEventProfile): DataFrame = {
    // Convert the profile into rows.
    val rows = profile.events.flatMap {
      // Each case hands eventToRow only the fields that event type has, by name, so every other
      // column stays null.
      case event: SchedulerProfilerStatusEvent =>
        eventToRow(event, isCloseEvent = event.isCloseEvent)
      case event: SchedulerProfilerParentTaskSetCreated =>
        eventToRow(event, taskId = event.taskId)
      case event: SchedulerProfilerTaskSetSubmitted =>
        eventToRow(event, taskSetId = event.taskSetId, stageId = event.stageId,
          stageAttemptId = event.stageAttemptId, partitionIds = event.partitionIds)
      case event: SchedulerProfilerTaskScheduled =>
        eventToRow(event, taskId = event.taskId, taskSetId = event.taskSetId,
          executorId = event.executorId, stageId = event.stageId,
          stageAttemptId = event.stageAttemptId, partitionId = event.partitionId)
      case event: SchedulerProfilerTaskExecutionMetricsCollected =>
        eventToRow(event, taskId = event.taskId, executorId = event.executorId,
          executorRunTime = event.executorRunTime, executorDeserializeTime =
            event.executorDeserializeTime, resultSerializationTime =
            event.resultSerializationTime, resultSize = event.resultSize)
      case event: SchedulerProfilerExecutorAdded =>
        eventToRow(event, executorId = event.executorId, cores = event.cores)
      case event: SchedulerProfilerExecutorRemoved =>
        eventToRow(event, executorId = event.executorId)
      case event: TaskAssignedExecutor =>
        eventToRow(event, taskId = event.taskId, executorId = event.executorId)
      // Any event class not matched above fails the call, so a new event subclass needs its own
      // case here.
      case event => throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0274",
        messageParameters = Map("name" -> event.getClass.getSimpleName))
    }

    val df = sparkSession.createDataFrame(sparkSession.sparkContext.parallelize(rows), schema)
    // With no rows, min over an empty frame returns null, which getLong cannot read, so the offset
    // base falls back to zero.
    val minTime = if (rows.nonEmpty) {
      lit(df.agg(min("time")).collect.head.getLong(0))
    } else {
      lit(0L)
    }
    // Passing "timeOffset" followed by the original columns moves the new column to the front.
    df.withColumn("timeOffset", col("time") - minTime)
      .sort("timeOffset")
      .select("timeOffset", df.columns: _*)
  }

  /**
   * The values go into the Row by position, so their order must match the schema's field order
   * exactly. Boxed Java types with null defaults let unset fields land as nulls in the nullable
   * columns. The result is wrapped in Some so the caller's flatMap can use it directly.
   */
  private def eventToRow(
      event: SchedulerProfilerEvent,
      taskId: java.lang.Long = null,
      taskSetId: String = null,
      executorId: String = null,
      stageId: Integer = null,
      stageAttemptId: Integer = null,
      partitionId: Integer = null,
      partitionIds: Seq[Int] = null,
      cores: Integer = null,
      isCloseEvent: java.lang.Boolean = null,
      executorRunTime: java.lang.Long = null,
      executorDeserializeTime: java.lang.Long = null,
      resultSerializationTime: java.lang.Long = null,
      resultSize: java.lang.Long = null): Option[Row] = {

    // The event type name is the class name with its prefix removed, so
    // SchedulerProfilerExecutorAdded becomes "ExecutorAdded". TaskAssignedExecutor has no such
    // prefix and keeps its full name.
    Some(Row(Seq(event.getClass.getSimpleName.stripPrefix("SchedulerProfiler"), event.time,
      taskId, taskSetId, executorId, stageId, stageAttemptId, partitionId, partitionIds,
      cores, isCloseEvent, executorRunTime, executorDeserializeTime, resultSerializationTime,
      resultSize): _*))
  }
}

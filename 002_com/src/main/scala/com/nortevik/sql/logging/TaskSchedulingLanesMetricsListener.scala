/*
 * Tracks approximate cumulative task executor time per scheduling lane for each SQL execution,
 * then emits it as one usage-log event. Entries are created at job start only when the fast lane
 * setting is on, so lane events for executions without an entry are dropped. Demotion and
 * execution-end events pass the cumulative time to the execution's entry, which turns lane changes
 * into per-lane durations. The usage-logging event serializes these durations to JSON, records
 * them with endpoint, job group and execution tags, and then removes the entry.
 */
package com.nortevik.sql.logging

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.util.Try

import com.nortevik.spark.DatabricksSparkConf.Scheduler.TaskSchedulingLanes.SCHEDULER_FAST_LANE_ENABLED
import com.nortevik.spark.util.{MetricDefinitions, TagDefinition, TagDefinitions, UsageLogging}
import com.nortevik.sql.DatabricksStaticSQLConf.SQL_SERVICE_ENDPOINT_ID
import com.nortevik.sql.util.JsonUtils

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{LaneSchedulerHelper, SparkListener, SparkListenerEvent, SparkListenerJobStart, SparkListenerTaskSchedulingLanesLaneDemotion, SparkListenerTaskSchedulingLanesSQLExecutionEnd}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.ui.SparkListenerSQLUsageLogging
import org.apache.spark.SparkContextEdge._

/**
 * This listener logs how long tasks from a given SQL execution spent running on executors. For
 * example, if the fast lane is enabled, this listener keeps track of how much time tasks from
 * a given SQL execution spend in each lane.
 */
class TaskSchedulingLanesMetricsListener extends SparkListener with UsageLogging with Logging {

  // The key of this map is sql execution id
  private[logging] val taskSchedulingLaneMetrics =
    // Entries live from an execution's first job until its usage-logging event removes them.
    new ConcurrentHashMap[Long, TaskSchedulingLaneMetricsEntry]

  override def onJobStart(event: SparkListenerJobStart): Unit = {
    val executionIdString = event.properties.getProperty(SQLExecution.EXECUTION_ID_KEY)
    if (executionIdString == null) {
      return
    }
    SparkContext.getActive.foreach { sc =>
      // An id that doesn't parse as a Long gives None, so that execution is skipped without error.
      val executionIdLong = Try(executionIdString.toLong).toOption
      if (sc.getConf.get(SCHEDULER_FAST_LANE_ENABLED) && executionIdLong.isDefined) {
        val executionId = executionIdLong.get
        // computeIfAbsent keeps the existing entry when an execution starts several jobs, so lane
        // data gathered so far isn't reset.
        taskSchedulingLaneMetrics.computeIfAbsent(
          executionId, _ => new TaskSchedulingLaneMetricsEntry(executionId))
      }
    }
  }

  private def onTaskSchedulingLanesLaneDemotion(
      event: SparkListenerTaskSchedulingLanesLaneDemotion): Unit = {
    val sqlExecutionId = event.sqlExecutionId
    val fromLane = event.fromLane
    val toLane = event.toLane
    val approxTaskExecutorTimeMs = event.approxTaskExecutorTimeMs
    val exec = taskSchedulingLaneMetrics.get(sqlExecutionId)
    if (exec != null) {
      exec.updateApproxExecutorRuntimesByLane(fromLane, toLane, approxTaskExecutorTimeMs)
    }
  }

  private def onSparkListenerTaskSchedulingLanesSQLExecutionEnd(
      event: SparkListenerTaskSchedulingLanesSQLExecutionEnd): Unit = {
    val sqlExecutionId = event.sqlExecutionId
    val terminalLane = event.terminalLane
    val approxTaskExecutorTimeMs = event.approxTaskExecutorTimeMs
    val exec = taskSchedulingLaneMetrics.get(sqlExecutionId)
    if (exec != null) {
      // Passing the terminal lane as both from and to closes the duration of the lane the
      // execution ended in; the toLane step then finds that lane already started and changes
      // nothing.
      exec.updateApproxExecutorRuntimesByLane(
        terminalLane, terminalLane, approxTaskExecutorTimeMs)
    }
  }

  private def onSparkListenerSQLUsageLogging(event: SparkListenerSQLUsageLogging): Unit = {
    val executionId = event.executionId
    if (!taskSchedulingLaneMetrics.containsKey(executionId)) {
      // Nothing to report.
      return
    }
    val taskMetricsMap: Map[String, Long] =
      // toMap copies the concurrent map into an immutable snapshot before it is serialized.
      taskSchedulingLaneMetrics.get(executionId).approxExecutorRuntimesMsByLane.asScala.toMap
    val taskMetricsMapJson: String = JsonUtils.toJson(taskMetricsMap)
    val jobGroupId = event.jobGroupId
    val sqlGatewayEndpointId = event.conf.getConf(SQL_SERVICE_ENDPOINT_ID)
    val endpointTags: Map[TagDefinition, String] = sqlGatewayEndpointId match {
      case None => Map()
      case Some(endpointId) =>
        Map(
            TagDefinitions.TAG_THRIFT_ENDPOINT_TYPE -> "sqlGateway",
            TagDefinitions.TAG_THRIFT_SQL_GATEWAY_ENDPOINT_ID -> endpointId)
    }
    // A missing job group is tagged as an empty string rather than left out.
    val tags = endpointTags ++ Map(
      TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jobGroupId.getOrElse(""),
      TagDefinitions.TAG_SPARK_EXECUTION_ID -> executionId.toString)
    recordEvent(
      MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_LANE_EXECUTOR_TIMES,
      additionalTags = tags,
      blob = taskMetricsMapJson,
      trimBlob = false
    )
    // Because the entry is removed after recording, a second usage-logging event for the same id
    // finds nothing and reports nothing.
    taskSchedulingLaneMetrics.remove(executionId)
  }

  override def onOtherEvent(event: SparkListenerEvent): Unit = {
    event match {
      case e: SparkListenerTaskSchedulingLanesLaneDemotion =>
        onTaskSchedulingLanesLaneDemotion(e)
      case e: SparkListenerTaskSchedulingLanesSQLExecutionEnd =>
        onSparkListenerTaskSchedulingLanesSQLExecutionEnd(e)
      case e: SparkListenerSQLUsageLogging =>
        onSparkListenerSQLUsageLogging(e)
      case _ => // Ignore.
    }
  }
}

private class TaskSchedulingLaneMetricsEntry(val executionId: Long) {
  val approxExecutorRuntimesMsByLane = new ConcurrentHashMap[String, Long]()
  // The cumulative approxTaskExecutorTime at which each lane was entered, so that the time spent
  // in a lane can be computed when it is left.
  val laneStartApproximateExecutorRuntimesMs = new ConcurrentHashMap[String, Long]()

  /**
   * Null until the first transition; afterwards it holds the lane the execution was last moved
   * into.
   */
  var currentTaskSchedulingLane: String = null

  def updateApproxExecutorRuntimesByLane(
      fromLane: String,
      toLane: String,
      cumTaskExecutorRuntimeMs: Long): Unit = {
    // When the first event leaves the bypass lane, that lane is treated as started at cumulative
    // time 0. For example, a demotion out of it at 300 ms records 300 for the bypass lane.
    if (currentTaskSchedulingLane == null && fromLane == LaneSchedulerHelper.BYPASS_LANE_KEY) {
      laneStartApproximateExecutorRuntimesMs.computeIfAbsent(fromLane, _ => 0L)
      currentTaskSchedulingLane = fromLane
    }
    // A duration is recorded only when fromLane matches the tracked lane and that lane has a start
    // time. computeIfAbsent keeps the first duration, so a lane entered again keeps its first
    // value. For example, a lane entered at 300 ms and left at 1000 ms gets 700.
    if (currentTaskSchedulingLane == fromLane &&
      laneStartApproximateExecutorRuntimesMs.containsKey(fromLane)) {
      val startTime = laneStartApproximateExecutorRuntimesMs.get(fromLane)
      approxExecutorRuntimesMsByLane.computeIfAbsent(
        fromLane, _ => cumTaskExecutorRuntimeMs - startTime)
    }
    // Only the first entry time of toLane is kept, so entering a lane again doesn't move its
    // start.
    laneStartApproximateExecutorRuntimesMs.computeIfAbsent(
      toLane, _ => cumTaskExecutorRuntimeMs)
    currentTaskSchedulingLane = toLane
  }
}

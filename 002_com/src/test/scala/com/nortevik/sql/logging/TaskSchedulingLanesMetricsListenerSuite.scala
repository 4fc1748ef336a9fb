package com.nortevik.sql.logging

import java.util.{Properties, UUID}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.{SparkListenerJobStart, SparkListenerTaskSchedulingLanesLaneDemotion, SparkListenerTaskSchedulingLanesSQLExecutionEnd}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.ui.SparkListenerSQLUsageLogging

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession

/**
 * The time the tasks of a SQL execution spent in each scheduling lane is logged once the
 * execution's usage is logged, by the listener the program's context starts with.
 */
class TaskSchedulingLanesMetricsListenerSuite {

  @Test
  def logsTheExecutorTimeOfEachLane(): Unit = {
    // The program's context has the listener from its start; the fast lane is a context setting.
    val spark = DatabricksTestSession.startWithWarehouse("local[1]",
      "TaskSchedulingLanesMetricsListenerSuite",
      "spark.databricks.scheduler.taskSchedulingLanes.fastLane.enabled" -> "true")
    try {
      val sc = spark.sparkContext
      val properties = new Properties
      properties.setProperty(SQLExecution.EXECUTION_ID_KEY, "1")
      val records = TestUsageLogging.captureUsage(sc) {
        sc.listenerBus.post(SparkListenerJobStart(0, 0L, Nil, properties))
        sc.listenerBus.post(SparkListenerTaskSchedulingLanesLaneDemotion(1, "bypass", "fast", 500))
        sc.listenerBus.post(SparkListenerTaskSchedulingLanesSQLExecutionEnd(1, "fast", 1200))
        // Lane events of an execution no job started are dropped.
        sc.listenerBus.post(SparkListenerTaskSchedulingLanesSQLExecutionEnd(2, "fast", 100))
        Seq(1L, 2L).foreach { id =>
          sc.listenerBus.post(SparkListenerSQLUsageLogging(id, None, null,
            spark.sessionState.conf, Some("group-1"), UUID.randomUUID(), null, 0L, None, None,
            None))
        }
      }.filter(_.metric == MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_LANE_EXECUTOR_TIMES)
      assertEquals(1, records.size)
      assertEquals(Some("""{"bypass":500,"fast":700}"""), records.head.blob)
      assertEquals(Some("1"), records.head.tags.get(TagDefinitions.TAG_SPARK_EXECUTION_ID))
      assertEquals(Some("group-1"), records.head.tags.get(TagDefinitions.TAG_SPARK_JOB_GROUP_ID))
    } finally {
      spark.stop()
    }
  }
}

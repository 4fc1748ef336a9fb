// Stand-in for the private Spark fork's task scheduling lanes: the listener events its scheduler
// posts when the tasks of a SQL execution move between lanes, and the lanes' keys. Stock Spark 3.4
// has one scheduling lane and posts neither event.
package org.apache.spark.scheduler

/** The keys of the task scheduling lanes. */
object LaneSchedulerHelper {
  /** The lane that executions start in before they are demoted to another one. */
  val BYPASS_LANE_KEY = "bypass"

  /** The lane of short executions, when the fast lane is enabled. */
  val FAST_LANE_KEY = "fast"
}

/**
 * The tasks of a SQL execution moved from one lane to another once the tasks had used
 * `approxTaskExecutorTimeMs` of executor time in all.
 */
case class SparkListenerTaskSchedulingLanesLaneDemotion(
    sqlExecutionId: Long,
    fromLane: String,
    toLane: String,
    approxTaskExecutorTimeMs: Long) extends SparkListenerEvent

/**
 * A SQL execution ended in `terminalLane`, its tasks having used `approxTaskExecutorTimeMs` of
 * executor time in all.
 */
case class SparkListenerTaskSchedulingLanesSQLExecutionEnd(
    sqlExecutionId: Long,
    terminalLane: String,
    approxTaskExecutorTimeMs: Long) extends SparkListenerEvent

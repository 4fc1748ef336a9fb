package com.nortevik.spark.util

/**
 * A profile of the task scheduler: the events it recorded, in the order they happened.
 */
case class SchedulerEventProfile(events: Seq[SchedulerProfilerEvent])

/**
 * An event recorded by the task scheduler profiler, at `time` (milliseconds since the epoch).
 */
trait SchedulerProfilerEvent {
  def time: Long
}

/** The profiler opened or, when `isCloseEvent`, closed the profile. */
case class SchedulerProfilerStatusEvent(time: Long, isCloseEvent: Boolean)
  extends SchedulerProfilerEvent

/** A task set was created for the jobs launched by the task `taskId`. */
case class SchedulerProfilerParentTaskSetCreated(time: Long, taskId: Long)
  extends SchedulerProfilerEvent

/** The task set of a stage attempt was submitted with the partitions it computes. */
case class SchedulerProfilerTaskSetSubmitted(
    time: Long,
    taskSetId: String,
    stageId: Int,
    stageAttemptId: Int,
    partitionIds: Seq[Int]) extends SchedulerProfilerEvent

/** A task of a task set was scheduled on an executor. */
case class SchedulerProfilerTaskScheduled(
    time: Long,
    taskId: Long,
    taskSetId: String,
    executorId: String,
    stageId: Int,
    stageAttemptId: Int,
    partitionId: Int) extends SchedulerProfilerEvent

/** The execution metrics of a finished task reached the scheduler. */
case class SchedulerProfilerTaskExecutionMetricsCollected(
    time: Long,
    taskId: Long,
    executorId: String,
    executorRunTime: Long,
    executorDeserializeTime: Long,
    resultSerializationTime: Long,
    resultSize: Long) extends SchedulerProfilerEvent

/** An executor with `cores` cores joined. */
case class SchedulerProfilerExecutorAdded(time: Long, executorId: String, cores: Int)
  extends SchedulerProfilerEvent

/** An executor left. */
case class SchedulerProfilerExecutorRemoved(time: Long, executorId: String)
  extends SchedulerProfilerEvent

/** A task was assigned to an executor. */
case class TaskAssignedExecutor(time: Long, taskId: Long, executorId: String)
  extends SchedulerProfilerEvent

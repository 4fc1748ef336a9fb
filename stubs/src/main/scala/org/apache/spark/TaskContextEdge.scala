// Stand-in for the private Spark fork, which made TaskContext.empty, TaskContext.setTaskContext and
// TaskContext.taskMemoryManager public, and added the task's locality to TaskContext. Stock Spark 3.4 keeps them private[spark]; callers outside
// Spark's packages import `org.apache.spark.TaskContextEdge._`.
package org.apache.spark

import org.apache.spark.memory.TaskMemoryManager

object TaskContextEdge {
  implicit class TaskContextObjectEdgeOps(obj: TaskContext.type) {
    /** A task context with no task behind it, for running task code outside a task. */
    def empty(): TaskContext = TaskContext.empty()
  }

  implicit class TaskContextEdgeOps(taskContext: TaskContext) {
    /** The memory manager of the task, which its memory consumers allocate through. */
    def taskMemoryManager(): TaskMemoryManager = taskContext.taskMemoryManager()
  }

  /** For Java callers: makes `taskContext` the task context of the current thread. */
  def setTaskContext(taskContext: TaskContext): Unit = TaskContext.setTaskContext(taskContext)

  /**
   * For Java callers: the locality the task was scheduled with. Stock task contexts do not carry
   * it, so every task counts as node-local here.
   */
  def taskLocality(taskContext: TaskContext): org.apache.spark.scheduler.TaskLocality.TaskLocality =
    org.apache.spark.scheduler.TaskLocality.NODE_LOCAL
}

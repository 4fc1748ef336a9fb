// Stand-in for the private Spark fork, which made TaskContext.empty and
// TaskContext.taskMemoryManager public. Stock Spark 3.4 keeps them private[spark]; callers outside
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
}

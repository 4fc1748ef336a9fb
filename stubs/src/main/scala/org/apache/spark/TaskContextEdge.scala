// Stand-in for the private Spark fork, which made TaskContext.empty public. Stock Spark 3.4 keeps
// it private[spark]; callers outside Spark's packages import `org.apache.spark.TaskContextEdge._`.
package org.apache.spark

object TaskContextEdge {
  implicit class TaskContextObjectEdgeOps(obj: TaskContext.type) {
    /** A task context with no task behind it, for running task code outside a task. */
    def empty(): TaskContext = TaskContext.empty()
  }
}

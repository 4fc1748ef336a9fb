// Stand-in for the private Spark fork's TaskSchedulerInternal, the scheduler type that reports the
// hosts with live executors. Stock Spark 3.4's scheduler is TaskSchedulerImpl (private[spark]),
// which keeps those hosts in `hostToExecutors` (read through TaskSchedulerImplHosts); callers
// import `org.apache.spark.scheduler.TaskSchedulerInternalEdge._`.
package org.apache.spark.scheduler

import scala.collection.JavaConverters._

object TaskSchedulerInternalEdge {
  type TaskSchedulerInternal = TaskSchedulerImpl

  implicit class TaskSchedulerInternalEdgeOps(scheduler: TaskSchedulerImpl) {
    /** The hosts that have at least one live executor. */
    def getHostsWithExecutorsAlive(): Set[String] =
      TaskSchedulerImplHosts.hostsWithExecutorsAlive(scheduler).asScala.toSet
  }
}

// Stand-in for the private Spark fork's `SchedulerBackend.currentMaxParallelism`: stock Spark 3.4
// has no such member. Callers import
// `org.apache.spark.scheduler.SchedulerBackendEdge.SchedulerBackendEdgeOps`.
package org.apache.spark.scheduler

import org.apache.spark.SparkContext

object SchedulerBackendEdge {
  implicit class SchedulerBackendEdgeOps(backend: SchedulerBackend) {

    /**
     * The number of tasks the executors up now can run at once, for the default resource profile
     * of the active SparkContext.
     */
    def currentMaxParallelism(): Int =
      backend.maxNumConcurrentTasks(
        SparkContext.getActive.get.resourceProfileManager.defaultResourceProfile)
  }
}

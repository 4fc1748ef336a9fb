// Stand-in for the private Spark fork, which made ExecutorCacheTaskLocation public: stock Spark 3.4
// keeps it private[spark]. The alias and the forwarder let callers outside Spark's packages name
// and build it, as `import org.apache.spark.scheduler.TaskLocationEdge.ExecutorCacheTaskLocation`.
package org.apache.spark.scheduler

object TaskLocationEdge {
  type ExecutorCacheTaskLocation = org.apache.spark.scheduler.ExecutorCacheTaskLocation

  object ExecutorCacheTaskLocation {
    def apply(host: String, executorId: String): ExecutorCacheTaskLocation =
      org.apache.spark.scheduler.ExecutorCacheTaskLocation(host, executorId)
  }
}

// Stand-in for the private Spark fork's SchedulerStats, the scheduler counts that its SharedState
// reported (`getSchedulerStats`). Stock Spark 3.4 has no such type; here they are read from the
// application's status store.
package org.apache.spark.scheduler

import org.apache.spark.SparkContext

/** The running tasks of one executor, and the shuffles it serves (stock Spark counts none). */
case class ExecutorSchedulerStats(activeTasks: Int, numActiveShuffles: Int)

/** Tasks of the active stages not started yet, the cluster's task slots, and each executor. */
case class SchedulerStats(
    pendingTasks: Int,
    numTaskSlotsTotal: Int,
    executorStats: Map[String, ExecutorSchedulerStats])

object SchedulerStats {
  def apply(sc: SparkContext): SchedulerStats = {
    val store = sc.statusStore
    val pendingTasks = store.activeStages().map { stage =>
      stage.numTasks - stage.numActiveTasks - stage.numCompleteTasks
    }.sum
    val executorStats = store.executorList(true).map { executor =>
      executor.id -> ExecutorSchedulerStats(executor.activeTasks, 0)
    }.toMap
    SchedulerStats(pendingTasks,
      sc.maxNumConcurrentTasks(sc.resourceProfileManager.defaultResourceProfile), executorStats)
  }
}

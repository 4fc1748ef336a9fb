// Stand-in for the private Spark fork's `DAGScheduler.getTaskSchedulerStats`: stock Spark 3.4 has
// no such member. Callers import `org.apache.spark.scheduler.DAGSchedulerEdge.DAGSchedulerEdgeOps`.
package org.apache.spark.scheduler

/** The tasks running on one executor. */
case class ExecutorTaskStats(activeTasks: Int)

/** The tasks of the active stages not started yet, and the running tasks of each executor. */
case class TaskSchedulerStats(pendingTasks: Int, executorStats: Map[String, ExecutorTaskStats])

object DAGSchedulerEdge {
  implicit class DAGSchedulerEdgeOps(dagScheduler: DAGScheduler) {

    /** Task counts read from the application's status store. */
    def getTaskSchedulerStats: TaskSchedulerStats = {
      val store = dagScheduler.sc.statusStore
      val pendingTasks = store.activeStages().map { stage =>
        stage.numTasks - stage.numActiveTasks - stage.numCompleteTasks
      }.sum
      val executorStats = store.executorList(true).map { executor =>
        executor.id -> ExecutorTaskStats(executor.activeTasks)
      }.toMap
      TaskSchedulerStats(pendingTasks, executorStats)
    }
  }
}

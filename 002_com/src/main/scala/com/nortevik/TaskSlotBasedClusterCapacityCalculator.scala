package com.nortevik

import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.{DatabricksSQLConf, SubmittedQueryInfo}
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.DAGSchedulerEdge.DAGSchedulerEdgeOps
import org.apache.spark.scheduler.SchedulerBackendEdge.SchedulerBackendEdgeOps

import scala.collection.JavaConverters._

/**
 * Performs admission control based on the number of active task slots on the cluster
 * during submission time.
 */
class TaskSlotBasedClusterCapacityCalculator(
    submittedQueriesMap: ConcurrentHashMap[String, SubmittedQueryInfo],
    sparkContext: SparkContext) extends ClusterCapacityCalculator {
  private val statusTracker = sparkContext.statusTracker

  private def taskSlotsOverloadRatio(sparkSession: SparkSession) = {
    sparkSession.conf.get(DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_RATIO)
  }

  private def maxActiveQueryCount(sparkSession: SparkSession) = {
    sparkSession.conf.get(DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_THRESHOLD)
  }

  private def minActiveQueryCount(sparkSession: SparkSession) = {
    sparkSession.conf.get(DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_MIN_QUERY_COUNT)
  }

  private def defaultQueryTaskSlotEstimationRatio(sparkSession: SparkSession) = {
    sparkSession.conf.get(
      DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_ESTIMATION_RATIO)
  }

  private def useTaskSchedulerStats(sparkSession: SparkSession) = {
    sparkSession.conf.get(DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_USE_TASK_SCHEDULER_STATS)
  }

  private def useExecutionStartForInitialEstimation(sparkSession: SparkSession) = {
    sparkSession.conf.get(
      DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_USE_EXECUTION_START)
  }

  /**
   * Example: a max parallelism of 100 with ratio 1.5 gives 150, and toInt drops any fractional
   * part.
   */
  override def maxClusterCapacity(sparkSession: SparkSession): Int = {
    (sparkContext.schedulerBackend.currentMaxParallelism() *
      taskSlotsOverloadRatio(sparkSession)).toInt
  }

  /**
   * Checks if the cluster has enough capacity to accommodate the
   * required extra load.
   *
   * @param required Extra load to be added on the cluster.
   * @return Whether the cluster has the extra capacity required, total capacity and current load.
   */
  override def hasCapacity(required: Int, sparkSession: SparkSession): (Boolean, Int, Int) = {
    // Load and capacity are measured in task slots, but the min and max thresholds below compare
    // submitted query counts.
    val current = currentLoad(sparkSession)
    val total = maxClusterCapacity(sparkSession)
    // Accept the query if the active query count is below the min active query threshold or
    // if the active query count is below the max active query count and there is enough cluster
    // capacity
    (submittedQueriesMap.size() < minActiveQueryCount(sparkSession) ||
      (submittedQueriesMap.size() < maxActiveQueryCount(sparkSession) &&
      (current + required) <= total), total, current)
  }

  override def requiredCapacity: Int = 1

  /**
   * Returns an estimate of the current load on the cluster in terms of number of tasks running
   * and pending based off of cluster statistics and the number of pending queries.
   */
  override def currentLoad(sparkSession: SparkSession): Int = {
    // Lazy, so the active stage list is fetched only if a branch below needs it, and at most once
    // per call.
    lazy val activeStageIds = statusTracker.getActiveStageIds()

    // The initial task slot estimation for a query before its stages and tasks have been
    // registered with the Spark Context
    val taskEstimationPerQuery =
      (sparkContext.schedulerBackend.currentMaxParallelism() *
          taskSlotsOverloadRatio(sparkSession) *
          defaultQueryTaskSlotEstimationRatio(sparkSession)).toInt

    // Estimated cluster load from queries that have no submitted tasks yet
    val estimatedPendingQueryLoad = if (taskEstimationPerQuery > 0) {
      val useExecutionStart = useExecutionStartForInitialEstimation(sparkSession)
      val numPendingQueries = if (useExecutionStart) {
        // Count number of queries that have not yet started execution
        submittedQueriesMap.values().asScala.count(!_.started)
      } else {
        // Count number of queries that have no active jobs
        submittedQueriesMap.asScala.count { entry =>
          // The map key is used as the job group. A query counts as pending when none of its jobs
          // has a currently active stage.
          !statusTracker.getJobIdsForGroup(entry._1).exists { jobId =>
            val jobInfoOpt = statusTracker.getJobInfo(jobId)
            jobInfoOpt.exists(_.stageIds().exists(activeStageIds.contains))
          }
        }
      }
      // Example: 100 slots, overload ratio 1.5 and estimation ratio 0.1 give 15 per query, so 3
      // pending queries add 45.
      numPendingQueries * taskEstimationPerQuery
    } else {
      // Reached when the per-query estimate truncates to zero, so pending queries are not counted
      // at all.
      0
    }

    // Cluster load based on the number of running and pending tasks
    val currentClusterLoad = if (useTaskSchedulerStats(sparkSession)) {
      val taskSchedulerStats = sparkContext.dagScheduler.getTaskSchedulerStats
      val pendingTasks = taskSchedulerStats.pendingTasks
      val stats = taskSchedulerStats.executorStats
      // Active tasks are summed over all executors, and the executor id is ignored.
      val activeTasks = stats.map { case (execId, execStats) =>
        execStats.activeTasks
      }.sum
      pendingTasks + activeTasks
    } else {
      // Cluster load based on the number of tasks that have not yet completed
      // This method of estimation may overestimate the cluster load in the cases
      // where the max parallelism of the cluster is less than the number of tasks in
      // the active stages.
      // Ex. Suppose there is a single stage with 2000 tasks and the cluster's maximum
      // task parallelism is 100. In this case the current load will be estimated
      // to be 2000 tasks when in actuality it is 100 tasks running and 1900 tasks pending.
      statusTracker.getActiveJobIds().map { jobId =>
        val jobInfoOpt = statusTracker.getJobInfo(jobId)
        jobInfoOpt.map { jobInfo =>
          jobInfo.stageIds().filter(activeStageIds.contains).map { stageId =>
            val stageInfoOpt = statusTracker.getStageInfo(stageId)
            stageInfoOpt.map { stageInfo =>
              // Counts running and not-yet-started tasks of the stage alike.
              stageInfo.numTasks() - stageInfo.numCompletedTasks()
            }.getOrElse(0)
          }.sum
        }.getOrElse(0)
      }.sum
    }

    // The sum of the task-based load and the pending-query estimate, both in task slots.
    currentClusterLoad + estimatedPendingQueryLoad
  }

  /**
   * Multiplying by 1.0 forces floating division, so a load of 120 over a capacity of 150 gives 0.8
   * instead of 0.
   */
  override def shouldRejectHighCostQueryUnderHighLoad(sparkSession: SparkSession): Boolean = {
    val rejectHighCostQueriesMinPercentage =
      sparkSession.conf.get(DatabricksSQLConf
        .TASK_SLOT_BASED_QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_PERCENTAGE)
    (currentLoad(sparkSession) * 1.0 / maxClusterCapacity(sparkSession)) >=
      rejectHighCostQueriesMinPercentage
  }
}

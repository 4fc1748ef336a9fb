// Stand-in for the private Spark fork's SQL usage logging at the end of a SQL execution. When a
// top-level execution ended, the fork posted SparkListenerSQLUsageLogging, ran the runtime's SQL
// usage logging on it, and posted SparkListenerQueryProfileParamsReady with what its query profile
// is built from. Stock Spark 3.4 does none of it: this listener does it from the stock events. It
// runs in the status queue, so the status stores have taken in the end of the execution by the
// time it handles the SparkListenerSQLUsageLogging it posted.
package org.apache.spark.sql.execution.ui

import scala.collection.mutable

import org.apache.spark.SparkContext
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent, SparkListenerJobStart,
  SparkListenerTaskEnd}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.CallSite

import com.nortevik.sql.logging.SQLUsageLogging
import com.nortevik.sql.logging.SQLUsageLogging.QueryProfileBuildParams

/**
 * Follows each SQL execution from its start: when it started, the execution it runs in (for a
 * nested one), its call site, the job group and stages of its jobs, and the values that its tasks
 * updated each accumulator with. Tasks are not sampled.
 */
class SQLUsageLoggingListener(sc: SparkContext) extends SparkListener {

  private class ExecutionState(
      val timeSubmittedUnixMs: Long,
      val parentExecutionId: Option[Long],
      val callSite: CallSite) {
    var jobGroupId: Option[String] = None
    val stageIds = mutable.LinkedHashSet[Int]()
    val taskValues = mutable.HashMap[Long, mutable.ArrayBuffer[Long]]()
  }

  // Events reach a listener on one thread, so these need no locks.
  private val executions = mutable.HashMap[Long, ExecutionState]()

  private val stageToExecution = mutable.HashMap[Int, Long]()

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    val properties = Option(jobStart.properties)
    properties.flatMap(p => Option(p.getProperty(SQLExecution.EXECUTION_ID_KEY)))
      .map(_.toLong)
      .foreach { id =>
        executions.get(id).foreach { state =>
          state.jobGroupId = state.jobGroupId.orElse(
            properties.flatMap(p => Option(p.getProperty(SparkContext.SPARK_JOB_GROUP_ID))))
          jobStart.stageIds.foreach { stageId =>
            state.stageIds += stageId
            stageToExecution(stageId) = id
          }
        }
      }
  }

  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    stageToExecution.get(taskEnd.stageId).flatMap(executions.get).foreach { state =>
      taskEnd.taskInfo.accumulables.foreach { acc =>
        acc.update match {
          case Some(value: Long) =>
            state.taskValues.getOrElseUpdate(acc.id, mutable.ArrayBuffer[Long]()) += value
          case _ =>
        }
      }
    }
  }

  override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
    case e: SparkListenerSQLExecutionStart =>
      executions(e.executionId) = new ExecutionState(
        e.time, e.rootExecutionId.filter(_ != e.executionId), CallSite(e.description, e.details))
    case e: SparkListenerSQLExecutionEnd =>
      executions.get(e.executionId).foreach { state =>
        if (state.parentExecutionId.isEmpty && e.qe != null) {
          sc.listenerBus.post(SparkListenerSQLUsageLogging(
            e.executionId,
            state.parentExecutionId,
            e.qe,
            e.qe.sparkSession.sessionState.conf,
            state.jobGroupId,
            java.util.UUID.randomUUID(),
            state.callSite,
            e.time,
            commandContext = None,
            executionEnv = None,
            e.executionFailure))
        } else {
          forget(e.executionId)
        }
      }
    case e: SparkListenerSQLUsageLogging =>
      executions.get(e.executionId).foreach { state =>
        try logUsage(e, state) finally forget(e.executionId)
      }
    case _ =>
  }

  /**
   * Runs the SQL usage logging of the execution with its SQL metrics, their values as the status
   * store shows them with the values of the tasks, and posts what its query profile is built from.
   */
  private def logUsage(e: SparkListenerSQLUsageLogging, state: ExecutionState): Unit = {
    val metricValues = e.qe.sparkSession.sharedState.statusStore.executionMetrics(e.executionId)
      .map { case (id, value) =>
        id -> (value, state.taskValues.get(id).map(_.toSeq).getOrElse(Seq.empty[Long]))
      }
    // As on the thread that ran the execution, plan statistics are estimated under its conf.
    SQLConf.withExistingConf(e.conf) {
      SQLUsageLogging.logUsageWrapper(
        e.executionId, e.conf, e.qe, e.commandContext, e.jobGroupId, metricValues)
    }
    val stageData = state.stageIds.toSeq.flatMap(id => sc.statusStore.stageData(id))
    val params = new QueryProfileBuildParams(
      state.timeSubmittedUnixMs,
      e,
      stageData.map(_.executorRunTime).sum,
      stageData.map(_.executorCpuTime).sum,
      metricValues,
      stageData,
      stageData.map(s => (s.stageId, s.attemptId) -> Seq.empty).toMap,
      taskSamplingOverheadNs = 0L,
      queryTags = Nil)
    sc.listenerBus.post(SparkListenerQueryProfileParamsReady(params))
  }

  private def forget(executionId: Long): Unit = {
    executions.remove(executionId).foreach(_.stageIds.foreach(stageToExecution.remove))
  }
}

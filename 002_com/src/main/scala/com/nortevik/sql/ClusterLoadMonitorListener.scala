package com.nortevik.sql

import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.ui.{SparkListenerSQLExecutionEnd, SparkListenerSQLExecutionStart}
import org.apache.spark.sql.internal.SQLConf

/**
 * Tells the cluster load monitor of the default session's shared state when SQL executions start
 * and end. A nested execution names the execution it runs in as its parent, so that the monitor
 * counts only top-level queries. An execution that started while there was no default session is
 * not counted when it ends either. Each submission also adjusts the adaptive default parallelism of
 * the shared state to the new load, under the default session's settings.
 */
class ClusterLoadMonitorListener extends SparkListener {

  /** The monitor and the parent execution of each execution counted and not ended yet. */
  private val started = new ConcurrentHashMap[Long, (ClusterLoadMonitor, Option[String])]()

  override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
    case e: SparkListenerSQLExecutionStart =>
      SparkSession.getDefaultSession.foreach { session =>
        val monitor = session.sharedState.clusterLoadMonitor
        val parent = e.rootExecutionId.filter(_ != e.executionId).map(_.toString)
        started.put(e.executionId, (monitor, parent))
        monitor.querySubmitted(e.executionId, parent)
        SQLConf.withExistingConf(session.sessionState.conf) {
          session.sharedState.adaptiveParallelism.querySubmitted()
        }
      }
    case e: SparkListenerSQLExecutionEnd =>
      Option(started.remove(e.executionId)).foreach { case (monitor, parent) =>
        monitor.queryFinished(e.executionId, parent)
      }
    case _ =>
  }
}

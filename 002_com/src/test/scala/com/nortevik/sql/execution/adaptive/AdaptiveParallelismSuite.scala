package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_PARALLELISM_ENABLED
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.SparkListenerEvent
import org.apache.spark.sql.execution.SparkPlanInfo
import org.apache.spark.sql.execution.ui.{SparkListenerSQLExecutionEnd,
  SparkListenerSQLExecutionStart}

/**
 * The adaptive default parallelism of the program's shared state follows the load of the queries
 * submitted on its context: the cores divided by the queries running, from 1 up to the cores.
 */
class AdaptiveParallelismSuite {

  @Test
  def eachSubmissionSetsTheParallelismFromTheQueriesRunning(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val sc = spark.sparkContext
    val parallelism = spark.sharedState.adaptiveParallelism
    val cores = sc.currentMaxParallelism()
    assertEquals(2, cores)
    val planInfo = new SparkPlanInfo("LocalTableScan", "", Nil, Map.empty, Nil)
    def post(events: Seq[SparkListenerEvent]): Unit = {
      events.foreach(sc.listenerBus.post)
      sc.listenerBus.waitUntilEmpty(10000)
    }
    def start(id: Long) =
      SparkListenerSQLExecutionStart(id, Some(id), "q", "", "", planInfo, 0L, Map.empty)
    val running = Seq(-21L, -22L)
    // The next submission's parallelism, on the program's context and load monitor, with a load
    // average that the test holds instead of the sampling thread's.
    val average = new ClusterLoadAvgHelper(spark.sharedState.clusterLoadMonitor) {
      override protected def updateEma(): Unit = ()
      def hold(load: Double): Unit = clusterLoadEma = load
    }
    val next = new AdaptiveParallelism(sc, spark.sharedState.clusterLoadMonitor, average)
    try {
      assertEquals(sc.defaultParallelism, parallelism.defaultParallelism)
      spark.conf.set(ADAPTIVE_PARALLELISM_ENABLED.key, "true")
      // Two queries running on the 2 cores leave one core to each, whatever the average load.
      post(running.map(start))
      assertEquals(1, parallelism.defaultParallelism)
      post(running.map(id => SparkListenerSQLExecutionEnd(id, 0L)))
      // The next query runs alone, on all the cores, unless the average load is higher.
      post(Seq(start(-23L)))
      next.querySubmitted()
      assertEquals(cores, next.defaultParallelism)
      average.hold(2.7)
      next.querySubmitted()
      assertEquals(1, next.defaultParallelism)
    } finally {
      post(Seq(SparkListenerSQLExecutionEnd(-23L, 0L)))
      next.cleanUp()
      spark.conf.unset(ADAPTIVE_PARALLELISM_ENABLED.key)
    }
  }
}

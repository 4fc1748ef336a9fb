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
    val running = Seq(-21L, -22L)
    try {
      assertEquals(sc.defaultParallelism, parallelism.defaultParallelism)
      spark.conf.set(ADAPTIVE_PARALLELISM_ENABLED.key, "true")
      // Two queries running on the 2 cores leave one core to each.
      post(running.map(id =>
        SparkListenerSQLExecutionStart(id, Some(id), "q", "", "", planInfo, 0L, Map.empty)))
      assertEquals(1, parallelism.defaultParallelism)
      post(running.map(id => SparkListenerSQLExecutionEnd(id, 0L)))
      // The next query runs alone, on all the cores.
      spark.range(10).collect()
      sc.listenerBus.waitUntilEmpty(10000)
      assertEquals(cores, parallelism.defaultParallelism)
    } finally {
      spark.conf.unset(ADAPTIVE_PARALLELISM_ENABLED.key)
    }
  }
}

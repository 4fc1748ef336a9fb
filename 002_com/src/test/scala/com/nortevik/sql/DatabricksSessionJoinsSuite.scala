/*
 * Starts one session through DatabricksSparkSession for the whole class, then checks two things:
 * that approx_top_k resolves in SQL with two arguments and is refused with one, and that the
 * shared state's cluster load monitor counts only top-level SQL executions. The per-class
 * lifecycle lets the @BeforeAll and @AfterAll methods be instance methods that set and stop the
 * shared field. The counting test posts start and end events straight onto the context's listener
 * bus. It waits for the bus to drain before each assertion, because listeners hear events
 * asynchronously.
 */
package com.nortevik.sql

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, Row, SparkSession}
import org.apache.spark.sql.execution.SparkPlanInfo
import org.apache.spark.sql.execution.ui.{SparkListenerSQLExecutionEnd, SparkListenerSQLExecutionStart}

/**
 * What the start joins to the sessions it builds: the functions of [[DatabricksFunctions]] in
 * SQL, and the listener that counts the running queries for the cluster load monitor.
 */
@TestInstance(Lifecycle.PER_CLASS)
class DatabricksSessionJoinsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any context another suite left active, so that getOrCreate cannot hand back one built
    // without this conf.
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .set("spark.ui.enabled", "false")
      .set("spark.driver.bindAddress", "127.0.0.1")
      .set("spark.driver.host", "127.0.0.1"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def approxTopKRunsInSql(): Unit = {
    val top = spark.sql(
      "SELECT approx_top_k(x, 2) FROM VALUES ('a'), ('b'), ('a'), ('c'), ('a'), ('b') AS t(x)")
      .head().getSeq[Row](0).map(r => (r.getString(0), r.getLong(1)))
    // "a" appears three times, "b" twice and "c" once, so with k = 2 the list is a then b, and c
    // is dropped.
    assertEquals(Seq(("a", 3L), ("b", 2L)), top)
  }

  @Test
  def approxTopKRefusesOtherNumbersOfArguments(): Unit = {
    val e = assertThrows(classOf[AnalysisException],
      () => spark.sql("SELECT approx_top_k(x) FROM VALUES ('a') AS t(x)").collect())
    assertTrue(e.getMessage.contains("approx_top_k"), e.getMessage)
  }

  @Test
  def queriesOfTheSessionAreCountedWhileTheyRun(): Unit = {
    val sc = spark.sparkContext
    val monitor = spark.sharedState.clusterLoadMonitor
    assertEquals(Seq(Row(3L)), spark.sql("SELECT count(*) FROM range(3)").collect().toSeq)
    // Waits until the bus has delivered the finished query's events; reading earlier could see the
    // end not yet counted down.
    LiveListenerBusEdge.waitUntilEmpty(sc)
    assertEquals(0, monitor.currentClusterActiveQueryCount)

    // A top-level execution is counted until it ends; one nested in it is not counted.
    val plan = new SparkPlanInfo("LocalTableScan", "LocalTableScan", Nil, Map.empty, Nil)
    // The second argument is the root execution id: 1000 names itself, so it is top level, while
    // 1001 names 1000 and is nested in it.
    sc.listenerBus.post(SparkListenerSQLExecutionStart(
      1000L, Some(1000L), "q", "", "", plan, 0L))
    sc.listenerBus.post(SparkListenerSQLExecutionStart(
      1001L, Some(1000L), "nested", "", "", plan, 0L))
    LiveListenerBusEdge.waitUntilEmpty(sc)
    // Only the top-level execution 1000 is counted here; the nested 1001 adds nothing.
    assertEquals(1, monitor.currentClusterActiveQueryCount)
    sc.listenerBus.post(SparkListenerSQLExecutionEnd(1001L, 0L))
    sc.listenerBus.post(SparkListenerSQLExecutionEnd(1000L, 0L))
    // The end of an execution that was never seen starting does not count.
    sc.listenerBus.post(SparkListenerSQLExecutionEnd(999L, 0L))
    LiveListenerBusEdge.waitUntilEmpty(sc)
    // After both matched ends and the unmatched end of 999, the count is back at 0 rather than
    // below it.
    assertEquals(0, monitor.currentClusterActiveQueryCount)
  }
}

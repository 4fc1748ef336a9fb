/*
 * One session serves every test, and withRejection turns rejection on for a single body only, with
 * or without the very-short-query allowance. Most tests build their own ClusterLoadMonitor so that
 * counts start at zero; one uses the shared state's monitor to reach the plan-based estimate. The
 * tests cover admission up to capacity, start and completion bookkeeping, the disabled path, plan
 * classification, the moving-average window and the stopping of the sampling thread.
 */
package com.nortevik.sql

import scala.collection.JavaConverters._

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * Query admission on a local session, asked as the SQL gateway's server asks it of each statement:
 * the monitor the shared state holds accepts or rejects queries by their cost and the queries
 * already submitted (capacity 4 for the default instance size), is told when an accepted query
 * starts and ends, and the runtime prediction classifies queries from their plans.
 */
@TestInstance(Lifecycle.PER_CLASS)
class ClusterLoadMonitorSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any context left by earlier suites, so getOrCreate builds one with this conf.
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("ClusterLoadMonitorSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.driver.bindAddress", "127.0.0.1")
      .set("spark.driver.host", "127.0.0.1"))
  }

  @AfterAll
  def stopSession(): Unit = {
    // Clears the shared moving average before the session stops; the last test shows that clearing
    // ends its sampling thread.
    ClusterLoadMonitor.clearMovingAverage()
    spark.stop()
  }

  private def withRejection[T](allowVeryShort: Boolean)(body: => T): T = {
    spark.conf.set(DatabricksSQLConf.QUERY_REJECTION_ENABLED.key, "true")
    spark.conf.set(
      DatabricksSQLConf.QUERY_REJECTION_ALLOW_VERY_SHORT_QUERIES_ENABLED.key, allowVeryShort)
    // Unsetting in finally keeps rejection off for tests that do not ask for it, such as the
    // disabled-path test.
    try body finally {
      spark.conf.unset(DatabricksSQLConf.QUERY_REJECTION_ENABLED.key)
      spark.conf.unset(DatabricksSQLConf.QUERY_REJECTION_ALLOW_VERY_SHORT_QUERIES_ENABLED.key)
    }
  }

  @Test
  def acceptsUntilTheClusterIsFullThenRejects(): Unit = withRejection(allowVeryShort = true) {
    val monitor = new ClusterLoadMonitor(spark.sparkContext)
    // A provided cost of 0.0 is classed as very short with the PROVIDED rationale.
    val provided = monitor.checkForRejection(spark, "s0", "SELECT 1", "s0", false, Some(0.0))
    assertTrue(provided.isInstanceOf[QueryAccepted])
    assertEquals(Some(VeryShortQuery), provided.runtimeCategory)
    assertEquals(QueryCostRationale.PROVIDED,
      provided.asInstanceOf[QueryAccepted].runtimeCategoryResult.rationale)
    // A very short query is not counted against the capacity.
    assertEquals(0, monitor.submittedQueriesCount)

    (1 to 4).foreach { i =>
      // Four queries of cost 0.5 fill the capacity of 4.
      assertFalse(monitor.checkForRejection(spark, s"s$i", "q", s"s$i", false, Some(0.5)).isRejected)
    }
    // The fifth query finds a load of 4 out of 4 and is rejected, still classed as a short query.
    monitor.checkForRejection(spark, "s5", "q", "s5", false, Some(0.5)) match {
      case QueryRejected(result, maxCapacity, currentLoad) =>
        assertEquals(Some(ShortQuery), result.runtimeCategory)
        assertEquals((4, 4), (maxCapacity, currentLoad))
      case other => fail(s"expected a rejection, got $other")
    }

    monitor.queryExecutionStarted("s1")
    assertTrue(monitor.getSubmittedQueryMap("s1").started)
    assertFalse(monitor.getSubmittedQueryMap("s2").started)
    // Completing s1 drops the count from 4 to 3, which frees the slot that s6 then takes.
    monitor.queryExecutionCompleted(spark, "s1",
      Some(monitor.getRuntimeCategory(spark, Some(0.5), "q", "s1", true)))
    assertEquals(3, monitor.submittedQueriesCount)
    assertFalse(monitor.checkForRejection(spark, "s6", "q", "s6", false, Some(1.0)).isRejected)
  }

  @Test
  def estimatesTheCostOfAQueryThroughThePrediction(): Unit = withRejection(allowVeryShort = true) {
    val monitor = spark.sharedState.clusterLoadMonitor
    // No cost is given, so the category comes from planning the SQL, and the resulting query
    // execution is returned with it.
    val check = monitor.checkForRejection(spark, "e1", "SELECT 1", "e1", false, None)
    assertEquals(Some(VeryShortQuery), check.runtimeCategory)
    assertEquals(QueryCostRationale.ANALYZED_PLAN,
      check.asInstanceOf[QueryAccepted].runtimeCategoryResult.rationale)
    assertTrue(check.queryExecution.isDefined)
  }

  @Test
  def rejectionOffGivesRejectionDisabled(): Unit = {
    val monitor = new ClusterLoadMonitor(spark.sparkContext)
    assertEquals(RejectionDisabled, monitor.checkForRejection(spark, "d1", "SELECT 1"))
  }

  @Test
  def predictionClassifiesByPlan(): Unit = {
    val prediction = new QueryRuntimePrediction()
    // A SET command is classed from its parsed plan alone.
    val set = prediction.getRuntimeCategory(spark, "SET a=b", false, "p1", "p1")
    assertEquals(Some(VeryShortQuery), set.runtimeCategory)
    assertEquals(QueryCostRationale.PARSED_PLAN, set.rationale)

    // A missing table gives an error result with no category instead of throwing.
    val badTable = prediction.getRuntimeCategory(spark, "SELECT * FROM no_such_table", true, "p2")
    assertTrue(badTable.hasError)
    assertEquals(None, badTable.runtimeCategory)
  }

  @Test
  def movingAverageKeepsTheLastSamples(): Unit = {
    val average = new MovingAverage(3)
    // A window of 3 keeps 2, 3 and 4 after the fourth add, so the average is (2+3+4)/3 = 3.0.
    Seq(1, 2, 3, 4).foreach(average.add)
    assertEquals(3.0, average.getAverage)
  }

  @Test
  def aClearedMovingAverageStopsItsSamplingThread(): Unit = withRejection(allowVeryShort = true) {
    // A def, so each use recounts the live threads with that name.
    def samplers = Thread.getAllStackTraces.keySet.asScala
      .count(_.getName == "cluster-load-moving-average-thread")
    val monitor = new ClusterLoadMonitor(spark.sparkContext)
    (1 to 3).foreach { i =>
      // Three rounds of check-then-clear; no sampling thread may be left after them.
      monitor.checkForRejection(spark, s"m$i", "q", s"m$i", false, Some(0.0))
      ClusterLoadMonitor.clearMovingAverage()
    }
    val deadline = System.currentTimeMillis() + 10000
    // Threads stop asynchronously, so this polls for up to 10 s before asserting.
    while (samplers > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(0, samplers)
  }
}

/*
 * Checks the cost model that the session's adaptive execution uses. The session conf names
 * SessionAdaptiveCostEvaluator as its custom cost evaluator, and that evaluator counts the
 * shuffles of a grouped query's initial plan. The tests also check which AdaptiveCost fields
 * decide a comparison, and in what order. They check that Bloom filter filters are counted, and
 * that comparing against another cost type fails. The class builds its own local session with
 * adaptive execution on and stops it once all tests have run.
 */
package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.expressions.BlockBloomFilterMightContain

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.FilterExec
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, CostEvaluator, SimpleCost}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.BinaryType

/**
 * The cost of an adaptive plan, as the sessions of the runtime load it by class name: fewer
 * broadcasts above the safe size first, then more skew joins, more Bloom filters, fewer shuffles.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdaptiveCostSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any default session first, so the conf below is the one getOrCreate builds with.
    SparkSession.getDefaultSession.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("AdaptiveCostSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "true"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def theSessionsAdaptiveExecutionCountsShuffles(): Unit = {
    val query = spark.range(100).selectExpr("id % 3 AS k").groupBy("k").count()
    // id % 3 gives three keys, hence three groups.
    assertEquals(3, query.collect().length)
    val className = spark.sessionState.conf.getConf(SQLConf.ADAPTIVE_CUSTOM_COST_EVALUATOR_CLASS)
    assertEquals(Some(classOf[SessionAdaptiveCostEvaluator].getName), className)
    // Loaded by the class name read from the conf.
    val evaluator = CostEvaluator.instantiate(className.get, spark.sparkContext.getConf)
    val initialPlan = query.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec]
      .initialPlan
    val cost = evaluator.evaluateCost(initialPlan)
    // Grouping needs one shuffle, and every other field is at its default.
    assertEquals(AdaptiveCost(numShuffles = 1), cost)
    assertTrue(cost.compare(AdaptiveCost(numShuffles = 2)) < 0)
  }

  @Test
  def costsCompareByBroadcastsThenSkewJoinsThenBloomFiltersThenShuffles(): Unit = {
    // A broadcast above the safe size outweighs everything else.
    assertTrue(AdaptiveCost(numShuffles = 9, numBroadcastAboveSafeThreshold = 0)
      .compare(AdaptiveCost(numShuffles = 0, numBroadcastAboveSafeThreshold = 1)) < 0)
    // More skew joins and more Bloom filters are cheaper.
    assertTrue(AdaptiveCost(numShuffles = 3, numSkewJoins = 2)
      .compare(AdaptiveCost(numShuffles = 1, numSkewJoins = 1)) < 0)
    // One Bloom filter outweighs two more shuffles.
    assertTrue(AdaptiveCost(numShuffles = 3, numBloomFilters = 1)
      .compare(AdaptiveCost(numShuffles = 1)) < 0)
    // Costs whose fields are all equal compare as 0.
    assertEquals(0, AdaptiveCost(2, 1, 1, 0).compare(AdaptiveCost(2, 1, 1, 0)))
  }

  @Test
  def aCostOfAnotherKindCannotBeCompared(): Unit = {
    // A SimpleCost is not an AdaptiveCost, and the comparison throws instead of returning an
    // order.
    assertThrows(classOf[Exception], () => AdaptiveCost().compare(SimpleCost(1)))
  }

  @Test
  def bloomFilterFiltersAreCounted(): Unit = {
    val scan = spark.range(10).queryExecution.sparkPlan
    // A null filter literal is enough here, since the plan is only costed and never run.
    val bloomFilter = BlockBloomFilterMightContain(Literal(null, BinaryType), scan.output.head)
    // Of the two filters, only the outer one is a Bloom filter, so the count is 1.
    val plan = FilterExec(bloomFilter, FilterExec(Literal(true), scan))
    assertEquals(AdaptiveCost(numBloomFilters = 1),
      AdaptiveCostEvaluator(forceOptimizeSkewedJoin = false, None).evaluateCost(plan))
  }
}

/*
 * Tests the shuffle usage record on one local session shared by all tests. An aggregation query
 * checks the summary counts. Hand-built pairs of ShuffleExchangeExec nodes, with dataSize values
 * keyed by metric id, check when a shuffle counts as redundant and how bytes add up. A join on
 * columns with the generated skew key prefix checks the skew join count against a plain join.
 */
package com.nortevik.sql.logging

import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec

/**
 * The shuffle and broadcast summary of the queries that the program's sessions run, and the
 * shuffled bytes a repeated shuffle may have wasted; and the skew joins among them.
 */
@TestInstance(Lifecycle.PER_CLASS)
class EnsureRequirementsDPUsageSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .setAppName("EnsureRequirementsDPUsageSuite").set("spark.ui.enabled", "false"))
  }

  @Test
  def aggregationOfASessionQueryIsSummarized(): Unit = {
    // With adaptive execution off, the exchange appears in the executed plan directly, so the
    // summary counts it.
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    try {
      // Grouping 4 slices on 5 keys takes one shuffle and no broadcast; with no metric values
      // given, the byte totals come out as 0.
      val qe = spark.range(0, 100, 1, 4).selectExpr("id % 5 AS k").groupBy("k").count().queryExecution
      val usage = EnsureRequirementsDPUsage(qe, SparkPlanWithMetrics(qe.executedPlan, Map.empty))
        .get
      assertEquals(Some(false), usage.enabled)
      assertEquals(None, usage.debugInfo)
      val summary = usage.querySummary.get
      assertEquals(Some(1), summary.numShuffles)
      assertEquals(Some(0), summary.numBroadcasts)
      assertEquals(Some(0L), summary.totalShuffleBytes)
      assertEquals(Some(0L), usage.lowerBoundRedundantShuffledBytes)
    } finally {
      spark.conf.unset("spark.sql.adaptive.enabled")
    }
  }

  @Test
  def shuffleOnTheSamePartitioningAsItsChildCountsAsRedundant(): Unit = {
    val child = spark.range(10).queryExecution.executedPlan
    val key = child.output.head
    val inner = ShuffleExchangeExec(HashPartitioning(Seq(key), 4), child)
    val outer = ShuffleExchangeExec(HashPartitioning(Seq(key), 4), inner)
    // The outer values are 100, -1 and 200, and the -1 is left out, giving 300. Total bytes are
    // 300 + 500 = 800, and 300 is redundant because the outer shuffle repeats the inner one's
    // partitioning on the same key and count.
    val metrics = Map(
      outer.metrics("dataSize").id -> ("300", Seq(100L, -1L, 200L)),
      inner.metrics("dataSize").id -> ("500", Seq(500L)))
    val plan = SparkPlanWithMetrics(outer, metrics)
    assertEquals(300L, EnsureRequirementsDPUsage.getLowerBoundRedundantShuffledBytes(plan))
    assertEquals(800L, EnsureRequirementsDPUsage.getTotalShuffleBytes(plan))

    // Same key but 8 partitions against the inner 4, so this shuffle is not counted as redundant.
    val otherPartitions = SparkPlanWithMetrics(
      ShuffleExchangeExec(HashPartitioning(Seq(key), 8), inner), metrics)
    assertEquals(0L, EnsureRequirementsDPUsage.getLowerBoundRedundantShuffledBytes(otherPartitions))
  }

  @Test
  def shuffleOnMoreKeysThanItsChildIsNotRedundant(): Unit = {
    val child = spark.range(10).selectExpr("id", "id * 2 AS j").queryExecution.executedPlan
    val inner = ShuffleExchangeExec(HashPartitioning(Seq(child.output.head), 4), child)
    // The outer shuffle hashes on both columns while the inner one hashes on id alone, so it is
    // not redundant.
    val outer = ShuffleExchangeExec(HashPartitioning(child.output, 4), inner)
    val plan = SparkPlanWithMetrics(outer,
      Map(outer.metrics("dataSize").id -> ("300", Seq(300L))))
    assertEquals(0L, EnsureRequirementsDPUsage.getLowerBoundRedundantShuffledBytes(plan))
  }

  @Test
  def joinsOnGeneratedSkewKeysAreCounted(): Unit = {
    // The column name carries the generated skew join key prefix, which is what gets this join
    // counted.
    val left = spark.range(3).selectExpr("id AS __skew_join_key_id")
    val right = spark.range(3).selectExpr("id AS __skew_join_key_id")
    val skewed = left.join(right, "__skew_join_key_id").queryExecution
    val plan = SparkPlanWithMetrics(skewed.executedPlan, Map.empty)
    assertEquals(Some(SkewJoinUsage(Some(1), Some(0))), SkewJoinUsage(skewed, plan))

    val plain = spark.range(3).join(spark.range(3), "id").queryExecution
    assertEquals(None, SkewJoinUsage(plain, SparkPlanWithMetrics(plain.executedPlan, Map.empty)))
  }
}

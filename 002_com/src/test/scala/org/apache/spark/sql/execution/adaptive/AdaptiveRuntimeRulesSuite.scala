/*
 * Checks three re-optimization rules that the runtime's session adds for adaptive execution:
 * AdaptiveJoinFallbackHeuristics, AQEOptimizeRuntimeFilters and CancelQueryStageForBloomFilter.
 * The whole class shares one session, so resetConf unsets the settings the tests change after each
 * test. Most tests skip planning. stage wraps a hand-made ShuffleQueryStageExec in a
 * LogicalQueryStage, and can give it map-output statistics so it looks materialized. join and
 * bloomFilterOver place such stages in the plan shapes the rules match, and each rule is then
 * applied directly.
 */
package org.apache.spark.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_FILTER_INJECTION
import com.nortevik.sql.execution.adaptive.{AdaptiveJoinFallbackHeuristics,
  AQEOptimizeRuntimeFilters, CancelQueryStageForBloomFilter}
import com.nortevik.sql.expressions.BlockBloomFilterMightContain

import org.junit.jupiter.api.{AfterAll, AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{MapOutputStatistics, SparkConf, SparkContext}
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{EqualTo, Literal}
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Join, JoinHint, LogicalPlan,
  NO_BROADCAST_HASH}
import org.apache.spark.sql.catalyst.plans.physical.{HashPartitioning, SinglePartition}
import org.apache.spark.sql.execution.exchange.{ENSURE_REQUIREMENTS, EXECUTOR_BROADCAST,
  ShuffleExchangeExec, ShuffleOrigin}
import org.apache.spark.sql.internal.SQLConfEdge
import org.apache.spark.sql.types.BinaryType

/**
 * The rules that the runtime's sessions add to the re-optimization of adaptive plans: the join
 * fallback away from broadcasting a stage above the safe size, the adaptive Bloom filters, and the
 * cancelling of a running stage so that a Bloom filter can be pushed below it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdaptiveRuntimeRulesSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any context another suite left running, so getOrCreate builds the runtime's session
    // with this configuration.
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("AdaptiveRuntimeRulesSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @AfterEach
  def resetConf(): Unit = {
    spark.conf.unset(SQLConfEdge.ADAPTIVE_JOIN_FALLBACK_THRESHOLD.key)
    spark.conf.unset(
      DatabricksSQLConf.AdaptiveExecution.CANCEL_STAGES_TO_PUSH_DOWN_BLOOM_FILTERS.key)
  }

  /** A shuffle stage of `range(100)` over 4 mappers, materialized when `bytes` is given. */
  private def stage(
      id: Int,
      name: String,
      origin: ShuffleOrigin,
      bytes: Option[Long],
      single: Boolean = false): LogicalQueryStage = {
    // 100 rows in 4 partitions. The given name becomes the single column, so the two sides of a
    // join have different attributes.
    val df = spark.range(0, 100, 1, 4).toDF(name)
    val child = df.queryExecution.sparkPlan
    // single = true gives a single-partition shuffle, which the cancelling rule must leave in
    // place.
    val partitioning = if (single) SinglePartition else HashPartitioning(child.output, 4)
    val shuffle = ShuffleExchangeExec(partitioning, child, origin)
    val queryStage = ShuffleQueryStageExec(id, shuffle, shuffle.canonicalized)
    // With a size, the dataSize metric and resultOption both report it, and the stage looks
    // finished. With None, resultOption stays unset and the stage looks still running.
    bytes.foreach { size =>
      shuffle.metrics("dataSize").set(size)
      queryStage.resultOption.set(Some(new MapOutputStatistics(id, Array(size))))
    }
    LogicalQueryStage(df.queryExecution.optimizedPlan, queryStage)
  }

  private def join(left: LogicalPlan, right: LogicalPlan): Join =
    // An inner equi-join on each side's first column with no hints, so any hint in a result came
    // from the rule.
    Join(left, right, Inner, Some(EqualTo(left.output.head, right.output.head)), JoinHint.NONE)

  @Test
  def theSessionsReOptimizationRunsTheRules(): Unit = {
    val rules = spark.sessionState.adaptiveRulesHolder.runtimeOptimizerRules
    // Only the runtime's own rules are kept, by name prefix. The Seq comparison checks their order
    // too.
    assertEquals(Seq(AdaptiveJoinFallbackHeuristics, AQEOptimizeRuntimeFilters,
      CancelQueryStageForBloomFilter), rules.filter(_.ruleName.startsWith("com.nortevik")))
    // A query re-optimized by adaptive execution runs through them, with the adaptive Bloom
    // filters on too.
    spark.conf.set("spark.sql.adaptive.enabled", "true")
    spark.conf.set(ADAPTIVE_RUNTIME_FILTER_INJECTION.key, "true")
    try {
      // ids 0 to 99 fall into keys 0, 1 and 2. small keeps ids 0 and 1, so the join returns keys 0
      // and 1.
      val counts = spark.range(100).selectExpr("id % 3 AS k").groupBy("k").count()
      val small = spark.range(10).where("id < 2")
      val joined = counts.join(small, counts("k") === small("id"))
      assertEquals(Seq(0L, 1L), joined.collect().map(_.getLong(0)).sorted.toSeq)
    } finally {
      // Unset in finally so a failed assertion leaves the runtime filters off for later tests.
      spark.conf.unset(ADAPTIVE_RUNTIME_FILTER_INJECTION.key)
    }
  }

  @Test
  def theSideAboveTheFallbackThresholdIsPlannedAgainWithoutBroadcast(): Unit = {
    spark.conf.set(SQLConfEdge.ADAPTIVE_JOIN_FALLBACK_THRESHOLD.key, "500")
    val small = stage(1, "a", EXECUTOR_BROADCAST, Some(100L))
    val large = stage(2, "b", EXECUTOR_BROADCAST, Some(1000L))
    // 100 bytes is below the 500-byte threshold and 1000 is above it. Only the right side is
    // replaced, by its logical plan with a NO_BROADCAST_HASH hint, and the left stage is kept as
    // the same object.
    val result = AdaptiveJoinFallbackHeuristics(join(small, large)).asInstanceOf[Join]
    assertSame(small, result.left)
    assertEquals(large.logicalPlan, result.right)
    assertEquals(Some(NO_BROADCAST_HASH), result.hint.rightHint.flatMap(_.strategy))
    assertTrue(result.hint.leftHint.isEmpty)

    // The same on the other side.
    val swapped = AdaptiveJoinFallbackHeuristics(join(large, small)).asInstanceOf[Join]
    assertEquals(large.logicalPlan, swapped.left)
    assertEquals(Some(NO_BROADCAST_HASH), swapped.hint.leftHint.flatMap(_.strategy))
  }

  @Test
  def aJoinWhoseSidesBothOrNeitherQualifyIsKept(): Unit = {
    val small = stage(1, "a", EXECUTOR_BROADCAST, Some(100L))
    val large = stage(2, "b", EXECUTOR_BROADCAST, Some(1000L))
    // Without a threshold both sides may be broadcast.
    val plan = join(small, large)
    // With no threshold set, the rule returns the very same plan object.
    assertSame(plan, AdaptiveJoinFallbackHeuristics(plan))
    // Both above it: neither may.
    spark.conf.set(SQLConfEdge.ADAPTIVE_JOIN_FALLBACK_THRESHOLD.key, "50")
    // 50 bytes is below both sides' sizes, so neither qualifies and the plan is kept.
    assertSame(plan, AdaptiveJoinFallbackHeuristics(plan))
    // A stage not yet materialized is left alone.
    spark.conf.set(SQLConfEdge.ADAPTIVE_JOIN_FALLBACK_THRESHOLD.key, "500")
    // Stage 3 has no statistics, so its size is unknown and the join is kept even though the other
    // side qualifies.
    val running = join(small, stage(3, "c", EXECUTOR_BROADCAST, None))
    assertSame(running, AdaptiveJoinFallbackHeuristics(running))
  }

  private def bloomFilterOver(stage: LogicalQueryStage): Filter =
    // A Bloom-filter membership test over the stage's first column. The rule is only applied,
    // never executed, so the filter bytes are a null literal.
    Filter(BlockBloomFilterMightContain(Literal(null, BinaryType), stage.output.head), stage)

  /** The rule applied as in tests, where the benefit of cancelling a stage is not estimated. */
  private def cancelInTests(plan: LogicalPlan): LogicalPlan = {
    System.setProperty("spark.testing", "true")
    // The property is cleared in finally, so it does not leak into later tests in the JVM even
    // when the rule throws.
    try CancelQueryStageForBloomFilter(plan) finally System.clearProperty("spark.testing")
  }

  @Test
  def aRunningStageUnderABloomFilterIsReplacedByItsLogicalPlan(): Unit = {
    val running = stage(1, "a", ENSURE_REQUIREMENTS, None)
    val plan = bloomFilterOver(running)
    // Off by default.
    assertSame(plan, cancelInTests(plan))

    spark.conf.set(
      DatabricksSQLConf.AdaptiveExecution.CANCEL_STAGES_TO_PUSH_DOWN_BLOOM_FILTERS.key, "true")
    // With the setting on, the running stage is replaced by its logical plan, and the filter
    // condition is unchanged.
    val result = cancelInTests(plan).asInstanceOf[Filter]
    assertEquals(plan.condition, result.condition)
    assertEquals(running.logicalPlan, result.child)
  }

  @Test
  def stagesThatCannotBeCancelledStay(): Unit = {
    spark.conf.set(
      DatabricksSQLConf.AdaptiveExecution.CANCEL_STAGES_TO_PUSH_DOWN_BLOOM_FILTERS.key, "true")
    // A single-partition stage stays even with the setting on.
    val single = bloomFilterOver(stage(1, "a", ENSURE_REQUIREMENTS, None, single = true))
    assertSame(single, cancelInTests(single))
    val broadcast = bloomFilterOver(stage(2, "b", EXECUTOR_BROADCAST, None))
    // A stage with EXECUTOR_BROADCAST origin also stays.
    assertSame(broadcast, cancelInTests(broadcast))
  }
}

/*
 * Checks how the auto-optimized shuffle sets partition numbers in the shared test session. A large
 * grouped count takes its number from the pre-shuffle partition size, capped at the maximum, and a
 * small input falls to the minimum. An explicit repartition keeps its number, and with the feature
 * off the session's shuffle partition number stays. autoOptimized switches the feature on and
 * turns partition coalescing off, so coalescing cannot change the numbers read from the plan.
 * resetConf unsets all the keys after each test.
 */
package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.{AUTO_OPTIMIZE_SHUFFLE_ENABLED,
  AUTO_OPTIMIZE_SHUFFLE_MAX_PARTITION_NUMBER, AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER,
  AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE}
import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLike
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.internal.SQLConf

/**
 * The auto-optimized shuffle, as the runtime's sessions run it on each adaptive plan: the
 * partition numbers of the shuffles come from the estimated sizes of their plan segments.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AutoOptimizedShuffleSuite extends AdaptiveSparkPlanHelper {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  @AfterEach
  def resetConf(): Unit = {
    // Also unsets adaptive execution and coalescing, which helpers and tests set directly.
    Seq(AUTO_OPTIMIZE_SHUFFLE_ENABLED, AUTO_OPTIMIZE_SHUFFLE_MAX_PARTITION_NUMBER,
      AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER, AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE,
      SQLConf.ADAPTIVE_EXECUTION_ENABLED, SQLConf.COALESCE_PARTITIONS_ENABLED
    ).foreach(entry => spark.conf.unset(entry.key))
  }

  private def autoOptimized(settings: (String, String)*): Unit = {
    spark.conf.set(AUTO_OPTIMIZE_SHUFFLE_ENABLED.key, "true")
    spark.conf.set(SQLConf.COALESCE_PARTITIONS_ENABLED.key, "false")
    settings.foreach { case (k, v) => spark.conf.set(k, v) }
  }

  /** The partition numbers of the shuffles that ran for `df`. */
  private def shufflePartitions(df: Dataset[_]): Seq[Int] = {
    // Runs the query first, so the adaptive plan holds the shuffles that actually ran.
    df.collect()
    // This collect comes from AdaptiveSparkPlanHelper and walks into query stages as well as the
    // top-level plan.
    collect(df.queryExecution.executedPlan) {
      case s: ShuffleExchangeLike => s.outputPartitioning.numPartitions
    }
  }

  private def groupedCount: DataFrame =
    // Ten million rows grouped into 1000 keys, big enough for the estimate to reach the maximum at
    // 1m per partition.
    spark.range(10000000L).groupBy((col("id") % 1000).as("k")).count()

  @Test
  def theShuffleOfAnAggregateGetsItsPartitionNumberFromTheEstimatedSize(): Unit = {
    autoOptimized(
      AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE.key -> "1m",
      AUTO_OPTIMIZE_SHUFFLE_MAX_PARTITION_NUMBER.key -> "50")
    // With 1m per partition, the estimated size asks for at least the cap, so 50 is taken.
    assertEquals(Seq(50), shufflePartitions(groupedCount))
    // Larger partitions: fewer of them, below the maximum.
    spark.conf.set(AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE.key, "8m")
    val Seq(coarser) = shufflePartitions(groupedCount)
    // Partitions eight times larger give fewer of them: more than 2, but under the cap of 50.
    assertTrue(coarser > 2 && coarser < 50, s"$coarser partitions")
  }

  @Test
  def aSmallInputTakesTheMinimumPartitionNumber(): Unit = {
    autoOptimized(AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER.key -> "7")
    val df = spark.range(100).groupBy((col("id") % 10).as("k")).count()
    // A hundred rows ask for fewer partitions than the minimum, so the minimum of 7 is used.
    assertEquals(Seq(7), shufflePartitions(df))
  }

  @Test
  def aRepartitionToANumberKeepsItsNumber(): Unit = {
    autoOptimized(AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER.key -> "7")
    // The requested 5 stays even though the minimum is 7.
    assertEquals(Seq(5), shufflePartitions(spark.range(100).repartition(5)))
  }

  @Test
  def withTheSettingOffTheShufflesKeepTheSessionsPartitionNumber(): Unit = {
    spark.conf.set(SQLConf.COALESCE_PARTITIONS_ENABLED.key, "false")
    // With the feature at its default after resetConf, the number equals
    // spark.sql.shuffle.partitions. Coalescing is off, so it is not shrunk.
    assertEquals(Seq(spark.conf.get(SQLConf.SHUFFLE_PARTITIONS.key).toInt),
      shufflePartitions(groupedCount))
  }
}

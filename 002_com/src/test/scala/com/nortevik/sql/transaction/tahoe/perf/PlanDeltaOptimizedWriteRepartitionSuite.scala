package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, ENSURE_REQUIREMENTS,
  ShuffleExchangeExec}

/**
 * The number of partitions that [[PlanDeltaOptimizedWriteRepartition]] gives the optimized write
 * shuffles left unplanned: the target of shuffle blocks over the number of mappers, capped.
 */
class PlanDeltaOptimizedWriteRepartitionSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("PlanDeltaOptimizedWriteRepartitionSuite")
    .set("spark.ui.enabled", "false"))

  /** An unplanned optimized write shuffle over `mappers` partitions of a range. */
  private def unplanned(spark: SparkSession, mappers: Int): ShuffleExchangeExec = {
    val child = spark.range(0, 1000, 1, mappers).queryExecution.sparkPlan
    ShuffleExchangeExec(
      HashPartitioning(child.output, UnplannedDeltaOptimizedWriteRepartition.NUM_PARTITIONS),
      child,
      DELTA_OPTIMIZED_WRITE)
  }

  private def numPartitions(plan: SparkPlan): Int = plan.outputPartitioning.numPartitions

  @Test
  def theShuffleBlocksAreSpreadOverTheMappers(): Unit = {
    val spark = session()
    val rule = PlanDeltaOptimizedWriteRepartition(Map.empty)
    assertEquals(100, numPartitions(rule(unplanned(spark, 50))))
    // The overrides win over the session: 600 blocks over 50 mappers, capped at 10.
    val capped = PlanDeltaOptimizedWriteRepartition(Map(
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS.key -> "600",
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_MAX_SHUFFLE_PARTITIONS.key -> "10"))
    assertEquals(10, numPartitions(capped(unplanned(spark, 50))))
    // Never fewer than one partition.
    val few = PlanDeltaOptimizedWriteRepartition(Map(
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS.key -> "10"))
    assertEquals(1, numPartitions(few(unplanned(spark, 50))))
  }

  @Test
  def aSingleMapperNeedsNoShuffle(): Unit = {
    val spark = session()
    val shuffle = unplanned(spark, 1)
    assertEquals(shuffle.child, PlanDeltaOptimizedWriteRepartition(Map.empty)(shuffle))
    val planned = PlanDeltaOptimizedWriteRepartition(Map.empty, isPlannedWrite = true)(shuffle)
    assertTrue(planned.isInstanceOf[ShuffleExchangeExec])
    assertEquals(1, numPartitions(planned))
  }

  @Test
  def otherShufflesAreLeftAlone(): Unit = {
    val spark = session()
    val other = unplanned(spark, 50).copy(shuffleOrigin = ENSURE_REQUIREMENTS)
    assertEquals(other, PlanDeltaOptimizedWriteRepartition(Map.empty)(other))
    // Reading the session's settings around the overrides is refused.
    assertThrows(classOf[IllegalStateException], () => PlanDeltaOptimizedWriteRepartition(Map.empty).conf)
  }
}

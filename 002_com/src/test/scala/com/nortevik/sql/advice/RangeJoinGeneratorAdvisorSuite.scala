package com.nortevik.sql.advice

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.spark.advice.RangeJoinGeneratorExplosionAdvice
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor._
import com.nortevik.sql.DatabricksTestSession

import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.{AccumulableInfo, LiveListenerBusEdge}

/**
 * The range-join advisor that the start registers gives its advice once, when the generator's
 * output grows past the row threshold and explodes its input by more than the explosion
 * threshold.
 */
class RangeJoinGeneratorAdvisorSuite {

  private def update(tracker: MetricTracker, taskId: Long, value: Long): Unit =
    tracker.processUpdate(taskId,
      AccumulableInfo(tracker.metricId, None, Some(value), None, internal = false,
        countFailedValues = false), taskFinished = false)

  @Test
  def anExplodingRangeJoinOfTheSessionGetsAdvice(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[2]", "RangeJoinAdvice",
      "spark.sql.adaptive.enabled" -> "false",
      RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_ENABLED.key -> "true",
      RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_NUM_OUTPUT_ROWS.key -> "1000",
      RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_THRESHOLD.key -> "5")
    try {
      spark.range(0, 5000).selectExpr("id AS p").createOrReplaceTempView("points")
      // Each interval spans about 20 bins of width 1.
      spark.range(0, 200, 1, 1).selectExpr("CAST(id * 20 AS DOUBLE) AS s",
        "CAST(id * 20 + 20 AS DOUBLE) AS e").createOrReplaceTempView("ranges")
      assertEquals(4000L, spark.sql("SELECT /*+ RANGE_JOIN(r, 1) */ count(*) FROM points p " +
        "JOIN ranges r ON r.s <= p.p AND p.p < r.e").head().getLong(0))
      val sc = spark.sparkContext
      LiveListenerBusEdge.waitUntilEmpty(sc)

      val executionId = spark.sharedState.statusStore.executionsList().last.executionId
      val advice = sc.adviceStore.getAdviceForExecutionId(executionId)
      assertEquals(1, advice.size)
      assertEquals(200L, advice.head.asInstanceOf[RangeJoinGeneratorExplosionAdvice].inputRows)
    } finally {
      spark.stop()
    }
  }

  @Test
  def noAdviceBelowTheExplosionThreshold(): Unit = {
    val input = MetricTracker(1L, 0L, deleteFinishedTasksValues = true)
    val output = MetricTracker(2L, 0L, deleteFinishedTasksValues = true)
    update(input, 1L, 1000L)
    // Task updates are cumulative: the second report of the task replaces its first.
    update(output, 1L, 100L)
    update(output, 1L, 5000L)
    assertEquals(5000L, output.value)
    val advisor = RangeJoinGeneratorAdvisor(input, output, 1000L, 100.0)
    assertEquals(Nil, advisor.generateAdvice())
    // The next check waits until the output passes twice the threshold, then explodes.
    update(input, 2L, 0L)
    update(output, 2L, 200000L)
    assertEquals(1, advisor.generateAdvice().size)
  }
}

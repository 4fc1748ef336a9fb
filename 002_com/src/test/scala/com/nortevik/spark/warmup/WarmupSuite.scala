package com.nortevik.spark.warmup

import java.util.concurrent.{CancellationException, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * The warm-up sequence runs the suites the conf names in the background and reports its state;
 * once cancelled, a new sequence fails at once.
 */
class WarmupSuite {

  @Test
  def theNamedSuitesRunAndACancelledWarmupDoesNotStart(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("WarmupSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.aioa.warmup.independentQueriesSuite", "basic,unknown")
      .getOrCreate()
    try {
      assertEquals(WarmupState.NOT_STARTED, Warmup.getWarmupState())
      Warmup.startWarmupSequence(spark).get(2, TimeUnit.MINUTES)
      assertEquals(WarmupState.FINISHED, Warmup.getWarmupState())
      assertTrue(Warmup.cleanupAfterWarmup(spark, WarmupState.Success) >= 0)

      Warmup.cancelWarmup()
      val e = assertThrows(classOf[CancellationException],
        () => Warmup.startWarmupSequence(spark).get())
      assertEquals("Warmup cancelled before it's started", e.getMessage)
    } finally {
      spark.stop()
    }
  }
}

package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.execution.exchange.Exchange

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution._
import com.nortevik.sql.expressions.TestSleep

/** The test rule that delays the stages below exchanges, forced on through its config. */
class PhotonStageTestDelaySuite {

  private def sleeps(plan: SparkPlan): Seq[TestSleep] =
    plan.flatMap(_.expressions.flatMap(_.collect { case s: TestSleep => s }))

  @Test
  def aForcedDelaySleepsBelowEachExchangeOnce(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "false"))
    try {
      val plan = spark.range(10).repartition(2).queryExecution.executedPlan
      // Off unless forced (outside Spark's own tests).
      assertSame(plan, PhotonStageTestDelay(isFinalStage = false)(plan))

      spark.conf.set(AQE_TEST_FORCE_STAGE_DELAY.key, "true")
      spark.conf.set(AQE_TEST_STAGE_DELAY_MILLIS.key, "20")
      val rule = PhotonStageTestDelay(isFinalStage = false)
      val delayed = rule(plan)
      val exchange = delayed.collectFirst { case e: Exchange => e }.get
      exchange.child match {
        case FilterExec(TestSleep(delayMs), _) => assertTrue(delayMs >= 0 && delayMs < 20)
        case other => fail(s"no delay below the exchange: $other")
      }
      // A plan that already sleeps, and the final stage, are left as they are.
      assertSame(delayed, rule(delayed))
      assertSame(plan, PhotonStageTestDelay(isFinalStage = true)(plan))
      assertEquals(1, sleeps(delayed).size)
      // The delayed plan still gives all the rows.
      assertEquals(10L, delayed.executeCollect().length.toLong)
    } finally {
      spark.stop()
    }
  }
}

/*
 * Checks the adaptive-execution rule PhotonStageTestDelay, which a config forces to put a
 * TestSleep filter below the exchange of each shuffle stage. The first test plans a plain
 * repartition on one session, first as it is and then again after the force and delay-millis keys
 * are set. It then calls the rule directly to show that it hands back the plan unchanged for a
 * stage that already sleeps and for a final stage. The second test starts a session with both keys
 * already set and checks that a Photon shuffle stage keeps its sink with a row-to-columnar node
 * under it and holds one sleep.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.execution.{FilterExec, SparkPlan, WholeStageCodegenExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLike

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution._
import com.nortevik.sql.expressions.TestSleep

/**
 * The test rule that delays the adaptive shuffle stages below their exchanges, forced on through
 * its config.
 */
class PhotonStageTestDelaySuite {

  /**
   * Gathers every TestSleep found in any expression of any node of the plan, so a size of one
   * means the plan holds exactly one delay.
   */
  private def sleeps(plan: SparkPlan): Seq[TestSleep] =
    plan.flatMap(_.expressions.flatMap(_.collect { case s: TestSleep => s }))

  @Test
  def aForcedDelaySleepsBelowEachExchangeOnce(): Unit = {
    // Stops any active context first, so that getOrCreate builds a new one from this conf and does
    // not reuse a context that has other settings.
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "true"))
    /** The exchange of the shuffle stage that adaptive execution ran to repartition ten rows. */
    def stageExchange(): ShuffleExchangeLike = {
      val query = spark.range(10).repartition(2)
      assertEquals(10, query.collect().length)
      // The adaptive root holds the final plan only once the query has run, which is why the
      // collect above comes first; the first ShuffleQueryStageExec found gives the exchange of the
      // stage that ran.
      query.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec].executedPlan
        .collectFirst { case s: ShuffleQueryStageExec => s.shuffle }.get
    }
    try {
      // Off unless forced (outside Spark's own tests).
      assertEquals(0, sleeps(stageExchange()).size)

      // Both keys are set on the running session, so the next stageExchange call plans a new query
      // under them.
      spark.conf.set(AQE_TEST_FORCE_STAGE_DELAY.key, "true")
      spark.conf.set(AQE_TEST_STAGE_DELAY_MILLIS.key, "20")
      val exchange = stageExchange()
      // Whole-stage codegen may wrap the node under the exchange; unwrapping it lets the match
      // below reach the FilterExec in either case.
      val below = exchange.child match {
        case w: WholeStageCodegenExec => w.child
        case c => c
      }
      below match {
        // With 20 ms configured, the delay of the matched sleep must lie from 0 to 19, never the
        // configured bound itself.
        case FilterExec(TestSleep(delayMs), _) => assertTrue(delayMs >= 0 && delayMs < 20)
        case other => fail(s"no delay below the exchange: $other")
      }
      assertEquals(1, sleeps(exchange).size)
      // A stage that already sleeps, and the final stage, are left as they are.
      val rule = PhotonStageTestDelay(isFinalStage = false)
      // assertSame and not assertEquals: the rule must return the very same node when a sleep is
      // already there, not a rebuilt copy.
      assertSame(exchange, rule(exchange))
      // Rebuilding the exchange over the filter's own children removes the sleep, so the
      // final-stage case is checked on a plan that would otherwise qualify for a delay.
      val plain = exchange.withNewChildren(below.children)
      assertSame(plain, PhotonStageTestDelay(isFinalStage = true)(plain))
    } finally {
      // The session is stopped in finally, so a failed assertion does not leave an active context
      // behind for later tests.
      spark.stop()
    }
  }

  @Test
  def aPhotonShuffleStageKeepsItsSinkAboveTheDelay(): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "true",
        AQE_TEST_FORCE_STAGE_DELAY.key -> "true", AQE_TEST_STAGE_DELAY_MILLIS.key -> "20") { spark =>
      // A range in two slices under a global sum needs a shuffle, so adaptive execution runs a
      // shuffle stage here.
      val query = spark.range(0, 10, 1, 2).selectExpr("sum(id)")
      assertEquals(1, query.collect().length)
      val stage = query.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec]
        .executedPlan.collectFirst { case s: ShuffleQueryStageExec => s.shuffle }.get
      stage match {
        // The stage must be a PhotonShuffleMapStageExec whose sink wraps the plan below it; any
        // other shape fails with the stage printed.
        case PhotonShuffleMapStageExec(PhotonShuffleExchangeSinkExec(_, _, below), _, _) =>
          assertTrue(below.isInstanceOf[PhotonRowToColumnarExec], below.toString)
        case other => fail(s"not a Photon shuffle stage: $other")
      }
      assertEquals(1, sleeps(stage).size)
    }
}

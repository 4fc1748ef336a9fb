package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.optimizer.BuildLeft
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.execution.exchange.BroadcastExchangeExec
import org.apache.spark.sql.functions.{broadcast, col, sum}

import com.nortevik.sql.DatabricksSQLConf.{PHOTON_AQE_BROADCAST_JOIN_SPARK_BUILD_ENABLED,
  PHOTON_AQE_SPARK_FINAL_AGG_ENABLED}
import com.nortevik.sql.expressions.NonPhotonTrue

/** The test rule that mixes Spark nodes into the adaptive plans of Photon tests. */
class AQEPhotonTestRuleSuite {

  @Test
  def aNonPhotonFilterGoesBelowTheFinalAggregateOfAdaptivePlansInTests(): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "true",
        PHOTON_AQE_SPARK_FINAL_AGG_ENABLED.key -> "true") { spark =>
      /** The Spark filters below the final aggregate of the adaptive plan that ran the query. */
      def nonPhotonFilters(): Seq[SparkPlan] = {
        val df = spark.range(10).groupBy(col("id") % 2).agg(sum("id"))
        df.collect()
        df.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec].executedPlan
          .collect { case f @ FilterExec(_: NonPhotonTrue, _) => f }
      }
      // Outside tests the plan stays as it is.
      assertEquals(Nil, nonPhotonFilters())
      System.setProperty("spark.testing", "true")
      try {
        assertEquals(1, nonPhotonFilters().size)
      } finally {
        System.clearProperty("spark.testing")
      }
    }

  @Test
  def aNestedLoopJoinOverABroadcastStageBecomesAPhotonJoinBuildingOnTheSameSide(): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "true",
        "spark.sql.codegen.wholeStage" -> "false",
        PHOTON_AQE_BROADCAST_JOIN_SPARK_BUILD_ENABLED.key -> "true") { spark =>
      import spark.implicits._
      // Spark rows broadcast on the left: a replan once they ran sees them as a query stage.
      val df = broadcast(Seq(1L, 2L, 3L).toDF("k"))
        .join(spark.range(20), col("k") < col("id"), "right_outer")
      df.collect()
      val replan = df.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec].executedPlan
      System.setProperty("spark.testing", "true")
      val plan = try AQEPhotonTestRule()(replan) finally System.clearProperty("spark.testing")
      val join = plan.collectFirst { case j: PhotonBroadcastNestedLoopJoinExec => j }
      assertTrue(join.isDefined, plan.toString)
      assertTrue(join.get.left.isInstanceOf[BroadcastExchangeExec], plan.toString)
      assertEquals(BuildLeft, join.get.buildSide)
    }
}

package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.functions.{col, sum}

import com.nortevik.sql.DatabricksSQLConf.{PHOTON_AQE_SPARK_FINAL_AGG_ENABLED, PHOTON_ENABLED}
import com.nortevik.sql.expressions.NonPhotonTrue

/** The test rule that mixes Spark nodes into Photon plans for adaptive execution tests. */
class AQEPhotonTestRuleSuite {

  private def nonPhotonFilters(plan: SparkPlan): Int =
    plan.collect { case FilterExec(_: NonPhotonTrue, _) => 1 }.size

  @Test
  def aNonPhotonFilterGoesBelowEachFinalAggregateOnlyInTests(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val conf = new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "false")
      .set(PHOTON_ENABLED.key, "true")
      .set(PHOTON_AQE_SPARK_FINAL_AGG_ENABLED.key, "true")
    val spark = DatabricksSparkSession.getOrCreate(conf)
    try {
      val plan = spark.range(10).groupBy(col("id")).agg(sum("id")).queryExecution.sparkPlan
      // Outside tests the plan stays as it is.
      assertSame(plan, AQEPhotonTestRule()(plan))

      System.setProperty("spark.testing", "true")
      try {
        val mixed = AQEPhotonTestRule()(plan)
        assertEquals(1, nonPhotonFilters(mixed), mixed.treeString)
        val last = mixed.collectFirst { case a: HashAggregateExec => a }.get
        assertTrue(last.child.isInstanceOf[FilterExec], mixed.treeString)
        // Run again, the rule adds no second filter.
        assertEquals(1, nonPhotonFilters(AQEPhotonTestRule()(mixed)))
        spark.conf.set(PHOTON_ENABLED.key, "false")
        assertSame(plan, AQEPhotonTestRule()(plan))
      } finally {
        System.clearProperty("spark.testing")
      }
    } finally {
      spark.stop()
    }
  }
}

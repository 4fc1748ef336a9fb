package com.nortevik.aether.experimental

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.SparkSession

import com.nortevik.sql.serialization.marshalling.SQLMetric

/** The metrics that an Aether run reports back onto the Spark plan it ran. */
class AetherMetricsUtilsSuite {

  @Test
  def metricValuesGoOntoTheNodesThatOwnThem(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = SparkSession.builder().config(new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")).getOrCreate()
    try {
      val plan = spark.range(10).filter("id > 4").queryExecution.executedPlan
      val node = plan.collectFirst { case p if p.metrics.contains("numOutputRows") => p }.get
      val metric = node.metrics("numOutputRows")
      AetherMetricsUtils.insertAetherMetricsIntoSparkPlan(Map(metric.id -> Seq(3L, 4L)), plan)

      assertEquals(Map(metric.id -> Seq(3L, 4L)), AetherMetricsUtils.collectMetricsFromPlan(plan))
      val profiled = node.getTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG).get
      assertEquals(Seq(Seq(3L, 4L)), profiled.map(_.values))
    } finally {
      spark.stop()
    }
  }
}

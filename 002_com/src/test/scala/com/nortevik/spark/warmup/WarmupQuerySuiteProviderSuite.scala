package com.nortevik.spark.warmup

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * The warm-up suites give named queries to run: the basic one computes 1 + 1, and the TPC-DS one
 * refuses more than five iterations.
 */
class WarmupQuerySuiteProviderSuite {

  @Test
  def suitesGiveTheirQueries(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("WarmupQuerySuiteProviderSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val basic = BasicWarmupQuerySuiteProvider().getWarmupQueries(spark.sqlContext, Map.empty)
      assertEquals(Seq("select 1 + 1"), basic.map(_._1))
      assertEquals(2, basic.head._2.collect().head.getInt(0))

      assertEquals(1, NumberCrunchingWarmupQuerySuiteProvider()
        .getWarmupQueries(spark.sqlContext, Map.empty).size)
      assertThrows(classOf[AssertionError], () => DeltaReadingTpcdsWarmupQuerySuiteProvider()
        .getWarmupQueries(spark.sqlContext, Map("iterations" -> "6")))
    } finally {
      spark.stop()
    }
  }
}

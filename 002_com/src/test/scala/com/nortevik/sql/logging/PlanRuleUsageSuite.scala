package com.nortevik.sql.logging

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.DatabricksSQLConf

/**
 * The cost of the plan rules since the last report, reported at most once a period.
 */
class PlanRuleUsageSuite {

  @Test
  def reportsTheRulesThatRanSinceTheLastReport(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("PlanRuleUsageSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      val key = DatabricksSQLConf.SQL_USAGE_LOGGING_RULE_TRACKING_TIME_PERIOD.key
      spark.conf.set(key, "-1")
      val qe = spark.range(10).filter("id > 3").queryExecution
      qe.executedPlan
      assertEquals(None, PlanRuleUsage(qe, null))

      spark.conf.set(key, "0")
      PlanRuleUsage(qe, null)
      spark.range(5).selectExpr("id + 1").queryExecution.executedPlan
      val usage = PlanRuleUsage(qe, null).get.usage
      assertTrue(usage.exists(_.ruleName.endsWith("ColumnPruning")))
      assertTrue(usage.forall(_.numRuns.exists(_ > 0)))

      // A long period reports nothing again until it has passed.
      spark.conf.set(key, "3600")
      assertEquals(None, PlanRuleUsage(qe, null))
    } finally {
      spark.stop()
    }
  }
}

package com.nortevik.sql.debugger

import com.nortevik.sql.DatabricksSQLConf.Watchdog
import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException

/**
 * While the query watchdog is on, a plan with more nodes, subqueries included, than its limit is
 * refused; at the limit, without a limit or with the watchdog off, it passes.
 */
class QueryWatchdogPlanSizeSuite {

  @Test
  def planOverTheLimitIsRefused(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val plan = spark.sql("SELECT id FROM range(3) WHERE id > (SELECT min(id) FROM range(2))")
      .queryExecution.analyzed
    val outerSize = plan.collect { case node => node }.size
    try {
      spark.conf.set(Watchdog.ENABLED.key, "true")
      QueryWatchdogPlanSize.check(plan)
      // The subquery's nodes count too.
      spark.conf.set(Watchdog.MAX_PLAN_SIZE.key, outerSize.toString)
      val e = assertThrows(classOf[AnalysisException], () => QueryWatchdogPlanSize.check(plan))
      assertTrue(e.getMessage.contains(Watchdog.MAX_PLAN_SIZE.key), e.getMessage)
      spark.conf.set(Watchdog.MAX_PLAN_SIZE.key, (outerSize + 10).toString)
      QueryWatchdogPlanSize.check(plan)
      spark.conf.set(Watchdog.ENABLED.key, "false")
      spark.conf.set(Watchdog.MAX_PLAN_SIZE.key, "1")
      QueryWatchdogPlanSize.check(plan)
    } finally {
      spark.conf.unset(Watchdog.ENABLED.key)
      spark.conf.unset(Watchdog.MAX_PLAN_SIZE.key)
    }
  }
}

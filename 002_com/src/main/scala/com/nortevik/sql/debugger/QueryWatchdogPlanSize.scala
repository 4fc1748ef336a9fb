package com.nortevik.sql.debugger

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.SQLConf

/**
 * The query watchdog's analyzer check: while the watchdog is on, a plan with more nodes than
 * [[DatabricksSQLConf.Watchdog.MAX_PLAN_SIZE]] allows is refused before it is optimized.
 */
object QueryWatchdogPlanSize {

  /** Throws an AnalysisException when the plan, subqueries included, is over the limit. */
  def check(plan: LogicalPlan): Unit = {
    val conf = SQLConf.get
    if (conf.getConf(DatabricksSQLConf.Watchdog.ENABLED)) {
      conf.getConf(DatabricksSQLConf.Watchdog.MAX_PLAN_SIZE).foreach { maxPlanSize =>
        val planSize = plan.collectWithSubqueries { case node => node }.size
        if (planSize > maxPlanSize) {
          throw AnalysisExceptionEdge(s"The query plan has $planSize nodes, more than the " +
            s"$maxPlanSize that ${DatabricksSQLConf.Watchdog.MAX_PLAN_SIZE.key} allows.")
        }
      }
    }
  }
}

package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.catalyst.rules.{QueryExecutionMeteringStats, RuleExecutor}
import org.apache.spark.sql.catalyst.rules.RuleExecutorEdge._
import org.apache.spark.sql.execution.QueryExecution
import com.nortevik.sql.DatabricksSQLConf

object PlanRuleUsage {
  case class RuleStats(
      ruleName: String,
      @JsonDeserialize(contentAs = classOf[Long])
      timeNs: Option[Long],
      @JsonDeserialize(contentAs = classOf[Long])
      numRuns: Option[Long],
      @JsonDeserialize(contentAs = classOf[Long])
      timeEffectiveNs: Option[Long],
      @JsonDeserialize(contentAs = classOf[Long])
      numEffectiveRuns: Option[Long])

  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics): Option[PlanRuleUsage] = {
    val periodSec =
      qe.sparkSession.sessionState.conf.getConf(DatabricksSQLConf.SQL_USAGE_LOGGING_RULE_TRACKING_TIME_PERIOD)

    // a negative period disables rule tracking
    if (periodSec < 0) return None

    // None here means no rule usage is logged for this query.
    getStatsDiff(periodSec).map { stats =>
      val allStats = stats.map { ruleStats =>
        val ruleStatsForLogging = PlanRuleUsage.RuleStats(
          ruleStats.ruleName,
          Some(ruleStats.timeNs),
          Some(ruleStats.numRuns),
          Some(ruleStats.timeEffectiveNs),
          Some(ruleStats.numEffectiveRuns))
        ruleStatsForLogging
      }
      PlanRuleUsage(
        usage = allStats)
    }
  }

  // global states of last time snapshot
  // to ensure mutual exclusion, all callers need to synchronize on PlanRuleUsage object
  var lastTimeSnapshot = 0L

  /**
   * Return diff of stats since the last saved snapshot and save a new one.
   * If the time elapsed is smaller than periodSec, we won't get an answer.
   */
  def getStatsDiff(
      periodSec: Int): Option[Seq[QueryExecutionMeteringStats]] =
    // Holding the lock across the check, the diff and the timestamp update keeps two callers from
    // both taking a diff for the same period.
    PlanRuleUsage.synchronized {
      // make the getStatsDiff and potential diffAndSaveSnapshot atomic
      // to ensure any observer of the global rule execution stats
      // does not miss any accounting info

      if (periodSec < 0) {
        // disabled
        return None
      }

      val currentTime = System.nanoTime()

      // A period of 0 skips the elapsed-time check, so every call takes a diff and resets the
      // snapshot.
      if (periodSec > 0) {
        // Nanoseconds are converted to fractional seconds, e.g. 2.5e9 ns gives 2.5, which with
        // periodSec 5 returns None.
        val timeSinceLastSnapshot = (currentTime - lastTimeSnapshot) / 1e9
        if (timeSinceLastSnapshot < periodSec) {
          // not enough time has elapsed
          return None
        }
      }

      // enough time has elapsed, produces stats diff & save new snapshot
      val statsDiff = RuleExecutor.diffAndSaveSnapshot()
      // The timestamp advances only when a diff is taken, so skipped calls do not push the next
      // report back.
      lastTimeSnapshot = currentTime
      Some(statsDiff)
    }
}

case class PlanRuleUsage(usage: Seq[PlanRuleUsage.RuleStats])

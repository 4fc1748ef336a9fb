// Stand-in for `QueryPlanningTracker.recordStringMetric`, which the private Spark fork added: a
// named string metric of the query being planned (for example, which source a table function
// reads). Stock trackers hold no string metrics, so the metric is recorded in the log, with the
// query's tracker when one is active. Callers import
// `org.apache.spark.sql.catalyst.QueryPlanningTrackerEdge._`.
package org.apache.spark.sql.catalyst

import org.apache.spark.internal.Logging

object QueryPlanningTrackerEdge extends Logging {
  implicit class QueryPlanningTrackerObjectEdgeOps(tracker: QueryPlanningTracker.type) {
    def recordStringMetric(name: String, value: String): Unit = {
      logInfo(s"Query planning metric $name: $value" +
        QueryPlanningTracker.get.map(t => s" (tracker ${System.identityHashCode(t)})").getOrElse(""))
    }
  }

  /**
   * `QueryPlanningTracker.recordEvent` and `incrementMetric` of the fork: an event (its parts) or
   * a metric increment of the query being planned, recorded in the log like the string metrics.
   */
  implicit class QueryPlanningTrackerEventEdgeOps(tracker: QueryPlanningTracker.type) {
    def recordEvent(event: Array[String]): Unit = {
      logInfo(s"Query planning event ${event.mkString(": ")}" +
        QueryPlanningTracker.get.map(t => s" (tracker ${System.identityHashCode(t)})").getOrElse(""))
    }

    def incrementMetric(name: String, value: Double): Unit = {
      logInfo(s"Query planning metric $name += $value" +
        QueryPlanningTracker.get.map(t => s" (tracker ${System.identityHashCode(t)})").getOrElse(""))
    }
  }

  /**
   * `QueryPlanningTracker.union` of the fork: adds the rule invocations that `other` recorded
   * (another thread's tracker) to this tracker. Stock trackers keep their phases private, so
   * only rules are merged; with `childPhaseOnly` the child's phases are not this query's phases.
   */
  implicit class QueryPlanningTrackerUnionEdgeOps(tracker: QueryPlanningTracker) {
    def union(other: QueryPlanningTracker, childPhaseOnly: Boolean): Unit = {
      other.rules.foreach { case (rule, summary) =>
        (0L until summary.numInvocations).foreach { i =>
          tracker.recordRuleInvocation(
            rule, if (i == 0) summary.totalTimeNs else 0L, i < summary.numEffectiveInvocations)
        }
      }
    }
  }
}

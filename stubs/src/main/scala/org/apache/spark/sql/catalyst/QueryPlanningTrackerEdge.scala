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
}

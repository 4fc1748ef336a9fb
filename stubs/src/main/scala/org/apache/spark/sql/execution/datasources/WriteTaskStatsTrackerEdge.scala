// Stand-in for the private Spark fork, which added newRows to WriteTaskStatsTracker: a tracker
// takes the statistics of a whole file written by the native engine as one row. Callers import
// `org.apache.spark.sql.execution.datasources.WriteTaskStatsTrackerEdge._`.
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.catalyst.InternalRow

object WriteTaskStatsTrackerEdge {
  implicit class WriteTaskStatsTrackerEdgeOps(tracker: WriteTaskStatsTracker) {

    /**
     * Takes the statistics row of a file written natively. Stock trackers count rows one by one
     * through `newRow` and read nothing from such a row.
     */
    def newRows(statsRow: InternalRow): Unit = ()
  }
}

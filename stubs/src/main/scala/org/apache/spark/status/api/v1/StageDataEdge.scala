// Stand-in for the private Spark fork's StageData.metrics and successfulMetrics: the task metrics
// of a stage summed over all its tasks, and over its successful tasks. Stock Spark 3.4 keeps only
// the stage's totals, so there are none; query profiles then build them from those totals.
// Callers import `org.apache.spark.status.api.v1.StageDataEdge._`.
package org.apache.spark.status.api.v1

object StageDataEdge {
  implicit class StageDataEdgeOps(stage: StageData) {
    def metrics: Option[TaskMetrics] = None

    def successfulMetrics: Option[TaskMetrics] = None
  }
}

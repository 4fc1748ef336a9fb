// Stand-in for the private Spark fork's member of SQLMetric `value_2`, the metric's current value
// read on the driver, which stock Spark 3.4 names `value`.
package org.apache.spark.sql.execution.metric

object SQLMetricEdge {
  implicit class SQLMetricEdgeOps(metric: SQLMetric) {
    def value_2: Long = metric.value
  }
}

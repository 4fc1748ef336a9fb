// Stand-in for the private Spark fork's SQLMetrics.createTimingMetric with three arguments, the
// third the metric's initial value (stock Spark 3.4 starts a timing metric at -1, unset). Callers
// import `org.apache.spark.sql.execution.metric.SQLMetricsEdge.{createMetric, createTimingMetric}`.
package org.apache.spark.sql.execution.metric

import org.apache.spark.SparkContext

object SQLMetricsEdge {
  def createMetric(sc: SparkContext, name: String): SQLMetric = SQLMetrics.createMetric(sc, name)

  def createTimingMetric(sc: SparkContext, name: String): SQLMetric =
    SQLMetrics.createTimingMetric(sc, name)

  /** A timing metric (in milliseconds) named `name`, starting at `initValue`. */
  def createTimingMetric(sc: SparkContext, name: String, initValue: Long): SQLMetric = {
    val acc = new SQLMetric("timing", initValue)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }
}

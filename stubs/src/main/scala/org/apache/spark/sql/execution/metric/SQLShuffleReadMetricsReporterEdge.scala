// Stand-in for the private Spark fork's SQLShuffleReadMetricsReporter.createShuffleBlockFetchMetrics
// (the metrics of fetching shuffle blocks: here stock Spark's shuffle read metrics), and for making
// a reporter on the running task's read metrics (TempShuffleReadMetrics is private[spark]).
// Callers import `org.apache.spark.sql.execution.metric.{SQLShuffleReadMetricsReporterEdge =>
// SQLShuffleReadMetricsReporter}`.
package org.apache.spark.sql.execution.metric

import org.apache.spark.{SparkContext, TaskContext}

object SQLShuffleReadMetricsReporterEdge {

  def createShuffleBlockFetchMetrics(sc: SparkContext): Map[String, SQLMetric] =
    SQLShuffleReadMetricsReporter.createShuffleReadMetrics(sc)

  /** A reporter into `metrics` and the shuffle read metrics of the task of `context`. */
  def forTask(context: TaskContext, metrics: Map[String, SQLMetric])
      : SQLShuffleReadMetricsReporter =
    new SQLShuffleReadMetricsReporter(
      context.taskMetrics().createTempShuffleReadMetrics(), metrics)
}

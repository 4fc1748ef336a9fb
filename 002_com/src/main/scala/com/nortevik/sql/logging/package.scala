package com.nortevik.sql

import com.nortevik.sql.serialization.marshalling.SQLMetric
import org.apache.spark.sql.execution.SparkPlan

/**
 * As an AnyVal implicit class, wrapping a SparkPlan normally allocates nothing, and each method
 * only delegates to QueryProfile.
 */
package object logging {

  /**
   * Useful QueryProfile extension methods on [[SparkPlan]]s.
   */
  implicit class SparkPlanWithProfiling(val plan: SparkPlan) extends AnyVal {

    /**
     * Returns the metric with the given name in this plan, if any.
     */
    def metricByName(name: String): Option[SQLMetric] = QueryProfile.getMetricByName(plan, name)

    /**
     * Returns all the metrics in this [[SparkPlan]] as a map from metric name to [[SQLMetric]].
     */
    def metricsMap: Map[String, SQLMetric] = QueryProfile.getMetrics(plan)
  }
}

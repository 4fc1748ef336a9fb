/*
 * Holds a push time window with one metric row per table, and merges two states into one that
 * spans both windows and every table from either side.
 */
package com.nortevik.sql.transaction.tahoe

// Stores the state for the metrics to be pushed.
case class PushMetricsState(
    start: Long = Long.MaxValue,
    end: Long = Long.MinValue,
    metrics: Map[MACTableKey, MACMetricRow] = Map.empty) {
  /**
   * Counts tables, not individual metric values, so two tables give 2.
   */
  val numMetrics: Long = metrics.size

  // Aggregates two PushMetricsState
  def aggregate(other: PushMetricsState): PushMetricsState = {
    // The default start of Long.MaxValue and end of Long.MinValue let an empty state leave the
    // other window unchanged under min and max.
    val aggregatedStart = Math.min(this.start, other.start)
    val aggregatedEnd = Math.max(this.end, other.end)
    val allTables = this.metrics.keySet ++ other.metrics.keySet
    val aggregatedMetrics = allTables.map { table =>
      // A table found in both states gets one new row built from both rows.
      val row = new MACMetricRow
      for (v1 <- this.metrics.get(table)) {
        row.addMetricRow(v1)
      }
      for (v2 <- other.metrics.get(table)) {
        row.addMetricRow(v2)
      }
      (table -> row)
    }.toMap
    PushMetricsState(aggregatedStart, aggregatedEnd, aggregatedMetrics)
  }
}

// Stand-in for the private Spark fork's public MapOutputStatistics (private[spark] in stock Spark),
// which shuffle exchanges outside Spark name when they give their map output statistics. Callers
// import `org.apache.spark.MapOutputStatisticsEdge.MapOutputStatistics`.
package org.apache.spark

object MapOutputStatisticsEdge {
  type MapOutputStatistics = org.apache.spark.MapOutputStatistics
}

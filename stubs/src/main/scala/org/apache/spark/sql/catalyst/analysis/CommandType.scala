// Stand-in for the private Spark fork's CommandType: the kinds of command that the analysis
// context can be told it analyses (AnalysisContextEdge.AnalysisContextObjectEdgeOps). Stock Spark
// 3.4 has no such type.
package org.apache.spark.sql.catalyst.analysis

object CommandType extends Enumeration {
  /** REFRESH MATERIALIZED VIEW. */
  val REFRESH_MV = Value
}

// Stand-in for the private Spark fork, which made AnalysisException's message-only constructor
// public: stock Spark 3.4 keeps it protected[sql]. Callers outside Spark's packages build the
// exception with `AnalysisExceptionEdge(message)`.
package org.apache.spark.sql

object AnalysisExceptionEdge {
  def apply(message: String): AnalysisException = new AnalysisException(message)
}

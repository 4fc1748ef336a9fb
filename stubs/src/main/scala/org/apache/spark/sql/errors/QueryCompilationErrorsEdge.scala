// Stand-in for the private Spark fork, which opened QueryCompilationErrors to the runtime. Stock
// Spark 3.4 keeps it private[sql]; callers import
// `org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}`.
package org.apache.spark.sql.errors

object QueryCompilationErrorsEdge {
  def cannotPassTypedColumnInUntypedSelectError(typedCol: String): Throwable =
    QueryCompilationErrors.cannotPassTypedColumnInUntypedSelectError(typedCol)
}

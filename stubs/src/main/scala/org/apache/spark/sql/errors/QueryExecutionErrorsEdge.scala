// Stand-in for the private Spark fork, which opened QueryExecutionErrors to the runtime and added
// the error of a UDF that failed in its sandbox. Stock Spark 3.4 keeps the object private[sql];
// callers import `org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}`.
package org.apache.spark.sql.errors

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.trees.SQLQueryContext

object QueryExecutionErrorsEdge {
  /** The UDF's code failed in its sandbox with `message`; the trace is the UDF code's own. */
  def failedExecuteUserDefinedFunctionSafeSpark(
      udf: String,
      message: String,
      stackTrace: Seq[String],
      context: SQLQueryContext): Throwable = {
    val where = Option(context).map(c => "\n" + c.summary).getOrElse("")
    new SparkException(
      s"Failed to execute user defined function $udf: $message" +
        stackTrace.map("\n  " + _).mkString + where)
  }

  /** A plan cost compared with a cost of another kind. */
  def cannotCompareCostWithTargetCostError(cost: String): Throwable =
    QueryExecutionErrors.cannotCompareCostWithTargetCostError(cost)
}

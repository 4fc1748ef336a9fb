// Stand-in for the private Spark fork, which made PythonEvalType public. Stock Spark 3.4 keeps it
// private[spark]: this public forwarder holds the members that callers outside Spark's packages
// use, imported as `import org.apache.spark.api.python.{PythonEvalTypeEdge => PythonEvalType}`.
package org.apache.spark.api.python

object PythonEvalTypeEdge {
  val SQL_BATCHED_UDF: Int = PythonEvalType.SQL_BATCHED_UDF
  val SQL_SCALAR_PANDAS_UDF: Int = PythonEvalType.SQL_SCALAR_PANDAS_UDF
  val SQL_SCALAR_PANDAS_ITER_UDF: Int = PythonEvalType.SQL_SCALAR_PANDAS_ITER_UDF

  def toString(pythonEvalType: Int): String = PythonEvalType.toString(pythonEvalType)
}

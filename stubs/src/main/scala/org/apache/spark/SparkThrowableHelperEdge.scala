// Stand-in for the private Spark fork, which made SparkThrowableHelper public. Stock Spark 3.4
// keeps it private[spark]: this public forwarder holds the member that callers outside Spark's
// packages use, imported as
// `import org.apache.spark.{SparkThrowableHelperEdge => SparkThrowableHelper}`.
package org.apache.spark

object SparkThrowableHelperEdge {
  def getMessage(errorClass: String, messageParameters: Map[String, String]): String =
    SparkThrowableHelper.getMessage(errorClass, messageParameters)
}

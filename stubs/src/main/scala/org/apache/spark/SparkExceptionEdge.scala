// Stand-in for the private Spark fork, which made these exceptions with error classes public.
// Stock Spark 3.4 keeps them private[spark]; the aliases let callers outside Spark's packages
// throw and catch them, as `import org.apache.spark.SparkExceptionEdge.SparkRuntimeException`.
package org.apache.spark

object SparkExceptionEdge {
  type SparkIllegalArgumentException = org.apache.spark.SparkIllegalArgumentException
  type SparkUnsupportedOperationException = org.apache.spark.SparkUnsupportedOperationException
  type SparkRuntimeException = org.apache.spark.SparkRuntimeException
  type SparkSecurityException = org.apache.spark.SparkSecurityException
}

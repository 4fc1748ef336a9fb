// Stands in for SparkHadoopUtil, which stock Spark 3.4 keeps private[spark]: a public forwarder
// holding the members that callers outside Spark's packages use, imported as
// `import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}`.
package org.apache.spark.deploy

import org.apache.hadoop.conf.Configuration

object SparkHadoopUtilEdge {
  /** The SparkHadoopUtil of this JVM. */
  def get: SparkHadoopUtilEdge = new SparkHadoopUtilEdge(SparkHadoopUtil.get)
}

class SparkHadoopUtilEdge private (util: SparkHadoopUtil) {
  /** The Hadoop configuration built from the Spark configuration of this JVM. */
  def conf: Configuration = util.conf
}

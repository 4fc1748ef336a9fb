// Stands in for SparkHadoopUtil, which stock Spark 3.4 keeps private[spark]: a public forwarder
// holding the members that callers outside Spark's packages use, imported as
// `import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}`.
package org.apache.spark.deploy

import com.nortevik.sql.acl.fs.CredentialScopeFileSystem
import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf

object SparkHadoopUtilEdge {
  /** The SparkHadoopUtil of this JVM. */
  def get: SparkHadoopUtilEdge = new SparkHadoopUtilEdge(SparkHadoopUtil.get)

  /**
   * The fork's member: with the catalog's credential scope on, a scheme's `fs.<scheme>.impl` names
   * the credential scope file system. This drops that mapping from `hadoopConf`, so a file system
   * built from it is the scheme's own implementation.
   */
  def undoUnityCredentialsScopeConfigurations(
      hadoopConf: Configuration,
      scheme: Option[String]): Unit = {
    scheme.foreach { s =>
      val key = s"fs.$s.impl"
      if (Option(hadoopConf.getClass(key, null)).exists(
          classOf[CredentialScopeFileSystem].isAssignableFrom)) {
        hadoopConf.unset(key)
      }
    }
  }

  /**
   * The fork's member: copies the credential passthrough settings (`spark.databricks.passthrough.*`)
   * of `sparkConf` into `hadoopConf`, so the file system built from it reads them; with
   * `overwrite` off, keys already set there are kept.
   */
  def setPassthroughConf(
      sparkConf: SparkConf,
      hadoopConf: Configuration,
      overwrite: Boolean): Unit = {
    sparkConf.getAllWithPrefix("spark.databricks.passthrough.").foreach { case (k, v) =>
      val key = s"spark.databricks.passthrough.$k"
      if (overwrite || hadoopConf.get(key) == null) {
        hadoopConf.set(key, v)
      }
    }
  }
}

class SparkHadoopUtilEdge private (util: SparkHadoopUtil) {
  /** The Hadoop configuration built from the Spark configuration of this JVM. */
  def conf: Configuration = util.conf
}

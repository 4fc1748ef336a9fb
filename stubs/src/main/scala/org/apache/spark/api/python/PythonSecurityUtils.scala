// Stands in for PythonSecurityUtils of the private Spark fork: the file-system check that paths
// named by a remote client must pass before the server reads them.
package org.apache.spark.api.python

import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf

import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ONLY_ALLOW_TRUSTED_FILESYSTEMS

object PythonSecurityUtils {
  /**
   * With only trusted file systems allowed, no file system is known to be trusted here, so every
   * path is refused; otherwise any path passes.
   */
  def checkPathStringFileSystemSafety(
      conf: SparkConf, hadoopConf: Configuration, path: String): Unit = {
    if (conf.getBoolean(ONLY_ALLOW_TRUSTED_FILESYSTEMS.key, false)) {
      throw new SecurityException(
        s"Path $path is refused: only trusted file systems may be used")
    }
  }
}

package org.apache.spark.api.python

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ONLY_ALLOW_TRUSTED_FILESYSTEMS
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.SparkConf

/**
 * Settings of the isolation of user code: the low-privilege OS user that runs a session's Python
 * processes, and credential passthrough.
 */
object PythonSecurityUtils {

  /** The local properties naming the OS user (name and uid) of the session's Python processes. */
  val PYTHON_USERNAME_PROPERTY = "spark.databricks.python.username"
  val PYTHON_UID_PROPERTY = "spark.databricks.python.uid"

  /** Whether requests carry the user's own credentials to the storage they read. */
  def isPassthroughNeeded(conf: SparkConf): Boolean = {
    conf.get(DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH)
  }

  /** The canonical class names of the file systems that paths may be served by. */
  def getTrustedFileSystems(conf: SparkConf): Seq[String] = {
    conf.get(DatabricksSparkConf.PythonSecurity.TRUSTED_FILESYSTEMS)
  }

  /** The error for a path served by a file system that is not trusted. */
  def fileSystemSafetyException(
      path: String, fsClass: String, trustedFileSystems: Seq[String]): SecurityException = {
    new SecurityException(s"Path $path uses file system $fsClass, which is not trusted; " +
      s"trusted file systems are: ${trustedFileSystems.mkString(", ")}")
  }

  /**
   * The check that paths named by a remote client pass before the server reads them: with only
   * trusted file systems allowed, the file system that serves the path (the default one for an
   * empty path) must be a trusted one.
   */
  def checkPathStringFileSystemSafety(
      conf: SparkConf, hadoopConf: Configuration, path: String): Unit = {
    if (conf.get(ONLY_ALLOW_TRUSTED_FILESYSTEMS)) {
      val fs =
        if (path.isEmpty) FileSystem.get(hadoopConf) else new Path(path).getFileSystem(hadoopConf)
      val fsClass = fs.getClass.getCanonicalName
      val trusted = getTrustedFileSystems(conf)
      if (!trusted.contains(fsClass)) {
        throw fileSystemSafetyException(path, fsClass, trusted)
      }
    }
  }
}

package org.apache.spark.api.python

import com.nortevik.spark.DatabricksSparkConf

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
}

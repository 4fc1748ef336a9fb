// Stand-in for the private Spark fork's DatabricksUtils: the task-local properties that name a
// notebook's Python environment (the interpreter of its pip-installed environment, its REPL's
// temporary directory and the cluster-wide environment).
package org.apache.spark.util

object DatabricksUtils {
  val PIP_MAGIC_PYTHON_EXEC_PROPERTY: String = "spark.databricks.python.pipMagicPythonExec"
  val NFS_REPL_TEMP_DIR: String = "spark.databricks.python.replTempDir"
  val NFS_CLUSTER_WIDE_VIRTUAL_ENV: String = "spark.databricks.python.clusterWideVirtualEnv"
}

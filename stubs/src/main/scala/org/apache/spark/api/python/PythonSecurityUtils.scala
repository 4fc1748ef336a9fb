// Stand-in for the private Spark fork's PythonSecurityUtils: the task-local properties that name
// the low-privilege user whom Python code of a session runs as.
package org.apache.spark.api.python

object PythonSecurityUtils {
  val PYTHON_USERNAME_PROPERTY: String = "spark.databricks.python.username"
  val PYTHON_UID_PROPERTY: String = "spark.databricks.python.uid"
}

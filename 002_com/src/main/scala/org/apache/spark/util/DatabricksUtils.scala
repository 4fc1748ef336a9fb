package org.apache.spark.util

import scala.sys.process._

/**
 * Runtime helpers for isolating the sessions of a shared driver.
 */
object DatabricksUtils {

  /** The local property naming the isolation unit (a client session) that runs a job. */
  val ISOLATION_ID_PROPERTY = "spark.databricks.isolationID"

  /**
   * The local properties naming a notebook's Python environment: the interpreter of its
   * pip-installed environment, its REPL's temporary directory and the cluster-wide environment.
   */
  val PIP_MAGIC_PYTHON_EXEC_PROPERTY = "spark.databricks.python.pipMagicPythonExec"
  val NFS_REPL_TEMP_DIR = "spark.databricks.python.replTempDir"
  val NFS_CLUSTER_WIDE_VIRTUAL_ENV = "spark.databricks.python.clusterWideVirtualEnv"

  /**
   * The name under which a library of session `isolationId` is stored, so that libraries of the
   * same name from different sessions do not collide: `lib.jar` becomes `<id>-lib.jar`, in the
   * same directory.
   */
  def encodeIsolatedLibraryName(relativePath: String, isolationId: String): String = {
    val slash = relativePath.lastIndexOf('/')
    relativePath.substring(0, slash + 1) + isolationId + "-" + relativePath.substring(slash + 1)
  }

  /** Management of the OS users that run user code; each call returns the command's exit code. */
  object userUtils {
    def addUser(username: String, uid: Option[String]): Int = {
      (Seq("useradd", "--no-create-home") ++ uid.toSeq.flatMap(u => Seq("--uid", u)) :+ username).!
    }

    def deleteUser(username: String): Int = Seq("userdel", username).!

    def getUidByUsername(username: String): String = Seq("id", "-u", username).!!.trim
  }

  /** Whether the users' own cloud credentials are passed through to storage on this cluster. */
  def isCredentialPassThroughEnabled(): Boolean = Option(org.apache.spark.SparkEnv.get).exists(
    _.conf.get(com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH))
}

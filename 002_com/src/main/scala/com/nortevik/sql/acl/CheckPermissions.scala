package com.nortevik.sql.acl

import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps

import com.nortevik.sql.DatabricksStaticSQLConf

object CheckPermissions {
  private val trustedContext = new ThreadLocal[Boolean] {
    override def initialValue: Boolean = false
  }

  /** True inside a [[trusted]] block on this thread: the runtime's own queries are not checked. */
  def isTrusted: Boolean = trustedContext.get()

  /**
   * Runs the block as trusted on this thread. The prior value is restored afterwards, so a nested
   * block leaves the outer one still trusted.
   */
  def trusted[T](block: => T): T = {
    val prev = trustedContext.get()
    trustedContext.set(true)
    try {
      block
    } finally {
      trustedContext.set(prev)
    }
  }

  /** Runs the runtime's own work on a table (its log, checkpoints and samples) as trusted. */
  def trusted_2[T](block: => T): T = trusted(block)

  /**
   * Checks that the current user holds every action on any file, which table access control
   * grants file access by; the paths name the files in the error. Nothing is checked when table
   * access control is off. Throws a SecurityException naming the missing actions.
   */
  def checkFilePermissions(
      aclClient: () => AclClient,
      conf: SparkConf,
      paths: Seq[String],
      actions: Set[Action]): Unit = {
    if (!conf.get(DatabricksStaticSQLConf.ACL_ENABLED) &&
        !conf.get(DatabricksStaticSQLConf.SQL_ONLY_ACL_ENABLED)) {
      return
    }
    val checker = aclClient().getPermissionChecker(Set(AnyFile))
    val missing = actions.filterNot(checker.hasAction(AnyFile, _))
    if (missing.nonEmpty) {
      throw new SecurityException(
        s"User does not have permission ${missing.map(_.name).mkString(", ")} on " +
          s"${AnyFile.v2SecurableName} to access ${paths.mkString(", ")}.")
    }
  }
}

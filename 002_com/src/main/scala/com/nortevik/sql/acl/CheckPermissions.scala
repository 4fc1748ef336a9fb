package com.nortevik.sql.acl

import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, HiveTableRelation, SessionCatalog}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, View}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.internal.SQLConf

import com.nortevik.sql.DatabricksStaticSQLConf

/**
 * Check rule of table access control: every table or view the plan reads needs SELECT, and a file
 * read by path needs SELECT on any file. Nothing is checked inside a [[trusted]] block, nor under
 * an [[ExplainNode]] (only explained) or a [[TrustedPlan]] (built by the runtime); a view is
 * checked by itself, not by what it reads. Throws a SecurityException naming what is missing.
 */
class CheckPermissions(
    catalog: SessionCatalog,
    aclClient: AclClient,
    conf: SQLConf,
    scimClient: ScimClient) extends (LogicalPlan => Unit) {

  override def apply(plan: LogicalPlan): Unit = {
    if (CheckPermissions.isTrusted) {
      return
    }
    val securables = collectReads(plan).distinct
    if (securables.nonEmpty) {
      val checker = aclClient.getPermissionChecker(securables.toSet)
      val missing = securables.filterNot(checker.hasAction(_, Action.Select))
      if (missing.nonEmpty) {
        throw new SecurityException(
          s"User does not have permission ${Action.Select.name} on " +
            s"${missing.map(_.v2SecurableName).mkString(", ")}.")
      }
    }
  }

  private def collectReads(plan: LogicalPlan): Seq[Securable] = plan match {
    case _: ExplainNode | _: TrustedPlan => Nil
    case v: View if !v.isTempView => Seq(toTable(v.desc))
    case r: LogicalRelation => Seq(r.catalogTable.map(toTable).getOrElse(AnyFile))
    case r: HiveTableRelation => Seq(toTable(r.tableMeta))
    case _ =>
      (plan.children ++ plan.subqueries).flatMap(collectReads)
  }

  private def toTable(table: CatalogTable): Table = Table(
    table.identifier.database.getOrElse(catalog.getCurrentDatabase), table.identifier.table)
}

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

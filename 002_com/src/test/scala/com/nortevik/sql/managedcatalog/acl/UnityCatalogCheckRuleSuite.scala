/*
 * Applies UnityCatalogCheckRule to analyzed plans or hand-built commands, with permission
 * enforcement chosen in each call. One session over the in-memory managed catalog is shared by the
 * tests. Both rule and analyzed make that session active before they work, so its session state is
 * the one used.
 */
package com.nortevik.sql.managedcatalog.acl

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.deltasharing.{CommentOnShareCommand, ShowSharesCommand}
import com.nortevik.sql.managedcatalog.{CatalogServiceManagedCatalog, InMemoryManagedCatalogClient}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{ManagedCatalogTestSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The check of Unity Catalog (E03) on analyzed plans: it rejects the operations Unity Catalog does
 * not support when permissions are enforced, and writes while the session is read-only.
 */
class UnityCatalogCheckRuleSuite {

  private val catalog = new CatalogServiceManagedCatalog(new InMemoryManagedCatalogClient)

  private val spark = new ManagedCatalogTestSession(catalog)

  /**
   * Each call builds a new rule over the session's session catalog and the shared managed catalog.
   */
  private def rule(enforcePermissions: Boolean): UnityCatalogCheckRule = {
    SparkSession.setActiveSession(spark)
    new UnityCatalogCheckRule(
      spark.sessionState.managedCatalogSessionCatalog, catalog, enforcePermissions)
  }

  private def analyzed(sql: String): LogicalPlan = {
    SparkSession.setActiveSession(spark)
    // Returns the analyzed plan without executing the query.
    spark.sql(sql).queryExecution.analyzed
  }

  @Test
  def reflectionIsRejectedOnlyWhenPermissionsAreEnforced(): Unit = {
    val plan = analyzed("SELECT reflect('java.lang.Math', 'abs', -1)")
    // The rule throws when applied, and the message names the function. With enforcement off, the
    // same plan passes without error.
    val e = assertThrows(classOf[Exception], () => rule(enforcePermissions = true)(plan))
    assertTrue(e.getMessage.contains("reflect"), e.getMessage)
    rule(enforcePermissions = false)(plan)
  }

  @Test
  def queriesOfLiteralRowsPass(): Unit = {
    // A query over range with no tables passes even with enforcement on.
    rule(enforcePermissions = true)(analyzed("SELECT id * 2 FROM range(3) WHERE id > 0"))
  }

  @Test
  def readOnlySessionsRefuseSharingChangesButNotListings(): Unit = {
    // Read-only mode is unset in finally so other tests see a normal session.
    spark.conf.set(DatabricksSQLConf.SQL_MODE_READ_ONLY.key, "true")
    try {
      // The commands are built directly, without SQL. With enforcement on, the comment is refused
      // with a SecurityException while the listing passes. With enforcement off, the comment
      // passes even in read-only mode.
      assertThrows(classOf[SecurityException],
        () => rule(enforcePermissions = true)(CommentOnShareCommand("share", "c")))
      rule(enforcePermissions = true)(ShowSharesCommand())
      rule(enforcePermissions = false)(CommentOnShareCommand("share", "c"))
    } finally {
      spark.conf.unset(DatabricksSQLConf.SQL_MODE_READ_ONLY.key)
    }
  }
}

/*
 * Applies ResolveDropCommand to parsed DROP statements whose children are swapped by hand for
 * resolved nodes. proxy wraps the runtime's v2 session catalog under any name. Under
 * hive_metastore, drops of one-level db.t names become v1 commands and keep IF EXISTS, PURGE and
 * CASCADE. Other catalog names and multi-level namespaces leave the plan unchanged.
 */
package com.nortevik.sql.acl

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.{DatabricksCatalogManager, DatabricksTestSession}
import com.nortevik.sql.managedcatalog.UnityCatalogV2Proxy

import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.{ResolvedIdentifier, ResolvedNamespace,
  ResolvedPersistentFunc}
import org.apache.spark.sql.catalyst.plans.logical.{DropFunction, DropNamespace, DropTable,
  DropView}
import org.apache.spark.sql.connector.catalog.{FunctionCatalog, Identifier}
import org.apache.spark.sql.execution.command.{DropDatabaseCommand, DropFunctionCommand,
  DropTableCommand}

/**
 * DROP statements of the built-in catalog under its `hive_metastore` name, as the runtime's
 * catalog manager resolves that name (to a proxy of the session catalog), become the session
 * catalog's commands.
 */
class ResolveDropCommandSuite {

  private val spark = DatabricksTestSession.getOrCreate()
  private val rule = new ResolveDropCommand(spark)
  private def parse(sql: String) = spark.sessionState.sqlParser.parsePlan(sql)
  private def sessionCatalog =
    // The cast needs the shared session's catalog manager to be the runtime's own class.
    spark.sessionState.catalogManager.asInstanceOf[DatabricksCatalogManager].v2SessionCatalog
  private def proxy(name: String) = new UnityCatalogV2Proxy(name, sessionCatalog, null)
  /**
   * This is a one-level namespace, the only shape converted.
   * viewsOfOtherCatalogsAndNestedNamesStayV2Statements shows that a two-level namespace is kept as
   * is.
   */
  private val ident = Identifier.of(Array("db"), "t")

  @Test
  def droppedTablesAndViewsNameTheirDatabaseAndCatalog(): Unit = {
    val table = parse("DROP TABLE IF EXISTS hive_metastore.db.t PURGE").asInstanceOf[DropTable]
    // The identifier takes its catalog from the proxy's name. isView tells DROP TABLE from DROP
    // VIEW within the one command type.
    assertEquals(
      DropTableCommand(TableIdentifier("t", Some("db"), Some("hive_metastore")),
        ifExists = true, isView = false, purge = true),
      rule(table.copy(child = ResolvedIdentifier(proxy("hive_metastore"), ident))))
    val view = parse("DROP VIEW hive_metastore.db.t").asInstanceOf[DropView]
    assertEquals(
      DropTableCommand(TableIdentifier("t", Some("db"), Some("hive_metastore")),
        ifExists = false, isView = true, purge = false),
      rule(view.copy(child = ResolvedIdentifier(proxy("hive_metastore"), ident))))
  }

  @Test
  def droppedDatabasesAndFunctionsBecomeSessionCatalogCommands(): Unit = {
    val db = parse("DROP DATABASE hive_metastore.db CASCADE").asInstanceOf[DropNamespace]
    // Only the name db and the cascade flag carry over, since DropDatabaseCommand has no catalog
    // field.
    assertEquals(DropDatabaseCommand("db", ifExists = false, cascade = true),
      rule(db.copy(namespace = ResolvedNamespace(proxy("hive_metastore"), Seq("db")))))
    val function = parse("DROP FUNCTION IF EXISTS db.f").asInstanceOf[DropFunction]
    val catalog = sessionCatalog.asInstanceOf[FunctionCatalog]
    // The function resolves against the session catalog itself, not a proxy, and the command names
    // spark_catalog.
    assertEquals(
      DropFunctionCommand(FunctionIdentifier("f", Some("db"), Some("spark_catalog")),
        ifExists = true, isTemp = false),
      rule(function.copy(child =
        ResolvedPersistentFunc(catalog, Identifier.of(Array("db"), "f"), null))))
  }

  @Test
  def viewsOfOtherCatalogsAndNestedNamesStayV2Statements(): Unit = {
    val view = parse("DROP VIEW main.db.t").asInstanceOf[DropView]
      .copy(child = ResolvedIdentifier(proxy("main"), ident))
    // An unchanged plan means the rule left the statement to v2 handling.
    assertEquals(view, rule(view))
    val nested = parse("DROP TABLE hive_metastore.a.b.t").asInstanceOf[DropTable]
      .copy(child =
        ResolvedIdentifier(proxy("hive_metastore"), Identifier.of(Array("a", "b"), "t")))
    assertEquals(nested, rule(nested))
  }
}

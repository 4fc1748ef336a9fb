/*
 * Applies the ResolveCreateTableLike rule by hand to parsed, unanalyzed plans and checks which
 * command it returns. base is the cluster's session and catalogs are created through it. spark
 * wraps base and is made the active session, and both mcsc and the rule read its session state.
 * newCatalogWithSource leaves its new catalog as the current one, so two-part names in the SQL
 * resolve into it.
 */
package com.nortevik.sql.managedcatalog

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand

import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{SaveMode, SparkSession, UnityCatalogTestSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.execution.command.CreateTableLikeCommand
import org.apache.spark.sql.types.{IntegerType, StructType}

/**
 * CREATE TABLE ... LIKE on a cluster of its own that runs Unity Catalog over the in-memory catalog
 * service. The cluster is stopped at the end; the other suites start theirs again.
 */
@TestInstance(Lifecycle.PER_CLASS)
class ResolveCreateTableLikeSuite {

  private var base: SparkSession = _
  /**
   * A UnityCatalogTestSession over base, made active in startCluster.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startCluster(): Unit = {
    base = UnityCatalogTestSession.startCluster("ResolveCreateTableLikeSuite")
    spark = new UnityCatalogTestSession(base)
    SparkSession.setActiveSession(spark)
  }

  @AfterAll
  def stopCluster(): Unit = UnityCatalogTestSession.stopCluster()

  /**
   * A def, so it reads the session catalog from spark on every call rather than caching it.
   */
  private def mcsc: ManagedCatalogSessionCatalog = spark.sessionState.managedCatalogSessionCatalog

  /** A current catalog with schema `s` that holds the partitioned Delta table `src`. */
  private def newCatalogWithSource(): String = {
    val name = UnityCatalogTestSession.createCatalog(base)
    // Created directly through the session catalog as an external Delta table at a fresh temporary
    // directory, with two int columns and partitioned by p.
    mcsc.createTable(CatalogTable(
      identifier = TableIdentifier("src", Some("s"), Some(name)),
      tableType = CatalogTableType.EXTERNAL,
      storage = CatalogStorageFormat.empty.copy(
        locationUri = Some(Files.createTempDirectory("ctl-src").toUri)),
      schema = new StructType().add("a", IntegerType).add("p", IntegerType),
      provider = Some("delta"),
      partitionColumnNames = Seq("p")), ignoreIfExists = false)
    mcsc.setCurrentCatalog(name)
    name
  }

  private def resolve(sql: String) =
    // Applies the rule once to the parser's output, with no analysis, and returns whatever plan
    // the rule produces.
    new ResolveCreateTableLike(spark)(spark.sessionState.sqlParser.parsePlan(sql))

  @Test
  def aDeltaTableLikeAUnityCatalogTableIsCreatedWithItsDeltaLog(): Unit = {
    val catalog = newCatalogWithSource()
    val location = Files.createTempDirectory("ctl-target").resolve("t").toUri
    // With the catalog set as current, s.t and s.src both resolve into it, and the rule returns
    // the format's create command.
    val create = resolve(s"CREATE TABLE s.t LIKE s.src LOCATION '$location'")
      .asInstanceOf[CreateDeltaTableCommand]
    val target = TableIdentifier("t", Some("s"), Some(catalog))
    assertEquals(target, create.table.identifier)
    assertEquals(CatalogTableType.EXTERNAL, create.table.tableType)
    // The schema and partitioning are copied from the source: columns a and p, partitioned by p.
    assertEquals(Seq("a", "p"), create.table.schema.fieldNames.toSeq)
    assertEquals(Seq("p"), create.table.partitionColumnNames)
    // A plain CREATE maps to ErrorIfExists with no existing table attached.
    assertEquals(SaveMode.ErrorIfExists, create.mode)
    assertEquals(None, create.existingTableOpt)

    // Running the command registers the table with the session catalog and writes the _delta_log
    // directory under the given location.
    create.run(spark)
    assertTrue(mcsc.tableExists(target))
    assertTrue(new java.io.File(new java.io.File(location), "_delta_log").isDirectory)

    // IF NOT EXISTS on the table now there is ignored.
    val again = resolve(s"CREATE TABLE IF NOT EXISTS s.t LIKE s.src LOCATION '$location'")
      .asInstanceOf[CreateDeltaTableCommand]
    // Because the target now exists, the rule attaches it and uses Ignore mode, so running the
    // command returns no rows.
    assertEquals(SaveMode.Ignore, again.mode)
    assertTrue(again.existingTableOpt.isDefined)
    assertEquals(Nil, again.run(spark))
  }

  @Test
  def otherFormatsAndBuiltInTargetsKeepTheStockCommand(): Unit = {
    newCatalogWithSource()
    // USING parquet keeps the stock command even though the target is in a Unity Catalog catalog.
    assertTrue(resolve("CREATE TABLE s.t2 LIKE s.src USING parquet")
      .isInstanceOf[CreateTableLikeCommand])
    // Switching back to the legacy catalog makes default.t3 a target in the built-in catalog.
    mcsc.setCurrentCatalog(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME)
    // The source is not even looked up for a table of the built-in catalog.
    assertTrue(resolve("CREATE TABLE default.t3 LIKE default.missing")
      .isInstanceOf[CreateTableLikeCommand])
  }
}

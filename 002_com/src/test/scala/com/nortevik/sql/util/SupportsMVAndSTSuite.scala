/*
 * Tests the SupportsMVAndST mix-in through a local object that exposes its helpers. It covers
 * hiding runtime properties of materialized views and streaming tables, and refusing materialized
 * views on a classic tier. It also covers which streaming tables SQL maintains, refreshing a
 * materialized view into its storage, and matching views that wrap a streaming table's relation.
 * SQL settings are unset in finally blocks, and Spark-level settings go through withSparkConf, so
 * no test leaks them to the next.
 */
package com.nortevik.sql.util

import java.net.URI
import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableEdge, CatalogTableType}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Union, View}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.types.{IntegerType, StructType}

import com.nortevik.sql.{DatabricksSQLConf, ResolvedStreamingTable}

/**
 * The maintenance of materialized views and streaming tables: which properties are shown, who
 * maintains a streaming table, the refresh of a materialized view, and the views that wrap a
 * streaming table.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SupportsMVAndSTSuite {

  private var spark: SparkSession = _

  /** The maintenance that the streaming table and the commands mix in. */
  private object Maintenance extends SupportsMVAndST {
    def prune(table: CatalogTable): Map[String, String] = pruneMVAndSTProperties(table)
    def isDBSQL(table: CatalogTable): Boolean = isDBSQLStreamingTable(spark, table, "REFRESH")
    def refresh(table: CatalogTable): Unit =
      createOrRefreshMaterializedView(spark, table.identifier, table, refresh = true)
  }

  @BeforeAll
  def startSession(): Unit = {
    // Any context left active elsewhere is stopped first, so getOrCreate builds a session with
    // this configuration.
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.driver.bindAddress", "127.0.0.1")
      .set("spark.driver.host", "127.0.0.1"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Sets the key on the running SparkEnv's configuration, not the SQL conf, and removes it after
   * the body even if the body throws.
   */
  private def withSparkConf[T](key: String, value: String)(body: => T): T = {
    SparkEnv.get.conf.set(key, value)
    try body finally SparkEnv.get.conf.remove(key)
  }

  /**
   * Builds a catalog entry default.t with one int column and a Parquet provider; callers choose
   * the type and may add properties, a location or view text.
   */
  private def table(
      tableType: CatalogTableType,
      properties: Map[String, String] = Map.empty,
      location: Option[URI] = None,
      viewText: Option[String] = None): CatalogTable =
    CatalogTable(
      identifier = TableIdentifier("t", Some("default")),
      tableType = tableType,
      storage = CatalogStorageFormat.empty.copy(locationUri = location),
      schema = new StructType().add("a", IntegerType),
      provider = Some("parquet"),
      properties = properties,
      viewText = viewText)

  @Test
  def runtimePropertiesAreHiddenUnlessTheyMayBeAltered(): Unit = {
    val properties = Map("materializedView.query" -> "q", "streamingTable.features" -> "[]",
      "comment" -> "c")
    // A materialized view hides its materializedView keys and a streaming table its streamingTable
    // keys; other keys, and other table types, keep everything.
    assertEquals(Map("streamingTable.features" -> "[]", "comment" -> "c"),
      Maintenance.prune(table(CatalogTableEdge.MATERIALIZED_VIEW, properties)))
    assertEquals(Map("materializedView.query" -> "q", "comment" -> "c"),
      Maintenance.prune(table(CatalogTableEdge.STREAMING_TABLE, properties)))
    assertEquals(properties, Maintenance.prune(table(CatalogTableType.MANAGED, properties)))

    // Once altering materialized view properties is allowed, nothing is hidden.
    spark.conf.set(DatabricksSQLConf.MaterializedViews.ALTER_MATERIALIZED_VIEW_PROPERTIES.key, true)
    try {
      assertEquals(properties,
        Maintenance.prune(table(CatalogTableEdge.MATERIALIZED_VIEW, properties)))
    } finally {
      spark.conf.unset(DatabricksSQLConf.MaterializedViews.ALTER_MATERIALIZED_VIEW_PROPERTIES.key)
    }
  }

  @Test
  def aClassicWarehouseShowsNoPropertiesOfDisabledMaterializedViews(): Unit =
    withSparkConf("spark.databricks.dbsql.tier", "CLASSIC") {
      // On the classic tier even pruning a materialized view's properties is refused.
      assertThrows(classOf[AnalysisException],
        () => Maintenance.prune(table(CatalogTableEdge.MATERIALIZED_VIEW)))
      // Streaming tables are not concerned.
      assertEquals(Map.empty[String, String],
        Maintenance.prune(table(CatalogTableEdge.STREAMING_TABLE)))
    }

  @Test
  def onlyStreamingTablesWithoutUserPipelinesAreMaintainedBySql(): Unit = {
    assertFalse(Maintenance.isDBSQL(table(CatalogTableType.MANAGED)))
    // A streaming table with no extra properties counts as SQL-maintained; a managed table does
    // not.
    assertTrue(Maintenance.isDBSQL(table(CatalogTableEdge.STREAMING_TABLE)))
  }

  @Test
  def refreshWritesTheQueryResultOverTheViewStorage(): Unit = {
    val dir = Files.createTempDirectory("mv").resolve("t").toUri
    val view = table(CatalogTableEdge.MATERIALIZED_VIEW, location = Some(dir),
      viewText = Some("SELECT CAST(id AS INT) AS a FROM range(3)"))
    // Disabled by default.
    assertThrows(classOf[AnalysisException], () => Maintenance.refresh(view))

    withSparkConf("spark.databricks.materializedView.enabled", "true") {
      Maintenance.refresh(view)
      // The second refresh writes over the first, so the storage still holds 0, 1 and 2 once each
      // rather than twice.
      Maintenance.refresh(view)
      assertEquals(Seq(0, 1, 2),
        spark.read.parquet(dir.toString).collect().map(_.getInt(0)).sorted.toSeq)
      // A table that is not a materialized view is rejected, even with the feature enabled.
      val e = assertThrows(classOf[AnalysisException],
        () => Maintenance.refresh(table(CatalogTableType.MANAGED, location = Some(dir))))
      assertTrue(e.getMessage.contains("not a materialized view"), e.getMessage)
    }
  }

  @Test
  def viewsOverAStreamingTableResolveToItsBackingTable(): Unit = {
    // Wrapped directly by the view, this relation is what a match is expected to return alongside
    // the table.
    val relation = LogicalRelation(new BaseRelation {
      override def sqlContext = spark.sqlContext
      override def schema: StructType = new StructType().add("a", IntegerType)
    })
    val st = table(CatalogTableEdge.STREAMING_TABLE)
    assertEquals(Some((st, relation)),
      ResolvedStreamingTable.unapply(View(st, isTempView = false, relation)))
    // A streaming table's view over a local relation, or a plain view over the relation, does not
    // match.
    assertEquals(None, ResolvedStreamingTable.unapply(
      View(st, isTempView = false, LocalRelation(AttributeReference("a", IntegerType)()))))
    assertEquals(None,
      ResolvedStreamingTable.unapply(View(table(CatalogTableType.VIEW), false, relation)))
    // A union under a streaming table's view is neither case, and the matcher raises an internal
    // error instead of returning None.
    val e = assertThrows(classOf[AnalysisException], () =>
      ResolvedStreamingTable.unapply(View(st, isTempView = false, Union(relation, relation))))
    assertEquals("STREAMING_TABLE_OPERATION_INTERNAL_ERROR", e.getErrorClass)
  }
}

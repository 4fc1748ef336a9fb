/*
 * Checks RefreshMaterializedView in a local session with materialized views enabled. startSession
 * writes mv_base with ids 0 to 3 and registers mv_evens as a Parquet materialized view over its
 * even ids, stored in a temporary directory. Tests run the refresh directly and through SQL, and
 * mvRows reads the Parquet files at that location. Session, base table and location are shared by
 * all tests, so rows one test inserts stay visible to the others.
 */
package org.apache.spark.sql.execution.command

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTableEdge}
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * REFRESH MATERIALIZED VIEW: the view's query is run again over its base table and written over
 * the view's storage.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RefreshMaterializedViewSuite {

  private var spark: SparkSession = _
  private val mv = TableIdentifier("mv_evens", Some("default"))
  /**
   * With one instance per class, every test shares this one directory.
   */
  private val location = Files.createTempDirectory("mv").toUri

  @BeforeAll
  def startSession(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("RefreshMaterializedViewSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.materializedView.enabled", "true"))
    // Overwrite mode replaces an existing mv_base instead of failing.
    spark.range(4).write.mode("overwrite").saveAsTable("mv_base")
    spark.sessionState.catalog.createTable(CatalogTableEdge(
      identifier = mv,
      tableType = CatalogTableEdge.MATERIALIZED_VIEW,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(location)),
      schema = new StructType().add("id", LongType),
      provider = Some("parquet"),
      viewText = Some("SELECT id FROM mv_base WHERE id % 2 = 0")), ignoreIfExists = false)
  }

  @AfterAll
  def stopSession(): Unit = {
    spark.sql("DROP TABLE IF EXISTS mv_base")
    spark.stop()
  }

  private def mvRows: Seq[Long] =
    // Sorted because the order of rows across Parquet files is not fixed.
    spark.read.parquet(location.toString).collect().map(_.getLong(0)).toSeq.sorted

  @Test
  def aRefreshWritesTheNewRowsOfTheBaseTable(): Unit = {
    RefreshMaterializedView(mv).run(spark)
    // Of the base ids 0 to 3, only 0 and 2 are even.
    assertEquals(Seq(0L, 2L), mvRows)
    spark.range(4, 7).write.insertInto("mv_base")
    RefreshMaterializedView(mv).run(spark)
    // 4, 5 and 6 were appended. The result is 0, 2, 4, 6 with no repeated 0 or 2, so the refresh
    // replaced the old rows instead of adding to them.
    assertEquals(Seq(0L, 2L, 4L, 6L), mvRows)
  }

  @Test
  def theSessionRunsTheRefreshStatement(): Unit = {
    // The parser maps the statement to the same command case class.
    assertEquals(RefreshMaterializedView(TableIdentifier("mv_evens", Some("default"))),
      spark.sessionState.sqlParser.parsePlan("REFRESH MATERIALIZED VIEW default.mv_evens"))
    // Lower case and a trailing semicolon are accepted.
    spark.sql("refresh materialized view default.mv_evens;")
    // The expected rows are computed from the current base table, because another test may already
    // have appended rows.
    assertEquals(spark.table("mv_base").collect().map(_.getLong(0)).filter(_ % 2 == 0).sorted.toSeq,
      mvRows)
  }

  @Test
  def onlyMaterializedViewsAreRefreshed(): Unit = {
    val e = assertThrows(classOf[AnalysisException],
      () => RefreshMaterializedView(TableIdentifier("mv_base", Some("default"))).run(spark))
    assertTrue(e.getMessage.contains("is not a materialized view"), e.getMessage)
  }
}

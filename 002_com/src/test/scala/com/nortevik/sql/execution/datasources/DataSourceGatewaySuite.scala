package com.nortevik.sql.execution.datasources

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The data-source whitelist of the SQL gateway on plans of a session of the runtime: reads by file
 * format, and writes by file format, provider or command.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataSourceGatewaySuite {

  private var spark: SparkSession = _
  private var dir: File = _

  @BeforeAll
  def start(): Unit = {
    spark = DatabricksTestSession.getOrCreate().newSession()
    dir = Files.createTempDirectory("gateway").toFile
    spark.range(3).write.parquet(path("p"))
    spark.range(3).selectExpr("cast(id as string)").write.text(path("t"))
    spark.sql(s"CREATE TABLE gateway_t (id BIGINT) USING parquet LOCATION '${path("table")}'")
  }

  private def path(name: String): String = new File(dir, name).getPath

  private def analyzed(sql: String): LogicalPlan = spark.sql(sql).queryExecution.analyzed

  @Test
  def readsAreCheckedByFileFormat(): Unit = {
    val parquet = analyzed(s"SELECT * FROM parquet.`${path("p")}`")
    // Delta tables are Parquet files, so a whitelist of Delta alone admits Parquet reads.
    DataSourceGateway.checkUnsupportedDataSource(parquet, Seq("DELTA"))
    val e = assertThrows(classOf[AnalysisException],
      () => DataSourceGateway.checkUnsupportedDataSource(parquet, Seq("csv", "Json")))
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0217", e.getErrorClass)
    assertTrue(e.getMessage.contains("csv, Json"), e.getMessage)

    val text = analyzed(s"SELECT * FROM text.`${path("t")}`")
    assertFalse(DataSourceGateway.containsUnsupportedDataSource(text, Seq("csv")))
    assertTrue(DataSourceGateway.containsUnsupportedDataSource(text, Seq("delta")))
    // Plans that read no relation pass any whitelist.
    assertFalse(DataSourceGateway.containsUnsupportedDataSource(analyzed("SELECT 1"), Nil))
  }

  @Test
  def writesAreCheckedByFormatAndCommand(): Unit = {
    val insert = analyzed("INSERT INTO gateway_t SELECT 1")
    assertTrue(DataSourceGateway.containsUnsupportedDataSourceWrite(insert, Seq("delta")))
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(insert, Seq("parquet")))

    val like = spark.sessionState.analyzer.execute(spark.sessionState.sqlParser.parsePlan(
      "CREATE TABLE gateway_like LIKE gateway_t USING json"))
    assertTrue(DataSourceGateway.containsUnsupportedDataSourceWrite(like, Seq("delta")))
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(like, Seq("JSON")))

    val view = spark.sessionState.analyzer.execute(spark.sessionState.sqlParser.parsePlan(
      s"CREATE TEMPORARY VIEW gateway_v USING parquet OPTIONS (path '${path("p")}')"))
    assertTrue(DataSourceGateway.containsUnsupportedDataSourceWrite(view, Seq("delta")))
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(
      view, Seq("delta"), perfPackEnabledCreation = true))
    // The provider of a view is named in any case, as the whitelist is.
    val upperView = spark.sessionState.analyzer.execute(spark.sessionState.sqlParser.parsePlan(
      s"CREATE TEMPORARY VIEW gateway_u USING PARQUET OPTIONS (path '${path("p")}')"))
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(upperView, Seq("Parquet")))

    // Other commands are no writes of a data source.
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(
      analyzed("SHOW TABLES"), Seq("delta")))
  }

  @Test
  def directoryWritesAreCheckedByTheirProvider(): Unit = {
    def dirWrite(provider: String): LogicalPlan = spark.sessionState.analyzer.execute(
      spark.sessionState.sqlParser.parsePlan(
        s"INSERT OVERWRITE DIRECTORY '${path("d")}' USING $provider SELECT 1 AS id"))
    assertFalse(DataSourceGateway.containsUnsupportedDataSourceWrite(dirWrite("csv"), Seq("CSV")))
    assertTrue(
      DataSourceGateway.containsUnsupportedDataSourceWrite(dirWrite("parquet"), Seq("csv")))
    // As for reads, a whitelist of Delta admits Parquet.
    assertFalse(
      DataSourceGateway.containsUnsupportedDataSourceWrite(dirWrite("parquet"), Seq("delta")))
  }
}

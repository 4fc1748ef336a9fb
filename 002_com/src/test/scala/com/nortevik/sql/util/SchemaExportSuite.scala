package com.nortevik.sql.util

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksTestSession
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogColumnStat, CatalogStatistics, CatalogTableType}
import org.apache.spark.sql.types.{IntegerType, StringType, StructType}

/**
 * The export of a database's tables and views to a protobuf file, and their load into another
 * database of the catalog, without their data.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SchemaExportSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "SchemaExportSuite")
    spark.sql("CREATE DATABASE db1")
    spark.sql("CREATE TABLE db1.t (a INT, b STRING) USING parquet PARTITIONED BY (b) " +
      "TBLPROPERTIES ('k' = 'v')")
    spark.sql("CREATE VIEW db1.v AS SELECT a FROM db1.t")
    val catalog = spark.sessionState.catalog
    val t = catalog.getTableMetadata(TableIdentifier("t", Some("db1")))
    catalog.alterTable(t.copy(stats = Some(CatalogStatistics(BigInt(12345), Some(BigInt(7)),
      Map("a" -> CatalogColumnStat(distinctCount = Some(BigInt(3)), min = Some("1"),
        max = Some("9"), nullCount = Some(BigInt(0)), avgLen = Some(4L), maxLen = Some(4L)))))))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def aSavedDatabaseIsLoadedUnderAnotherName(): Unit = {
    val path = Files.createTempDirectory("export").resolve("db.pb").toString
    SchemaExport.save(spark, "db1", path)
    spark.sql("CREATE DATABASE db2")
    SchemaExport.load(spark, path, Some("db2"))

    val catalog = spark.sessionState.catalog
    val t = catalog.getTableMetadata(TableIdentifier("t", Some("db2")))
    assertEquals(CatalogTableType.EXTERNAL, t.tableType)
    assertEquals(new StructType().add("a", IntegerType).add("b", StringType), t.schema)
    assertEquals(Seq("b"), t.partitionColumnNames)
    assertEquals(Some("parquet"), t.provider)
    assertEquals(Some("v"), t.properties.get("k"))
    val v = catalog.getTableMetadata(TableIdentifier("v", Some("db2")))
    assertEquals(CatalogTableType.VIEW, v.tableType)
    assertEquals(Some("SELECT a FROM db1.t"), v.viewText)
  }

  @Test
  def theStatisticsOfATableAreKept(): Unit = {
    val path = Files.createTempDirectory("export").resolve("db.pb").toString
    SchemaExport.save(spark, "db1", path)
    val database = SchemaExport.getDatabase(spark, path)
    assertEquals("db1", database.name)
    val original = spark.sessionState.catalog.getTableMetadata(TableIdentifier("t", Some("db1")))
    val read = database.tables.find(_.identifier.table == "t").get
    assertEquals(original.stats, read.stats)
    assertEquals(original.identifier, read.identifier)
  }

  @Test
  def loadingOverAnExistingTableFails(): Unit = {
    val path = Files.createTempDirectory("export").resolve("db.pb").toString
    SchemaExport.save(spark, "db1", path)
    assertThrows(classOf[AnalysisException], () => SchemaExport.load(spark, path))
  }
}

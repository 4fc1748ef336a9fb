/*
 * Runs the Bloom filter index commands as logical plans on a session with skipping on. The
 * commands target Delta tables named by path (new and empty) or by catalog name. After each
 * command the tests read the column's field metadata from a fresh snapshot and check the index
 * keys and their defaults. One test appends rows to see index files appear under LOCATION. Another
 * checks that a refused command leaves the schema as it was.
 */
package com.nortevik.sql.io.skipping

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog, DeltaTableIdentifier}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types.StructField

/**
 * CREATE / DROP BLOOMFILTER INDEX on Delta tables of a session of the runtime: the index lives in
 * the field metadata of the table's schema, and files written while a column is indexed get an
 * index file.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BloomFilterIndexCommandsSuite {

  import BloomFilterFileFormat._

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse(
      "local[1]", "BloomFilterIndexCommandsSuite",
      DatabricksSQLConf.BLOOMFILTER_SKIPPING_ENABLED.key -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * ofRows executes a command plan when it builds the Dataset, so the command runs here and its
   * result is dropped.
   */
  private def run(command: LogicalPlan): Unit = DatasetEdge.ofRows(spark, command)

  /**
   * Each call makes a fresh directory so tests never share a table; the table holds a schema of id
   * and name but no rows.
   */
  private def newTable(): String = {
    val path = Files.createTempDirectory("bloom-table").resolve("t").toString
    spark.range(0).selectExpr("id", "CAST(id AS STRING) AS name")
      .write.format("delta").save(path)
    path
  }

  /**
   * update loads the latest snapshot, so the schema reflects the command just committed.
   */
  private def field(path: String, name: String): StructField =
    DeltaLog.forTable(spark, path).update().schema(name)

  @Test
  def createIndexesTheColumnAndNewFilesGetAnIndex(): Unit = {
    val path = newTable()
    // fpp and numItems are given as column options, and the statement options are empty.
    run(CreateBloomFilterIndex(DeltaTableIdentifier(path = Some(path)),
      Seq(Seq("name") -> Map("fpp" -> "0.05", "numItems" -> "5000")), Map.empty))

    val metadata = field(path, "name").metadata
    assertTrue(ENABLED(metadata))
    assertEquals(0.05, FPP(metadata))
    assertEquals(5000L, NUM_ITEMS(metadata))
    // id was not named, and ENABLED reads false for a field without the key.
    assertFalse(ENABLED(field(path, "id").metadata))

    spark.range(10).selectExpr("id", "CAST(id AS STRING) AS name")
      .write.format("delta").mode("append").save(path)
    // listFiles returns null when the LOCATION directory does not exist, hence the null check.
    val indexFiles = new File(path, LOCATION).listFiles()
    assertTrue(indexFiles != null && indexFiles.exists(_.getName.endsWith(".index.v1.parquet")))
    assertEquals(10L, spark.read.format("delta").load(path).count())
  }

  @Test
  def columnOptionsFallBackToTheStatementOptions(): Unit = {
    val path = newTable()
    // The column sets only fpp, numItems comes from the statement options by its full key, and
    // maxExpectedFpp is set by neither and so takes its default.
    run(CreateBloomFilterIndex(DeltaTableIdentifier(path = Some(path)),
      Seq(Seq("name") -> Map("fpp" -> "0.2")), Map(NUM_ITEMS.key -> "300")))
    val metadata = field(path, "name").metadata
    assertEquals(0.2, FPP(metadata))
    assertEquals(300L, NUM_ITEMS(metadata))
    assertEquals(MAX_EXPECTED_FPP.default, MAX_EXPECTED_FPP(metadata))
  }

  @Test
  def dropRemovesTheIndexOfACatalogTable(): Unit = {
    spark.sql("CREATE TABLE bloom_dropped USING delta AS SELECT 1L AS id, 'a' AS name")
    val table = DeltaTableIdentifier(table = Some(TableIdentifier("bloom_dropped")))
    run(CreateBloomFilterIndex(table, Seq(Seq("id") -> Map.empty, Seq("name") -> Map.empty),
      Map.empty))
    // Dropping name removes all of its index keys, not just ENABLED, and leaves the index on id in
    // place.
    run(DropBloomFilterIndex(table, Seq(Seq("name"))))

    val schema = table.getDeltaLog(spark).update().schema
    assertTrue(ENABLED(schema("id").metadata))
    assertFalse(schema("name").metadata.contains(ENABLED.key))
    assertFalse(schema("name").metadata.contains(FPP.key))
  }

  @Test
  def anUnknownColumnIsRefused(): Unit = {
    val path = newTable()
    // The unknown column is refused with an analysis error that names it.
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      run(CreateBloomFilterIndex(DeltaTableIdentifier(path = Some(path)),
        Seq(Seq("missing") -> Map.empty), Map.empty)))
    assertTrue(e.getMessage.contains("missing"), e.getMessage)
    // The failed command changed nothing, so the existing column stays unindexed.
    assertFalse(field(path, "name").metadata.contains(ENABLED.key))
  }
}

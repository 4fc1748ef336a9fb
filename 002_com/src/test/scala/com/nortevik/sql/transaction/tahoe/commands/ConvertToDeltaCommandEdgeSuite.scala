/*
 * Runs CONVERT TO DELTA through spark.sql on Parquet directories and on a catalog Parquet table,
 * then reads the result back through the "delta" source and the table's log. One session, started
 * once for the class with a warehouse, serves every test. Each test writes into its own temporary
 * directory or table name. The checks cover the partition column recorded in metadata and in file
 * partition values, partition strings with ':' and '%' and a null, a column named in other case,
 * and the catalog provider after conversion.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * CONVERT TO DELTA run as SQL in a session of the runtime: the parser reads the statement into a
 * [[ConvertToDeltaCommandEdge]], which makes the Parquet files a table of the format in place.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConvertToDeltaCommandEdgeSuite {

  /**
   * Set once by startSession; the per-class lifecycle lets one instance hold it for all tests.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "ConvertToDeltaCommandEdgeSuite",
      "spark.sql.shuffle.partitions" -> "2")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def aPartitionedParquetDirectoryIsConvertedWithItsPartitionColumn(): Unit = {
    val dir = Files.createTempDirectory("convert").resolve("data").toString
    spark.range(0, 6).selectExpr("id", "CAST(id % 2 AS INT) AS p").write.partitionBy("p")
      .parquet(dir)
    // PARTITIONED BY names the column that the p=0 and p=1 directories encode. Ids 0 to 5 give p
    // values 0, 1, 0, 1, 0, 1.
    spark.sql(s"CONVERT TO DELTA parquet.`$dir` PARTITIONED BY (p INT)")

    val rows = spark.read.format("delta").load(dir).collect()
      .map(r => (r.getAs[Long]("id"), r.getAs[Int]("p"))).sortBy(_._1).toSeq
    assertEquals((0L until 6L).map(id => (id, (id % 2).toInt)), rows)
    val snapshot = DeltaLog.forTable(spark, dir).update()
    assertEquals(Seq("p"), snapshot.metadata.partitionColumns)
    // Partition values are kept as strings, so the two directories yield "0" and "1".
    assertEquals(Set("0", "1"), snapshot.allFiles.collect().map(_.partitionValues("p")).toSet)
  }

  @Test
  def escapedAndNullPartitionValuesReadAsWrittenUnderAColumnNamedInOtherCase(): Unit = {
    val dir = Files.createTempDirectory("convert").resolve("data").toString
    val written =
      // Row 0 gets 'a:b', row 1 gets 'x%y' and row 2 gets NULL. The conversion must read all three
      // back from the directory names unchanged.
      spark.sql("SELECT id, IF(id = 2, NULL, IF(id = 0, 'a:b', 'x%y')) AS s FROM range(3)")
    written.write.partitionBy("s").parquet(dir)
    spark.sql(s"CONVERT TO DELTA parquet.`$dir` PARTITIONED BY (S STRING)")

    val read = spark.read.format("delta").load(dir)
    // The column takes the case given in the statement, S, rather than the lower-case s the
    // directories were written with.
    assertEquals(Seq("id", "S"), read.columns.toSeq)
    assertEquals(written.collect().toSet, read.collect().toSet)
  }

  @Test
  def aCatalogParquetTableIsConvertedByName(): Unit = {
    spark.sql("CREATE TABLE convert_by_name USING parquet AS SELECT id FROM range(5)")
    // Converts by catalog name rather than by path. The table was written without partitioning, so
    // no partition columns are recorded.
    spark.sql("CONVERT TO DELTA convert_by_name NO STATISTICS")

    val table = spark.sessionState.catalog.getTableMetadata(TableIdentifier("convert_by_name"))
    // Conversion by name also switches the catalog entry's provider to delta.
    assertEquals(Some("delta"), table.provider)
    assertEquals((0L until 5L).toSeq,
      spark.table("convert_by_name").collect().map(_.getLong(0)).sorted.toSeq)
    assertEquals(Nil, DeltaLog.forTable(spark, table).update().metadata.partitionColumns)
  }
}

package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader.SkipRowGenerator
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, DatabricksSparkSession, Row, SparkSession}
import org.apache.spark.sql.execution.FileSourceScanExec
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.MetadataBuilder

/**
 * A table's data files read by a session through the table's Parquet format: with the runtime's
 * vectorized reader when it can read the columns, with Spark's reader otherwise.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaParquetFileFormatSuite {

  private var spark: SparkSession = _
  private var path: String = _

  private val skip = SkipRowGenerator.SKIP_COLUMN_NAME

  private val rows =
    s"""SELECT id,
      |  IF(id % 7 = 0, NULL, CAST(id AS STRING)) AS s,
      |  IF(id % 3 = 0, NULL, named_struct('x', CAST(id AS INT),
      |    'y', IF(id % 2 = 0, NULL, array(id, NULL)))) AS st,
      |  IF(id % 4 = 0, NULL, map(CAST(id AS STRING), id)) AS m,
      |  CAST(id % 2 AS INT) AS p,
      |  true AS $skip
      |FROM range(0, 3000)""".stripMargin

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("DeltaParquetFileFormatSuite")
      .set("spark.ui.enabled", "false")
      // Small row groups, so that each file holds several.
      .set("spark.hadoop.parquet.block.size", "4096"))
    path = new File(Files.createTempDirectory("delta-parquet").toFile, "t").getPath
    spark.sql(rows).repartition(1).write.format("delta").save(path)
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def scan(df: DataFrame): FileSourceScanExec =
    df.queryExecution.executedPlan.collectFirst { case s: FileSourceScanExec => s }.get

  private def sorted(df: DataFrame): Seq[Row] =
    df.select("id", "s", "st", "m", "p").collect().sortBy(_.getLong(0)).toSeq

  @Test
  def readsTheTableWithTheRuntimeReader(): Unit = {
    val df = spark.read.format("delta").load(path)
    // The runtime's reader fills the skip-row column itself: no filter skips any row.
    assertEquals(Seq(false), df.select(skip).distinct().collect().map(_.getBoolean(0)).toSeq)
    val read = sorted(df)
    assertEquals(3000, read.size)
    assertEquals(sorted(spark.sql(rows)), read)
    assertTrue(read(21).isNullAt(1))
    assertTrue(read(3).isNullAt(2))
    assertEquals(Seq(1L, null), read(1).getStruct(2).getSeq[Any](1))
    assertTrue(read(2).getStruct(2).isNullAt(1))
  }

  @Test
  def readsRowByRowAndFiltersAcrossRowGroups(): Unit = {
    // More columns than whole-stage code generation takes turn batches into rows.
    spark.conf.set("spark.sql.codegen.maxFields", "2")
    try {
      val df = spark.read.format("delta").load(path).where("id >= 1500 AND p = 1")
      assertFalse(scan(df).supportsColumnar)
      assertEquals((1501L until 3000L by 2).toSeq, df.collect().map(_.getLong(0)).toSeq.sorted)
    } finally {
      spark.conf.unset("spark.sql.codegen.maxFields")
    }
  }

  @Test
  def indexesRowsByTheirPositionInTheFileAcrossRowGroups(): Unit = {
    val df = spark.read.format("delta").load(path).select("id", "_metadata.row_index")
    val read = df.collect().map(r => r.getLong(0) -> r.getLong(1)).sortBy(_._1).toSeq
    assertEquals((0L until 3000L).toSeq, read.map(_._1))
    // The table's one file holds the ids in order.
    read.foreach { case (id, rowIndex) => assertEquals(id, rowIndex) }
  }

  @Test
  def aRowIdColumnKeepsTheStoredIdsAndNumbersTheOthersAfterTheHighWaterMark(): Unit = {
    val rowId = new MetadataBuilder()
      .putBoolean(RowId.RowIdMetadataAttribute.ROW_ID_METADATA_COL_ATTR_KEY, true).build()
    val table = new File(Files.createTempDirectory("delta-row-ids").toFile, "t").getPath
    def write(from: Long, to: Long): Unit = spark.range(from, to, 1, 1)
      .selectExpr("id", "IF(id = 1, 7L, NULL) AS rid")
      .withColumn("rid", col("rid").as("rid", rowId)).write.format("delta").mode("append").save(table)
    def read(): Seq[Row] = spark.read.format("delta").load(table).orderBy("id").collect().toSeq
    write(0, 3)
    // The first file's rows are numbered from 0 by their index in it.
    assertEquals(Seq(Row(0L, 0L), Row(1L, 7L), Row(2L, 2L)), read())
    // Deleting the table's rows leaves the high-water mark: new rows get ids no row had.
    spark.sql(s"DELETE FROM delta.`$table`")
    write(10, 12)
    assertEquals(Seq(Row(10L, 3L), Row(11L, 4L)), read())
  }

  @Test
  def readsWithSparksReaderWhenTheRuntimeReaderIsOff(): Unit = {
    val conf = spark.sessionState.conf
    conf.setConf(DatabricksSQLConf.DATABRICKS_PARQUET_VECTORIZED_READER_ENABLED, false)
    try {
      val df = spark.read.format("delta").load(path)
      // Spark's reader returns the skip-row column as the files store it.
      assertEquals(Seq(true), df.select(skip).distinct().collect().map(_.getBoolean(0)).toSeq)
      assertEquals(sorted(spark.sql(rows)), sorted(df))
    } finally {
      conf.unsetConf(DatabricksSQLConf.DATABRICKS_PARQUET_VECTORIZED_READER_ENABLED)
    }
  }
}

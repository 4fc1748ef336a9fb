/*
 * The tests share one local session and one temp dir for the whole class, set up once in
 * startSession. Most tests write a small Parquet file through the session, open it with
 * initializeCached and pull batches until nextBatch returns false. They check values by row id,
 * relying on rows arriving in file order across batches and row groups. Expected values are worked
 * out from the SQL that wrote each file, or, in the first test, taken from Spark's own Parquet
 * reader. The last test exercises the DataFrame extension that applies the skip column, with no
 * reader at all.
 */
package com.nortevik.sql.io.parquet

import java.io.{File, IOException}
import java.nio.file.Files

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader.SkipRowGenerator
import com.nortevik.sql.transaction.tahoe.deletionvectors.RoaringBitmapArray
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter.RowIdFilterDataFrameExt
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.parquet.hadoop.util.HadoopInputFile
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.FileFormat
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
 * The vectorized reader over Parquet files that a session writes: nested and null values, several
 * row groups, the row-index and skip-row columns, partition values and projection errors.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DatabricksVectorizedParquetRecordReaderSuite {

  private var spark: SparkSession = _
  private var dir: File = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("DatabricksVectorizedParquetRecordReaderSuite")
      .set("spark.ui.enabled", "false"))
    dir = Files.createTempDirectory("dvprr").toFile
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** Writes `sql`'s rows to one Parquet file in small row groups and returns its path. */
  private def writeFile(name: String, sql: String): String =
    DatabricksTestSession.writeSmallRowGroups(spark.sql(sql), dir, name).getPath


  /**
   * This opens the file with parquet-mr only to count its row groups, closing the reader even if
   * counting fails, so tests can require that a read crosses a row-group boundary.
   */
  private def rowGroups(path: String): Int = {
    val in = HadoopInputFile.fromPath(
      new org.apache.hadoop.fs.Path(path), spark.sessionState.newHadoopConf())
    val reader = ParquetFileReader.open(in)
    try reader.getRowGroups.size finally reader.close()
  }

  /** Reads all rows of `path` through the reader, in batches, as external rows. */
  private def readAll(
      reader: DatabricksVectorizedParquetRecordReader,
      schema: StructType): Seq[Row] = {
    val rows = ArrayBuffer[Row]()
    try {
      // The batch is fetched once and reread after each nextBatch, which relies on the reader
      // refilling the same object.
      val batch: ColumnarBatch = reader.resultBatch()
      while (reader.nextBatch()) {
        batch.rowIterator().asScala.foreach { r =>
          // copy() is needed because the batch's row iterator hands back one reused row; toScala
          // then turns catalyst values into ones that compare equal to collected rows.
          rows += Row.fromSeq(r.copy().toSeq(schema).map(toScala))
        }
      }
    } finally {
      reader.close()
    }
    rows.toSeq
  }

  /**
   * Only UTF8String and int arrays need converting, since the only array column read through
   * readAll is array<int>; longs and nulls pass through unchanged.
   */
  private def toScala(v: Any): Any = v match {
    case s: org.apache.spark.unsafe.types.UTF8String => s.toString
    case a: org.apache.spark.sql.catalyst.util.ArrayData =>
      a.toObjectArray(org.apache.spark.sql.types.IntegerType).toSeq
    case other => other
  }

  @Test
  def readsTheRowsTheSessionWroteAcrossRowGroups(): Unit = {
    val path = writeFile("plain",
      """SELECT id,
        |  IF(id % 7 = 0, NULL, CAST(id AS STRING)) AS s,
        |  IF(id % 5 = 0, NULL, array(CAST(id AS INT), NULL)) AS a
        |FROM range(0, 3000)""".stripMargin)
    assertTrue(rowGroups(path) >= 2, "the file should have several row groups")

    val reader = new DatabricksVectorizedParquetRecordReader()
    // A null column list makes the reader return every column, matching the full schema readAll is
    // given.
    reader.initializeCached(path, null)
    val expected = spark.read.parquet(path).collect().map { r =>
      // getSeq gives the array column as a Seq that equals the one toScala builds, and a null
      // array stays null.
      Row(r.get(0), r.get(1), Option(r.getSeq[Any](2)).orNull)
    }.toSeq
    val schema = spark.read.parquet(path).schema
    val read = readAll(reader, schema)

    assertEquals(3000, read.size)
    assertEquals(expected, read)
    // Row 7 has id 7, and 7 % 7 = 0 makes s null; row 5 has id 5, and 5 % 5 = 0 makes a null; row
    // 1 holds array(1, null).
    assertNull(read(7).get(1))
    assertNull(read(5).get(2))
    assertEquals(Seq(1, null), read(1).getSeq[Any](2))
  }

  @Test
  def readsNestedStructsAndMapsWithNulls(): Unit = {
    val path = writeFile("nested",
      """SELECT
        |  IF(id % 3 = 0, NULL, named_struct('x', CAST(id AS INT),
        |    'y', IF(id % 2 = 0, NULL, CAST(id AS STRING)))) AS st,
        |  IF(id % 4 = 0, NULL, map(CAST(id AS STRING), CAST(id AS INT))) AS m
        |FROM range(0, 500)""".stripMargin)
    val reader = new DatabricksVectorizedParquetRecordReader()
    reader.initializeCached(path, null)
    reader.initBatch()
    var n = 0
    while (reader.nextBatch()) {
      val batch = reader.resultBatch()
      for (i <- 0 until batch.numRows()) {
        // n counts the rows of earlier batches, so n + i is the file-wide id.
        val id = n + i
        val st = batch.column(0)
        val m = batch.column(1)
        // For example, id 4 gives st with x = 4 and a null y (even id), and a null map (4 % 4 =
        // 0); id 6 gives a null st and the map {"6": 6}.
        assertEquals(id % 3 == 0, st.isNullAt(i))
        if (id % 3 != 0) {
          assertEquals(id, st.getChild(0).getInt(i))
          assertEquals(id % 2 == 0, st.getChild(1).isNullAt(i))
        }
        assertEquals(id % 4 == 0, m.isNullAt(i))
        if (id % 4 != 0) {
          val entries = m.getMap(i)
          assertEquals(1, entries.numElements())
          assertEquals(id.toString, entries.keyArray().getUTF8String(0).toString)
          assertEquals(id, entries.valueArray().getInt(0))
        }
      }
      n += batch.numRows()
    }
    reader.close()
    assertEquals(500, n)
  }

  @Test
  def fillsRowIndexesAndSkipRowsAcrossRowGroups(): Unit = {
    val rowIndex = FileFormat.ROW_INDEX_TEMPORARY_COLUMN_NAME
    val skip = SkipRowGenerator.SKIP_COLUMN_NAME
    // The stored row-index column is all null and the skip column all false, so the values checked
    // below must be filled in by the reader rather than read from the file.
    val path = writeFile("generated",
      s"""SELECT id, CAST(NULL AS BIGINT) AS $rowIndex, false AS $skip
         |FROM range(0, 3000)""".stripMargin)
    assertTrue(rowGroups(path) >= 2)

    val reader = new DatabricksVectorizedParquetRecordReader()
    // Rows 1, 2000 and 2999 are marked as deleted.
    reader.rowIndexFilter = BitmapFilter.IfContained(RoaringBitmapArray(1L, 2000L, 2999L))
    reader.initializeCached(path, null)
    reader.initBatch()
    val indexes = ArrayBuffer[Long]()
    val skipped = ArrayBuffer[Long]()
    while (reader.nextBatch()) {
      val batch = reader.resultBatch()
      for (i <- 0 until batch.numRows()) {
        val idx = batch.column(1).getLong(i)
        // The row index must equal the id in every row, so indexes stay correct after each
        // row-group boundary.
        assertEquals(batch.column(0).getLong(i), idx)
        indexes += idx
        if (batch.column(2).getBoolean(i)) skipped += idx
      }
    }
    reader.close()
    // All 3000 indexes come back, so rows in the filter are still returned and only flagged in the
    // skip column.
    assertEquals((0L until 3000L).toSeq, indexes.toSeq)
    assertEquals(Seq(1L, 2000L, 2999L), skipped.toSeq)
  }

  @Test
  def refusesAFilterWithoutTheSkipColumn(): Unit = {
    val path = writeFile("noskip", "SELECT id FROM range(0, 10)")
    val reader = new DatabricksVectorizedParquetRecordReader()
    // The file has no skip column, yet a filter is set: the failure surfaces at initBatch, after
    // initializeCached has succeeded.
    reader.rowIndexFilter = BitmapFilter.IfContained(RoaringBitmapArray(1L))
    reader.initializeCached(path, null)
    val e = assertThrows(classOf[RuntimeException], () => reader.initBatch())
    assertTrue(e.getMessage.contains("materialization column"))
    reader.close()
  }

  @Test
  def addsPartitionValuesAndProjectsColumns(): Unit = {
    val path = writeFile("projected", "SELECT id, id * 2 AS twice FROM range(0, 100)")
    val reader = new DatabricksVectorizedParquetRecordReader()
    reader.initializeCached(path, java.util.Arrays.asList("twice"))
    val partitionSchema = StructType(Seq(StructField("p", IntegerType)))
    // Partition columns are appended after the projected data columns, so column 0 is twice and
    // column 1 holds 42 for every row.
    reader.initBatch(partitionSchema, InternalRow(42))
    var n = 0
    while (reader.nextBatch()) {
      val batch = reader.resultBatch()
      assertEquals(2, batch.numCols())
      for (i <- 0 until batch.numRows()) {
        // For example, row 3 reads twice = 6.
        assertEquals((n + i) * 2L, batch.column(0).getLong(i))
        assertEquals(42, batch.column(1).getInt(i))
      }
      n += batch.numRows()
    }
    reader.close()
    assertEquals(100, n)
  }

  @Test
  def refusesToProjectAColumnTheFileLacks(): Unit = {
    val path = writeFile("unknown", "SELECT id FROM range(0, 10)")
    val reader = new DatabricksVectorizedParquetRecordReader()
    // An unknown column fails already in initializeCached with an IOException, before any batch is
    // set up.
    val e = assertThrows(classOf[IOException],
      () => reader.initializeCached(path, java.util.Arrays.asList("nope")))
    assertTrue(e.getMessage.contains("Unknown field: nope"))
  }

  @Test
  def rowIndexFilterDropsSkippedRowsAndTheSkipColumn(): Unit = {
    val skip = SkipRowGenerator.SKIP_COLUMN_NAME
    val df = spark.sql(s"SELECT id, id % 3 = 0 AS $skip FROM range(0, 9)")
    // Rows whose skip column is true (ids 0, 3 and 6) are dropped along with the skip column
    // itself; the result is sorted so the check does not depend on the order of the two local
    // tasks.
    val kept = df.applyRowIndexFilter()
    assertEquals(Seq("id"), kept.columns.toSeq)
    assertEquals(Seq(1L, 2L, 4L, 5L, 7L, 8L), kept.collect().map(_.getLong(0)).toSeq.sorted)
  }
}

/*
 * Checks the columnar Parquet output writer factory in both of its modes. The write method builds
 * a Hadoop task context with fixed Parquet settings and the chosen codegen flag, writes three
 * rows, and returns the writer's class name. The test calls write once per mode into a temp
 * directory and uses the class name to check which writer was picked. It then reads both files
 * back with a local Spark session and compares schema and rows. The session and directory are
 * released in finally, so a failed assertion still cleans up.
 */
package com.nortevik.sql.io.parquet

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf.PARQUET_COLUMNAR_WRITER_CODEGEN_ENABLED
import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.mapreduce.TaskAttemptID
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The columnar Parquet writer writes rows straight to the column writers, through generated code
 * or, when that is off, through the interpreted write support; Spark reads the files back.
 */
class ParquetColumnarOutputWriterFactorySuite {

  /**
   * Only name and amount may be null, and the middle row relies on that. DecimalType(10, 2)
   * matches the precision and scale of the Decimal values built in write.
   */
  private val schema = new StructType()
    .add("id", IntegerType, nullable = false)
    .add("name", StringType)
    .add("amount", DecimalType(10, 2))

  private def write(path: String, codegen: Boolean): String = {
    val conf = new Configuration()
    conf.set(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, "false")
    conf.set(SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.key, "INT96")
    conf.set(SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.key, "false")
    conf.set("parquet.compression", "SNAPPY")
    // This flag alone differs between the two calls, and it decides which writer class newInstance
    // returns.
    conf.setBoolean(PARQUET_COLUMNAR_WRITER_CODEGEN_ENABLED.key, codegen)
    val context = new TaskAttemptContextImpl(conf, new TaskAttemptID())
    // With SNAPPY compression set above, the factory reports ".snappy.parquet", and the test names
    // its files with the same suffix.
    assertEquals(".snappy.parquet", ParquetColumnarOutputWriterFactory.getFileExtension(context))
    val writer = ParquetColumnarOutputWriterFactory.newInstance(path, schema, context)
    Seq(
      InternalRow(1, UTF8String.fromString("a"), Decimal(BigDecimal("1.50"), 10, 2)),
      InternalRow(2, null, null),
      InternalRow(3, UTF8String.fromString("c"), Decimal(BigDecimal("-3.25"), 10, 2))
    ).foreach(writer.write)
    // The writer must be closed before Spark reads the path, since a Parquet file's footer is only
    // written on close.
    writer.close()
    // The caller tells the generated writer from the interpreted one by this name.
    writer.getClass.getName
  }

  @Test
  def writesRowsThatSparkReadsBack(): Unit = {
    val dir = Files.createTempDirectory("columnar-writer").toFile
    val spark = SparkSession.builder()
      .master("local[1]")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val generated = new File(dir, "generated.snappy.parquet").getPath
      assertTrue(write(generated, codegen = true).contains("GeneratedOutputWriter"))
      val interpreted = new File(dir, "interpreted.snappy.parquet").getPath
      assertFalse(write(interpreted, codegen = false).contains("GeneratedOutputWriter"))

      // Decimals read back as java.math.BigDecimal, whose equality includes scale, so "1.50" must
      // keep its scale of 2 to match.
      val expected = Seq(
        Row(1, "a", BigDecimal("1.50").bigDecimal),
        Row(2, null, null),
        Row(3, "c", BigDecimal("-3.25").bigDecimal))
      for (path <- Seq(generated, interpreted)) {
        val read = spark.read.parquet(path)
        // Only names and types are compared, so the non-nullable id column is not required to read
        // back as non-nullable.
        assertEquals(schema.map(f => (f.name, f.dataType)), read.schema.map(f => (f.name, f.dataType)))
        // Sorting by id makes the comparison independent of the order in which the scan returns
        // rows.
        assertEquals(expected, read.orderBy("id").collect().toSeq)
      }
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}

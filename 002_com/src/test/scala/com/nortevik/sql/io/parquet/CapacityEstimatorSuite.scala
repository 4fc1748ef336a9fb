package com.nortevik.sql.io.parquet

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.parquet.hadoop.metadata.ParquetMetadata
import org.apache.parquet.schema.{MessageType, Type}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, repeat}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

/**
 * CapacityEstimator picks the rows per vectorized batch from the footer of a Parquet file with a
 * long column `id` and a wide string column `s`.
 */
class CapacityEstimatorSuite {

  private val rows = 1000

  /** Writes the file with a local session and returns its footer. */
  private def writeFooter(): ParquetMetadata = {
    val dir = Files.createTempDirectory("capacity-estimator").toFile
    val spark = SparkSession.builder()
      .master("local[1]")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val out = new File(dir, "t").getPath
      spark.range(0, rows).withColumn("s", repeat(col("id").cast("string"), 50))
        .coalesce(1).write.option("compression", "none").parquet(out)
      val file = new File(out).listFiles().filter(_.getName.endsWith(".parquet")).head
      ParquetFileReader.readFooter(spark.sessionState.newHadoopConf(), new Path(file.toURI))
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }

  private def requested(footer: ParquetMetadata, names: String*): MessageType = {
    val schema = footer.getFileMetaData.getSchema
    val fields: java.util.List[Type] =
      names.map(n => schema.getType(schema.getFieldIndex(n))).asJava
    new MessageType(schema.getName, fields)
  }

  /** The largest per-row byte size of the column over the row groups, as the footer gives it. */
  private def bytesPerRow(footer: ParquetMetadata, name: String): Long = {
    footer.getBlocks.asScala.flatMap { block =>
      block.getColumns.asScala.filter(_.getPath.toDotString == name).map { c =>
        math.max(c.getTotalUncompressedSize, c.getTotalSize) / math.max(1L, block.getRowCount)
      }
    }.max
  }

  @Test
  def halvesTheCapacityUntilTheWidestColumnFits(): Unit = {
    val footer = writeFooter()
    val idBytes = bytesPerRow(footer, "id")
    assertTrue(idBytes > 0)
    // 4096, 2048 and 1024 rows exceed 1000 rows' worth of bytes; 512 fits.
    val estimator = new CapacityEstimator(4096, idBytes * 1000, -1, 0)
    assertEquals(512, estimator.estimate(footer, requested(footer, "id")))
  }

  @Test
  def columnsOutsideTheRequestedSchemaDoNotCount(): Unit = {
    val footer = writeFooter()
    val idBytes = bytesPerRow(footer, "id")
    assertTrue(bytesPerRow(footer, "s") > idBytes)
    val estimator = new CapacityEstimator(4096, idBytes * 4096, -1, 0)
    assertEquals(4096, estimator.estimate(footer, requested(footer, "id")))
    assertTrue(estimator.estimate(footer, requested(footer, "id", "s")) < 4096)
  }

  @Test
  def limitsTheValuesPerBatch(): Unit = {
    val footer = writeFooter()
    // One value per row for `id` alone, two with `s`: at most 1000 values per batch.
    val estimator = new CapacityEstimator(4096, -1, 1000, 0)
    assertEquals(512, estimator.estimate(footer, requested(footer, "id")))
    assertEquals(256, estimator.estimate(footer, requested(footer, "id", "s")))
  }

  @Test
  def aFailedEstimateFallsBackToTheBaseCapacityOutsideTests(): Unit = {
    assumeFalse(sys.env.contains("SPARK_TESTING") || sys.props.contains("spark.testing"))
    val footer = writeFooter()
    // Without a requested schema the estimate fails, and the scan goes on with the base capacity.
    assertEquals(4096, new CapacityEstimator(4096, 100, 100, 0).estimate(footer, null))
  }
}

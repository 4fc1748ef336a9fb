/*
 * Checks that a table's log picks the file format for its data files from the provider in the
 * metadata. It gives the format's Parquet format for a written table, the v1 format for csv and
 * orc providers, and an analysis error for a provider that reads no files.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.actions.{Format, Metadata}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.datasources.csv.CSVFileFormat
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * The file format of a table's data files, chosen by the provider in its metadata.
 */
class DeltaFileFormatEdgeSuite {

  /**
   * getOrCreate returns the running session when one exists, so both tests may share it.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("DeltaFileFormatEdgeSuite")
    .set("spark.ui.enabled", "false"))

  private val schema = new StructType().add("id", LongType)

  private def metadata(provider: String): Metadata =
    Metadata(schemaString = schema.json, format = Format(provider))

  @Test
  def aTableReadsThroughTheFormatOfItsProvider(): Unit = {
    val spark = session()
    // The directory t does not exist yet; the first write creates the table in it.
    val path = new File(Files.createTempDirectory("delta-format").toFile, "t").getPath
    spark.range(3).write.format("delta").save(path)
    val deltaLog = DeltaLog.forTable(spark, path)
    // A table written with the format itself uses the format's own Parquet file format, and reads
    // return the rows written.
    assertTrue(
      deltaLog.fileFormat(deltaLog.update().metadata).isInstanceOf[DeltaParquetFileFormat])
    assertEquals(Set(0L, 1L, 2L),
      spark.read.format("delta").load(path).collect().map(_.getLong(0)).toSet)

    // The format is chosen from the given metadata alone, not from the table's log, which still
    // names the format's own provider.
    assertTrue(deltaLog.fileFormat(metadata("csv")).isInstanceOf[CSVFileFormat])
    // A file source of the v2 API falls back to its v1 format.
    assertTrue(
      deltaLog.fileFormat(metadata("orc")).getClass.getSimpleName.contains("OrcFileFormat"))
  }

  @Test
  def aProviderThatIsNoFileFormatIsRefused(): Unit = {
    val spark = session()
    val path = new File(Files.createTempDirectory("delta-format").toFile, "t").getPath
    val deltaLog = DeltaLog.forTable(spark, path)
    // jdbc is a data source but not a file format, so the log refuses it.
    val e = assertThrows(classOf[DeltaAnalysisException],
      () => deltaLog.fileFormat(metadata("jdbc")))
    assertTrue(e.getMessage.contains("is not a file format"), e.getMessage)
  }
}

/*
 * One test writes 10000 longs to a single Parquet file with a tiny block size and reads its footer
 * with parquet-mr. It then walks the row groups through DirectParquetFileReader until
 * readNextRowGroup returns null. After the first, second and last reads, getCurrentRowGroup must
 * be the very BlockMetaData object from the footer's list. The row counts summed over every row
 * group must come to 10000.
 */
package com.nortevik.sql.io.parquet

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * DirectParquetFileReader reads the given row groups of a Parquet file and reports the row group
 * it read last.
 */
class DirectParquetFileReaderSuite {

  @Test
  def readsRowGroupsAndReportsTheLastOneRead(): Unit = {
    val dir = Files.createTempDirectory("direct-parquet").toFile
    val spark = SparkSession.builder()
      .master("local[1]")
      .config("spark.ui.enabled", "false")
      // A small row group size makes the writer start a new row group every few hundred rows.
      .config("spark.hadoop.parquet.block.size", "1024")
      .getOrCreate()
    try {
      // coalesce(1) leaves one data file, so the filter below picks that file.
      spark.range(0, 10000).coalesce(1).write.parquet(new File(dir, "t").getPath)
      val conf = spark.sessionState.newHadoopConf()
      val file = new File(dir, "t").listFiles().filter(_.getName.endsWith(".parquet")).head
      val path = new Path(file.toURI)
      val footer = ParquetFileReader.readFooter(conf, path)
      val blocks = footer.getBlocks
      // At least two row groups are needed for the check after the second read to mean anything.
      assertTrue(blocks.size >= 2, s"expected several row groups, got ${blocks.size}")

      val reader = new DirectParquetFileReader(conf, footer.getFileMetaData, path, blocks,
        footer.getFileMetaData.getSchema.getColumns)
      try {
        val first = reader.readNextRowGroup()
        assertEquals(blocks.get(0).getRowCount, first.getRowCount)
        assertSame(blocks.get(0), reader.getCurrentRowGroup)
        reader.readNextRowGroup()
        assertSame(blocks.get(1), reader.getCurrentRowGroup)

        // The count starts with the two groups already read, because the loop begins at the third
        // read.
        var rows = first.getRowCount + blocks.get(1).getRowCount
        var store = reader.readNextRowGroup()
        while (store != null) {
          rows += store.getRowCount
          store = reader.readNextRowGroup()
        }
        assertEquals(10000L, rows)
        // Once readNextRowGroup has returned null, the current row group is still the last one
        // actually read.
        assertSame(blocks.asScala.last, reader.getCurrentRowGroup)
      } finally {
        reader.close()
      }
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}

package com.nortevik.sql.io.parquet.prefetching

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapred.FileSplit
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFilterPredicateFactory,
  ParquetReadSupport}
import org.apache.spark.sql.sources.{Filter, GreaterThan}
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * The prefetching reader opens the splits of several Parquet files ahead, within the driver's
 * memory budget when no task runs, and hands out one reader a file in split order; the row groups
 * that the pushed filters rule out are not read.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PrefetchingParquetFileReaderFactorySuite {

  private var spark: SparkSession = _
  private var dir: File = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "PrefetchingSuite")
    dir = Files.createTempDirectory("prefetching").toFile
  }

  @AfterAll
  def stopSession(): Unit = {
    spark.stop()
    FileUtils.deleteDirectory(dir)
  }

  /** A split of the whole of each file of ids `from until to`, written in small row groups. */
  private def writeFile(name: String, from: Long, to: Long): PrefetchingFileSplit = {
    val file = DatabricksTestSession.writeSmallRowGroups(spark.range(from, to).toDF(), dir, name)
    new PrefetchingFileSplit(
      new FileSplit(new Path(file.getPath), 0, file.length(), Array.empty[String]), null, null)
  }

  /** The row counts of the row groups of each file, read through one factory. */
  private def readAll(splits: Seq[PrefetchingFileSplit], filters: Filter*): Seq[Seq[Long]] = {
    val conf = spark.sessionState.newHadoopConf()
    conf.setInt(DatabricksSQLConf.PREFETCHING_PARQUET_READER_NUM_THREADS_PER_TASK.key, 2)
    // As Spark's Parquet scan sets it.
    conf.set("parquet.read.support.class", classOf[ParquetReadSupport].getName)
    val filterFactory = ParquetFilterPredicateFactory(filters, filters.nonEmpty, true, true, true,
      true, 10, false, "CORRECTED")
    val factory = new PrefetchingParquetFileReaderFactory(splits.asJava,
      new StructType().add("id", LongType), filterFactory, conf)
    try {
      Iterator.continually(factory.getNextFileReader()).takeWhile(_ != null).map { reader =>
        Iterator.continually(reader.readNextRowGroup()).takeWhile(_ != null).map(_.getRowCount)
          .toList
      }.toList
    } finally {
      factory.close()
    }
  }

  @Test
  def eachFileIsReadInSplitOrder(): Unit = {
    val splits = Seq(writeFile("a", 0, 10), writeFile("b", 0, 3000), writeFile("c", 0, 20))
    val read = readAll(splits)
    assertEquals(Seq(10L, 3000L, 20L), read.map(_.sum))
    assertTrue(read(1).size >= 2, "the second file should have several row groups")
  }

  @Test
  def rowGroupsThatTheFiltersRuleOutAreSkipped(): Unit = {
    val split = writeFile("filtered", 0, 3000)
    val all = readAll(Seq(split)).head
    val filtered = readAll(Seq(split), GreaterThan("id", 2990L)).head
    assertEquals(Seq(all.last), filtered)
  }
}

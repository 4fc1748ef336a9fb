package com.nortevik.sql.io.caching

import java.io.{File, IOException}
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf, DatabricksTestSession}
import com.nortevik.sql.io.parquet.{CachingParquetFileReader, CachingParquetFooterReader,
  FileStatsContainer}
import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.column.impl.ColumnReadStoreImpl
import org.apache.parquet.column.page.PageReadStore
import org.apache.parquet.example.DummyRecordConverter
import org.apache.parquet.hadoop.metadata.ParquetMetadata
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

/**
 * The unified disk cache, through the Parquet reader of the cache with the unified cache on, in
 * the executor of a session that the program builds: column chunks and footers go into
 * `DiskCache.global` through the fetch callbacks of the readers and are read back from it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiskCacheSuite {

  private var spark: SparkSession = _
  private var dir: File = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DiskCacheSuite")
    dir = Files.createTempDirectory("disk-cache").toFile
  }

  @AfterAll
  def stopSession(): Unit = {
    spark.stop()
    FileUtils.deleteDirectory(dir)
  }

  /** Writes 3000 rows to one uncompressed Parquet file of several row groups. */
  private def writeFile(name: String): Path = new Path(DatabricksTestSession.writeSmallRowGroups(
    spark.range(0, 3000).selectExpr("id", "CAST(id AS STRING) AS s"), dir, name).getPath)

  /** The session's Hadoop conf with the disk cache on for local files, in its unified form. */
  private def unifiedConf(): Configuration = {
    val conf = spark.sessionState.newHadoopConf()
    conf.setBoolean(DatabricksSQLConf.IO_CACHE_ENABLED.key, true)
    conf.set(DatabricksSQLConf.IO_CACHE_PREFIX.key, "file")
    conf.setBoolean(DatabricksStaticSQLConf.IO_UNIFIED_CACHE_ENABLED.key, true)
    conf
  }

  /** The values of the `id` column, decoded from the pages of each row group read. */
  private def readIds(
      conf: Configuration, path: Path, footer: ParquetMetadata, stats: FileStatsContainer)
    : Seq[Long] = {
    val schema = footer.getFileMetaData.getSchema
    val id = schema.getColumns.get(0)
    val reader = new CachingParquetFileReader(conf, footer, path, footer.getBlocks,
      schema.getColumns, stats)
    try {
      Iterator.continually(reader.readNextRowGroup()).takeWhile(_ != null).flatMap {
        group: PageReadStore =>
          val columns = new ColumnReadStoreImpl(group,
            new DummyRecordConverter(schema).getRootConverter, schema, null)
          val column = columns.getColumnReader(id)
          (0L until group.getRowCount).map { _ =>
            val value = column.getLong
            column.consume()
            value
          }
      }.toList
    } finally {
      reader.close()
    }
  }

  @Test
  def columnChunksAreReadBackFromTheUnifiedCache(): Unit = {
    val path = writeFile("chunks")
    val conf = unifiedConf()
    val stats = new FileStatsContainer()
    val footer = CachingParquetFileReader.readFooter(conf, path, stats).parseMetadata()
    // Only the pages of `id` are read, so only its chunk of each row group is cached.
    val chunks = footer.getBlocks.size
    assertTrue(footer.getBlocks.size >= 2, "the file should have several row groups")
    val before = DiskCache.global.columnChunkEntries()

    assertEquals((0L until 3000L).toList, readIds(conf, path, footer, stats))
    assertEquals(before + chunks, DiskCache.global.columnChunkEntries())
    assertTrue(DiskCache.global.columnChunkUsage() > 0)
    // The second read finds every chunk in the cache and decodes the pages it kept.
    assertEquals((0L until 3000L).toList, readIds(conf, path, footer, stats))
    assertEquals(before + chunks, DiskCache.global.columnChunkEntries())
  }

  @Test
  def footersAreKeptInTheUnifiedCache(): Unit = {
    val path = writeFile("footers")
    val conf = unifiedConf()
    val fetches = CachingParquetFooterReader.getNumFootersReadFromStorage
    val entries = DiskCache.global.footerEntries()
    val first = new FileStatsContainer()
    val rows = CachingParquetFileReader.readFooter(conf, path, first).parseMetadata().getBlocks
      .asScala.map(_.getRowCount)
    assertEquals(fetches + 1, CachingParquetFooterReader.getNumFootersReadFromStorage)
    assertEquals(entries + 1, DiskCache.global.footerEntries())
    assertFalse(first.isSetFromCache)

    val second = new FileStatsContainer()
    assertEquals(rows, CachingParquetFileReader.readFooter(conf, path, second).parseMetadata()
      .getBlocks.asScala.map(_.getRowCount))
    assertEquals(fetches + 1, CachingParquetFooterReader.getNumFootersReadFromStorage)
    assertTrue(second.isSetFromCache)
  }

  @Test
  def aFailedFetchLeavesTheEntryEmpty(): Unit = {
    val cache = DiskCache.global
    val handle = cache.pinRange("/fetch-fails", 1L, 0L, 4L)
    try {
      val failing = new DiskCache.GetOptions()
      failing.fetch = new DiskCache.Fetcher {
        override def fetch(w: DiskCache.Writer): Unit = throw new IOException("unreadable")
      }
      assertEquals("unreadable",
        assertThrows(classOf[IOException], () => cache.get(handle, failing)).getMessage)
      assertFalse(cache.has(handle))
      // Without a fetch callback an empty entry has no bytes to give.
      assertNull(cache.get(handle, new DiskCache.GetOptions()))

      val filling = new DiskCache.GetOptions()
      filling.fetch = new DiskCache.Fetcher {
        override def fetch(w: DiskCache.Writer): Unit = w.append("abcd".getBytes)
      }
      val bytes = cache.get(handle, filling)
      assertEquals("abcd", new String(Array.tabulate(bytes.remaining())(bytes.get)))
      assertTrue(cache.has(handle))
    } finally {
      cache.remove(handle)
      cache.unpin(handle)
    }
  }
}

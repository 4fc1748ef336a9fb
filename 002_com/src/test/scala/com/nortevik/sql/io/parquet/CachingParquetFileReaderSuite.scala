package com.nortevik.sql.io.parquet

import java.io.{File, IOException}
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.io.caching.CacheDiskManager
import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.metadata.ParquetMetadata
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

/**
 * The Parquet reader of the disk cache, in the executor of a session that the program builds:
 * the page cache that keeps the column chunks read, the footer cache, and the staleness check
 * that drops both once the file changes under them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CachingParquetFileReaderSuite {

  private var spark: SparkSession = _
  private var dir: File = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "CachingParquetFileReaderSuite")
    dir = Files.createTempDirectory("caching-parquet").toFile
  }

  @AfterAll
  def stopSession(): Unit = {
    spark.stop()
    FileUtils.deleteDirectory(dir)
  }

  /** Writes 3000 rows to one uncompressed Parquet file of several row groups. */
  private def writeFile(name: String): Path = new Path(DatabricksTestSession.writeSmallRowGroups(
    spark.range(0, 3000).selectExpr("id", "CAST(id AS STRING) AS s"), dir, name).getPath)

  /** The session's Hadoop conf with the disk cache on for local files. */
  private def cachingConf(settings: (String, String)*): Configuration = {
    val conf = spark.sessionState.newHadoopConf()
    conf.setBoolean(DatabricksSQLConf.IO_CACHE_ENABLED.key, true)
    conf.set(DatabricksSQLConf.IO_CACHE_PREFIX.key, "file")
    settings.foreach { case (k, v) => conf.set(k, v) }
    conf
  }

  /** The row counts of the row groups read through a new reader. */
  private def readRowGroups(
      conf: Configuration, path: Path, footer: ParquetMetadata, stats: FileStatsContainer)
    : Seq[Long] = {
    val reader = new CachingParquetFileReader(conf, footer, path, footer.getBlocks,
      footer.getFileMetaData.getSchema.getColumns, stats)
    try {
      Iterator.continually(reader.readNextRowGroup()).takeWhile(_ != null).map(_.getRowCount)
        .toList
    } finally {
      reader.close()
    }
  }

  /** The values of the `id` column, read in batches by the vectorized reader of the cache. */
  private def readIds(path: Path): Seq[Long] = {
    val reader = new DatabricksVectorizedParquetRecordReader()
    try {
      reader.initializeCached(path.toString, java.util.Arrays.asList("id"))
      val batch = reader.resultBatch()
      Iterator.continually(reader.nextBatch()).takeWhile(identity).flatMap { _ =>
        (0 until batch.numRows()).map(batch.column(0).getLong)
      }.toList
    } finally {
      reader.close()
    }
  }

  @Test
  def aSecondReadIsServedFromThePageCache(): Unit = {
    val path = writeFile("pages")
    val stats = new FileStatsContainer()
    val footer = CachingParquetFileReader.readFooter(spark.sessionState.newHadoopConf(), path,
      stats).parseMetadata()
    assertTrue(footer.getBlocks.size >= 2, "the file should have several row groups")
    val block = footer.getBlocks.get(1)
    val key = CachingParquetFileReader.generateEntryKey(path.toString,
      stats.getModificationTime, block.getStartingPos, block.getColumns.get(0).getPath)
    assertFalse(CachingPageReadStore.cache.entryExists(key))
    // The page cache of the JVM keeps its files in the cache directory made under the temp dir for
    // the first session; a test process sharing the temp dir may have removed it as obsolete.
    val diskManager = CachingPageReadStore.cache.diskMgr
    new CacheDiskManager(diskManager.baseDirs, diskManager.numLevels)

    val first = readIds(path)
    assertEquals((0L until 3000L).toList, first)
    // The chunks read are written to the cache by its writer threads.
    val deadline = System.currentTimeMillis() + 10000
    while (!CachingPageReadStore.cache.entryExists(key) && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
    }
    assertTrue(CachingPageReadStore.cache.entryExists(key))
    assertEquals(first, readIds(path))
  }

  @Test
  def footersAreCachedByPathAndModificationTime(): Unit = {
    val path = writeFile("footers")
    val conf = cachingConf()
    val before = CachingParquetFooterReader.getNumFootersReadFromStorage
    val first = new FileStatsContainer()
    val blocks = CachingParquetFileReader.readFooter(conf, path, first).parseMetadata().getBlocks
    assertEquals(before + 1, CachingParquetFooterReader.getNumFootersReadFromStorage)
    assertFalse(first.isSetFromCache)

    val second = new FileStatsContainer()
    assertEquals(blocks.asScala.map(_.getRowCount),
      CachingParquetFileReader.readFooter(conf, path, second).parseMetadata().getBlocks.asScala
        .map(_.getRowCount))
    assertEquals(before + 1, CachingParquetFooterReader.getNumFootersReadFromStorage)
    assertTrue(second.isSetFromCache)
    assertEquals(first.getModificationTime, second.getModificationTime)
  }

  @Test
  def aRewrittenFileIsFoundStale(): Unit = {
    val path = writeFile("stale")
    val conf = cachingConf(
      DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED.key -> "true")
    val footer = CachingParquetFileReader.readFooter(conf, path, new FileStatsContainer())
      .parseMetadata()
    val cached = new FileStatsContainer()
    CachingParquetFileReader.readFooter(conf, path, cached)
    assertTrue(cached.isSetFromCache)
    // A fresh file passes the check that closing the reader makes.
    assertEquals(3000L, readRowGroups(conf, path, footer, cached).sum)

    val fs = path.getFileSystem(conf)
    fs.setTimes(path, cached.getModificationTime + 60000, -1)
    val e = assertThrows(classOf[IOException], () => readRowGroups(conf, path, footer, cached))
    assertTrue(e.getMessage.startsWith("Disk cache contains a stale footer"), e.getMessage)
    // The stale footer is gone: the next read goes to the file and sees its new time.
    val reread = new FileStatsContainer()
    CachingParquetFileReader.readFooter(conf, path, reread)
    assertFalse(reread.isSetFromCache)
    assertEquals(cached.getModificationTime + 60000, reread.getModificationTime)
  }
}

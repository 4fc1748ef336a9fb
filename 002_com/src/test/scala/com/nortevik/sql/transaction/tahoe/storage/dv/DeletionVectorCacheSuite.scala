/*
 * Writes deletion vectors to a file through the store and reads them back, directly or through
 * CachingDVStore over a memory or a disk cache. writeFile gives a file of two vectors and the
 * range of each. The caches hold the whole file under its path, and each range is sliced from it,
 * with the read reporting a miss or the cache that hit. Further tests cover a writer that fills
 * the cache, eviction by size and by age, and the refusal of a corrupted file.
 */
package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

import com.google.common.base.Ticker
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * Deletion vector files written and read through the store, and the memory and disk caches in
 * front of it.
 */
class DeletionVectorCacheSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("DeletionVectorCacheSuite")
    .set("spark.ui.enabled", "false"))

  /** The settings of the session's caches, as the cluster sets them. */
  private val cacheConf = new SparkConf()
    .set("spark.databricks.delta.deletionVectors.memCache.maxSizePerCore", "1048576")
    .set("spark.databricks.delta.deletionVectors.diskCache.maxSize", "1048576")

  private val first = Array[Byte](1, 2, 3, 4, 5)
  /**
   * The two vectors have different lengths and contents, so a wrong slice shows in the comparison.
   */
  private val second = Array[Byte](9, 8, 7)

  /** Writes a file of the two deletion vectors; returns the store, the path and their ranges. */
  private def writeFile()
    : (DeletionVectorStoreEdge, Path, Seq[DeletionVectorStore.DVRangeDescriptor]) = {
    val store = DeletionVectorStoreEdge.createInstance(session().sessionState.newHadoopConf())
    val path = new Path(Files.createTempDirectory("dv").toUri.toString, "deletion_vector_1.bin")
    val writer = store.createWriter(store.pathWithFileSystem(path))
    // Each write returns that vector's range; the writer is closed even if a write throws.
    val ranges = try Seq(writer.write(first), writer.write(second)) finally writer.close()
    (store, store.pathWithFileSystem(path).path, ranges)
  }

  private def cachingStore[T](
      store: DeletionVectorStoreEdge,
      cache: DeletionVectorCache[T]): CachingDVStore[T] =
    // verify = true is the setting under which the cached ranges are checked against the store, as
    // the first test states.
    new CachingDVStore[T](store, cache, DeletionVectorCacheConfig(enabled = true, verify = true)) {}

  @Test
  def theSessionsMemoryCacheServesRepeatedReads(): Unit = {
    val (store, path, ranges) = writeFile()
    // Makes sure a session exists before the memory cache is set up.
    session()
    val cache = GlobalDeletionVectorCaches.initMemCache(cacheConf)
    // The first read of the file is a miss and fills the cache; the second is served from memory.
    assertEquals(DVReadCacheStatus.CACHE_MISS, cache.getOrCreate(path, None, store).cacheStatus)
    val hit = cache.getOrCreate(path, None, store)
    assertEquals(DVReadCacheStatus.MEM_CACHE_HIT, hit.cacheStatus)
    // The cached buffer starts with the file's format version byte, so it holds the whole file,
    // not one range.
    assertEquals(DeletionVectorStoreEdge.DV_FILE_FORMAT_VERSION_ID_V1, hit.buffer.head)
    // The cache's size is exactly the one cached file's length.
    assertEquals(hit.buffer.length.toLong, cache.getCacheSizeInBytes)

    // Ranges are sliced from the cached file and checked against the store on every hit.
    val caching = cachingStore(store, cache)
    // The second range is sliced from the file that is already cached, with no new read of the
    // store.
    val read = caching.readRange(path, ranges(1).offset, ranges(1).length)
    assertEquals(DVReadCacheStatus.MEM_CACHE_HIT, read.cacheStatus)
    assertArrayEquals(second, read.buffer)
    assertArrayEquals(first, store.readRange(path, ranges.head.offset, first.length).buffer)
    cache.invalidateAll()
    assertEquals(0L, cache.getCacheSizeInBytes)
  }

  @Test
  def theDiskCacheKeepsFilesOnLocalDisk(): Unit = {
    val (store, path, ranges) = writeFile()
    val diskCache = GlobalDeletionVectorCaches.initDiskCache(cacheConf)
    val caching = cachingStore(store, diskCache)
    // The miss caches the whole file, so the next read of another range in the same file hits on
    // disk.
    val miss = caching.readRange(path, ranges.head.offset, first.length)
    assertEquals(DVReadCacheStatus.CACHE_MISS, miss.cacheStatus)
    assertArrayEquals(first, miss.buffer)
    val hit = caching.readRange(path, ranges(1).offset, second.length)
    assertEquals(DVReadCacheStatus.DISK_CACHE_HIT, hit.cacheStatus)
    assertArrayEquals(second, hit.buffer)
    // The disk cache holds exactly the file's size in bytes.
    assertEquals(Files.size(new java.io.File(path.toUri).toPath), diskCache.getCacheSizeInBytes)
    diskCache.invalidateAll()
    assertEquals(0L, diskCache.getCacheSizeInBytes)
  }

  @Test
  def aCachingWriterFillsTheCache(): Unit = {
    val store = DeletionVectorStoreEdge.createInstance(session().sessionState.newHadoopConf())
    // A 1 MiB limit and no expiry.
    val cache = new DeletionVectorMemCache(1 << 20, None)
    // Reading does not fill the cache under DISABLED, so the hit below can only come from the
    // writer.
    val config = DeletionVectorCacheConfig.DISABLED
    val caching = new CachingDVStore[Array[Byte]](store, cache, config) {
      override def createWriter(
          path: com.nortevik.sql.transaction.tahoe.util.PathWithFileSystem)
        : DeletionVectorStore.Writer = createCachingWriter(path)
    }
    val path = store.pathWithFileSystem(
      new Path(Files.createTempDirectory("dv").toUri.toString, "deletion_vector_2.bin")).path
    val writer = caching.createWriter(store.pathWithFileSystem(path))
    val range = try writer.write(first) finally writer.close()
    val read = caching.readRange(path, range.offset, first.length)
    // The first read after the write is already a hit, so the writer put the bytes into the cache.
    assertEquals(DVReadCacheStatus.MEM_CACHE_HIT, read.cacheStatus)
    assertArrayEquals(first, read.buffer)
  }

  @Test
  def entriesLeaveBySizeAndByAge(): Unit = {
    val (store, path, _) = writeFile()
    // A 4-byte limit is below the file's size, which holds a 5-byte vector on its own.
    val tooSmall = new DeletionVectorMemCache(4, None)
    tooSmall.getOrCreate(path, None, store)
    tooSmall.cleanUp()
    // After cleanUp the oversized entry is gone, counted in both entries and bytes.
    assertEquals(0L, tooSmall.getNumEntries)
    assertEquals(0L, tooSmall.getCacheSizeInBytes)

    val nanos = new AtomicLong(0L)
    // The fake ticker moves only when nanos is changed, so the entry ages exactly when the test
    // says.
    val ticker = new Ticker { override def read(): Long = nanos.get }
    val aging = new DeletionVectorMemCache(1 << 20, Some(60L), ticker = Some(ticker))
    aging.getOrCreate(path, None, store)
    assertEquals(1L, aging.getNumEntries)
    // 61 seconds of ticker time, past the limit of 60 given above.
    nanos.addAndGet(61L * 1000 * 1000 * 1000)
    aging.cleanUp()
    assertEquals(0L, aging.getNumEntries)
    // An age limit of zero is rejected when the cache is built.
    assertThrows(classOf[IllegalArgumentException],
      () => new DeletionVectorMemCache(1 << 20, Some(0L)))
  }

  @Test
  def aCorruptDeletionVectorIsRefused(): Unit = {
    val (store, path, ranges) = writeFile()
    val file = new java.io.File(path.toUri)
    val bytes = Files.readAllBytes(file.toPath)
    // Changes a byte four past the first range's offset.
    bytes(ranges.head.offset + 4) = 42
    Files.write(file.toPath, bytes)
    // Without the file system's own checksum file, the store's checksum is the one to catch it.
    new java.io.File(file.getParent, s".${file.getName}.crc").delete()
    assertThrows(classOf[IOException],
      () => store.readRange(path, ranges.head.offset, first.length))
    // A shorter read starting at the same offset fails as well.
    assertThrows(classOf[IOException], () => store.readRange(path, ranges.head.offset, 3))
  }
}

/*
 * Tests NativeIOBroker against one local Spark session, which is started before all tests and
 * stopped after them. Two tests build brokers from the session's Hadoop conf. They check that the
 * disk-cache context follows the unified-cache flag and that a pinned footer entry is fetched only
 * once. Two more build brokers on a fresh Configuration and read a temporary file's status and a
 * byte range through off-heap memory allocated with Platform. Each test closes its broker in a
 * finally block, and the file-reading tests also free their native memory there.
 */
package com.nortevik.photon

import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration

import com.nortevik.sql.{DatabricksStaticSQLConf, DatabricksTestSession}
import com.nortevik.sql.io.caching.DiskCache
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.unsafe.Platform

/**
 * The file reads and the disk cache that the IO broker gives the native engine of a scan, in a
 * session that the program builds: the engine pins its entries in the cache and fills their misses
 * through a fetch.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NativeIOBrokerSuite {

  /**
   * Assigned in startSession before any test runs. The per-class lifecycle lets BeforeAll and
   * AfterAll be instance methods that share this field.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // One local worker thread; the broker tests take their Hadoop conf from this session.
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "NativeIOBrokerSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** A broker as a scan makes one, in testing mode, on the session's Hadoop conf. */
  private def broker(unified: Boolean): NativeIOBroker = {
    // A new Hadoop conf for each broker, so setting the unified-cache flag here leaves the
    // session's own settings alone.
    val conf = spark.sessionState.newHadoopConf()
    conf.setBoolean(DatabricksStaticSQLConf.IO_UNIFIED_CACHE_ENABLED.key, unified)
    new NativeIOBroker(
      new NativeIOBrokerMetrics(None, None, None, None, None, None, None), conf, true)
  }

  @Test
  def theEngineFillsAFooterEntryOnceThroughTheBrokersCache(): Unit = {
    val io = broker(unified = true)
    try {
      val context = io.getDiskCacheContext()
      assertTrue(context.enabled)
      assertSame(DiskCache.global, context.cache)
      // The footer count before the pin is the baseline. One fill must add exactly one entry, and
      // removing it must bring the count back.
      val footers = context.cache.footerEntries()
      // Pins the metadata entry for path /f with 1L. The handle stays pinned until unpin runs in
      // the finally block below.
      val handle = context.cache.pinMetadata("/f", 1L)
      try {
        val opts = new DiskCache.GetOptions()
        opts.observe = context.observe
        var fetches = 0
        // The fetcher is the miss path: it counts its calls and writes the entry's bytes through
        // the cache's Writer.
        opts.fetch = new DiskCache.Fetcher {
          override def fetch(w: DiskCache.Writer): Unit = {
            fetches += 1
            w.append("footer".getBytes)
          }
        }
        // Two gets on one handle. The first misses and fetches, and the second is served from the
        // filled entry, so both read footer while fetches stays at 1. Each buffer's remaining
        // bytes are copied by absolute index.
        val bytes = Seq(context.cache.get(handle, opts), context.cache.get(handle, opts))
          .map(b => new String(Array.tabulate(b.remaining())(b.get)))
        assertEquals(Seq("footer", "footer"), bytes)
        assertEquals(1, fetches)
        assertEquals(footers + 1, context.cache.footerEntries())
      } finally {
        // Removes the entry and then releases the pin, which restores the shared global cache's
        // footer count that is checked after this block.
        context.cache.remove(handle)
        context.cache.unpin(handle)
      }
      assertEquals(footers, context.cache.footerEntries())
    } finally {
      io.close()
    }
  }

  @Test
  def theCacheIsOffForTheEngineWithoutTheUnifiedCache(): Unit = {
    // The same construction with unified set to false gives a disabled context.
    val io = broker(unified = false)
    try {
      assertFalse(io.getDiskCacheContext().enabled)
    } finally {
      io.close()
    }
  }

  @Test
  def theStatusAndARangeOfAFileComeBackThroughNativeMemory(): Unit = {
    val file = Files.createTempFile("broker", ".bin")
    Files.write(file, "hello world".getBytes(UTF_8))
    val metrics = new NativeIOBrokerMetrics(None, None, None, None, None, None, None)
    val broker = new NativeIOBroker(metrics, new Configuration(), true)
    // 24 bytes hold three 8-byte outputs of getFileStatus at offsets 0, 8 and 16. These are the
    // length, the modification time in milliseconds, and the value later passed as the first
    // argument of readRangeRequest.
    val out = Platform.allocateMemory(24)
    try {
      // The status is written into the native memory at the three addresses instead of being
      // returned.
      broker.getFileStatus(file.toUri.toString, out, out + 8, out + 16)
      assertEquals(11L, Platform.getLong(null, out))
      assertEquals(Files.getLastModifiedTime(file).toMillis, Platform.getLong(null, out + 8))

      val buffer = ByteBuffer.allocateDirect(5)
      // With 6 as the second argument and a 5-byte buffer, the expected text is world, which is
      // bytes 6 through 10 of hello world.
      val request = broker.readRangeRequest(Platform.getLong(null, out + 16), 6, buffer)
      // The buffer is flipped only after consuming, so consuming the request is what fills it.
      broker.consumeReadRangeRequest(request)
      buffer.flip()
      val bytes = new Array[Byte](5)
      buffer.get(bytes)
      assertEquals("world", new String(bytes, UTF_8))
    } finally {
      Platform.freeMemory(out)
      broker.close()
    }
  }

  @Test
  def aMissingFileIsReportedAsNotFound(): Unit = {
    val file = Files.createTempFile("broker", ".bin")
    // Creating and then deleting the temp file gives a URI that names no existing file.
    Files.delete(file)
    val broker = new NativeIOBroker(
      new NativeIOBrokerMetrics(None, None, None, None, None, None, None), new Configuration(), true)
    val out = Platform.allocateMemory(24)
    try {
      // getFileStatus reports the missing file by throwing FileNotFoundException, and nothing is
      // read from out.
      assertThrows(classOf[FileNotFoundException],
        () => broker.getFileStatus(file.toUri.toString, out, out + 8, out + 16))
    } finally {
      Platform.freeMemory(out)
      broker.close()
    }
  }
}

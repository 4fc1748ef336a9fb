/*
 * Tests the result cache tiers against an in-memory store. HybridResultRemoteCache stores offered
 * results through a CacheStorageHandler into the MapUrlHandler map, off the calling thread. A
 * lookup finds an entry by canonical plan, confs and table versions, and the tests wait on the
 * insert counters before looking up. The last two tests use LocalResultCache and
 * TwoLevelResultCache under a SparkContext and a SQLConf with result caching on.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContext
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.{Alias, Literal}
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, LogicalPlan, Project}
import org.apache.spark.sql.execution.qrc._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.ManualClock

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.cloudfetch.{CloudPresignedUrlHandler, FileNotFoundException}
import com.nortevik.sql.execution.arrowcollect._

/**
 * The remote tier of the result cache over a cloud store of presigned URLs, here a map.
 */
class HybridResultRemoteCacheSuite {

  /** The cloud store behind the presigned URLs: files in a map. */
  private class MapUrlHandler extends CloudPresignedUrlHandler {
    /**
     * Path to content; the cache's insert threads write it while the test reads its keys.
     */
    val files = new ConcurrentHashMap[String, Array[Byte]]()

    override def write(content: Array[Byte], retainUntil: Option[Instant]): (String, Int) =
      // A write without a path gets a fresh path of results/ plus a random UUID.
      write("results/" + UUID.randomUUID(), content)

    /**
     * Stores or replaces the content at that path and returns the path with 1 as the second value.
     */
    override def write(filePath: String, content: Array[Byte]): (String, Int) = {
      files.put(filePath, content)
      (filePath, 1)
    }

    /**
     * A missing path throws FileNotFoundException rather than returning empty content.
     */
    override def read(secretFilePath: String): (Array[Byte], Int) =
      Option(files.get(secretFilePath)).map((_, 1))
        .getOrElse(throw new FileNotFoundException(secretFilePath))
  }

  /**
   * Wraps batches as a non-cloud hybrid result: row count and byte totals are sums over the
   * batches, the cloud view throws, and the file and upload counters are zero. The hybrid result
   * reports compressed bytes as its total data, while the inner Arrow result reports uncompressed
   * bytes.
   */
  private def inlineResult(batches: Seq[ArrowBatch]): HybridCloudStoreSparkResult = {
    val arrow = new ArrowBatchSparkResult {
      override def totalUncompressedBytesCollected: Long = batches.map(_.uncompressedBytes).sum
      override def totalCompressedBytesCollected: Long = batches.map(_.compressedBytes).sum
      override def partitionBuckets: Map[Long, Int] = Map.empty
      override def length: Int = batches.map(_.rowCount).sum
      override def getTotalDataCollected: Long = totalUncompressedBytesCollected
      override def toArray: Array[ArrowBatch] = batches.toArray
      override def iterator: java.util.Iterator[ArrowBatch] = batches.iterator.asJava
      override def close(): Unit = {}
    }
    new HybridCloudStoreSparkResult {
      override def isCloudResult: Boolean = false
      override def getAsArrowResults: ArrowBatchSparkResult = arrow
      override def getAsCloudResults: CloudStoreSparkResult = throw new IllegalStateException
      override def totalFilesCollected: Long = 0
      override def totalUncompressedBytesCollected: Long = arrow.totalUncompressedBytesCollected
      override def totalCompressedBytesCollected: Long = arrow.totalCompressedBytesCollected
      override def numAvoidedCloudFetchFiles: Int = 0
      override def numAvoidedCloudFetchFilesOnDriver: Int = 0
      override def totalRawBytesUploadedFromDriver: Long = 0
      override def numTaskUploadsFromDriver: Int = 0
      override def totalUploadDriverLatency: Long = 0
      override def partitionBuckets: Map[Long, Int] = Map.empty
      override def length: Int = arrow.length
      override def getTotalDataCollected: Long = totalCompressedBytesCollected
      override def toArray: Array[BatchedResult] = batches.toArray
      override def iterator: java.util.Iterator[BatchedResult] =
        batches.iterator.map(b => b: BatchedResult).asJava
      override def close(): Unit = {}
    }
  }

  /**
   * A one-column projection over an empty local relation; each test caches and looks up this plan.
   */
  private val plan: LogicalPlan =
    Project(Seq(Alias(Literal(1), "one")()), LocalRelation())
  private val format = HybridCloudStoreFormat(CsvResultOptions(header = true))
  private val tables = Map(TableIdentifier("t", Some("db")) -> 3L)

  /**
   * maxInline caps inline result size; the default 1 << 20 = 1048576 is far above the test
   * batches.
   */
  private def newCache(handler: MapUrlHandler, clock: ManualClock, maxInline: Long = 1 << 20) =
    new HybridResultRemoteCache("gitHash", new CacheStorageHandler(handler),
      RemoteResultCache.QRC_METADATA_DIRECTORY, 4, maxInline, 3600, clock)

  /**
   * Polls every 10 ms until successful plus failed inserts reach n or 10 seconds pass. On timeout
   * it just returns, and the following assertions fail.
   */
  private def waitForInserts(cache: HybridResultRemoteCache, n: Long): Unit = {
    val deadline = System.currentTimeMillis() + 10000
    while (cache.Stats.successfulInserts.get() + cache.Stats.failedInserts.get() < n &&
        System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
    }
  }

  @Test
  def aCachedInlineResultIsFoundByTheNextLookup(): Unit = {
    val handler = new MapUrlHandler
    val cache = newCache(handler, new ManualClock(1000))
    try {
      val batches =
        Seq(ArrowBatch(2, 3, 3, Array[Byte](1, 2, 3)), ArrowBatch(1, 2, 2, Array[Byte](4, 5)))
      val wrapped = format.toCachedResult(inlineResult(batches))
      wrapped.increaseRefCount()
      val canonical = Canonicalized(plan)
      // The remote tier's offer itself returns None; the insert completes later, hence the wait.
      assertEquals(None, cache.tryCacheResult(plan, canonical, CacheEligibility.CacheEligible,
        tables, Some("confs"), format, wrapped, 42L, "exec1", "group1"))
      waitForInserts(cache, 1)
      assertEquals(1L, cache.Stats.successfulInserts.get())
      // The entry's metadata lands under the qrc_metadata/ prefix of the store.
      assertTrue(handler.files.keySet().asScala.exists(_.startsWith("qrc_metadata/")))

      // A fresh Canonicalized of the same plan, with other execution and group IDs, still hits,
      // because the confs and table versions match.
      val found = cache.lookupCachedResult(plan, Canonicalized(plan), tables, Some("confs"),
        format, "exec2", "group2")
      // The duration passed at insert, 42, comes back with the entry.
      assertEquals(42L, found.executionDuration)
      val result = found.result.get
      assertFalse(result.isCloudResult)
      // Three rows over both batches, with the payload bytes in their original order.
      assertEquals(3, result.length)
      assertEquals(Seq(Seq[Byte](1, 2, 3), Seq[Byte](4, 5)),
        result.getAsArrowResults.toArray.map(_.batch.toSeq).toSeq)
      assertEquals(1L, cache.Stats.cacheHits.get())
    } finally {
      cache.stop()
    }
  }

  @Test
  def lookupsMissForOtherConfsStaleEntriesAndChangedTables(): Unit = {
    val handler = new MapUrlHandler
    val clock = new ManualClock(1000)
    val cache = newCache(handler, clock)
    try {
      val wrapped = format.toCachedResult(inlineResult(Seq(ArrowBatch(1, 1, 1, Array[Byte](7)))))
      wrapped.increaseRefCount()
      cache.tryCacheResult(plan, Canonicalized(plan), CacheEligibility.CacheEligible, tables,
        None, format, wrapped, 5L, "exec1", "group1")
      waitForInserts(cache, 1)

      def lookup(confs: Option[String], versions: Map[TableIdentifier, Long]) =
        cache.lookupCachedResult(plan, Canonicalized(plan), versions, confs, format, "e", "g")

      // Confs Some("other") against an entry stored with None find no metadata, so the reason is
      // MissingMetadata.
      assertEquals(Some(RemoteCacheMissReason.MissingMetadata),
        lookup(Some("other"), tables).remoteCacheMissReason)
      // Table t at version 4 instead of the stored 3 likewise finds no metadata.
      assertEquals(Some(RemoteCacheMissReason.MissingMetadata),
        lookup(None, Map(TableIdentifier("t", Some("db")) -> 4L)).remoteCacheMissReason)
      // The exact confs and versions still hit before the clock moves.
      assertTrue(lookup(None, tables).result.isDefined)
      // Advancing the clock 3601 seconds turns the same lookup into a StaleMetadata miss, distinct
      // from missing metadata.
      clock.advance(3601 * 1000L)
      assertEquals(Some(RemoteCacheMissReason.StaleMetadata),
        lookup(None, tables).remoteCacheMissReason)
    } finally {
      cache.stop()
    }
  }

  @Test
  def tooLargeInlineResultsAreNotUploaded(): Unit = {
    val handler = new MapUrlHandler
    // A maxInline of 2 against a single 3-byte batch.
    val cache = newCache(handler, new ManualClock(0), maxInline = 2)
    try {
      val wrapped = format.toCachedResult(
        inlineResult(Seq(ArrowBatch(1, 3, 3, Array[Byte](1, 2, 3)))))
      wrapped.increaseRefCount()
      // The cache tags the logical plan it is given, here a clone, with the reason it won't
      // upload.
      val logical = plan.clone()
      cache.tryCacheResult(logical, Canonicalized(plan), CacheEligibility.CacheEligible, tables,
        None, format, wrapped, 5L, "exec1", "group1")
      // The refusal shows only as the InlineResultSize tag, and nothing reaches the store.
      assertEquals(Some(CacheEligibility.InlineResultSize),
        logical.getTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY))
      assertTrue(handler.files.isEmpty)
    } finally {
      cache.stop()
    }
  }

  @Test
  def aLocalLookupOfOtherTableVersionsLeavesTheEntryFree(): Unit = {
    val active = SparkContext.getActive
    // Reuses an active SparkContext or starts a local one; finally stops it only if this test
    // started it.
    val sc = active.getOrElse(new SparkContext("local[1]", "HybridResultRemoteCacheSuite"))
    val conf = new SQLConf
    conf.setConf(DatabricksSQLConf.RESULT_CACHING_ENABLED, true)
    // Result caching is on only inside this SQLConf block.
    try SQLConf.withExistingConf(conf) {
      val cache = new LocalResultCache(sc, new ManualClock(1000))
      cache.tryCacheResult(plan, Canonicalized(plan), CacheEligibility.CacheEligible, tables, None,
        format, format.toCachedResult(inlineResult(Nil)), 5L, "exec1", "group1")
      def lookup(versions: Map[TableIdentifier, Long]) = cache.lookupCachedResult(plan,
        Canonicalized(plan), CacheEligibility.CacheEligible, versions, None, format, "e", "g")

      // Version 4 against the cached 3 misses, and the miss leaves no reference held and no hit
      // counted.
      assertEquals(None, lookup(Map(TableIdentifier("t", Some("db")) -> 4L)).result)
      assertEquals(0, cache.totalNumRefs())
      assertEquals(0L, cache.totalCacheHits())
      // The stored versions still hit afterwards, so the miss left the entry in place.
      assertTrue(lookup(tables).result.isDefined)
    } finally {
      if (active.isEmpty) sc.stop()
    }
  }

  @Test
  def theTwoLevelCacheGivesNoResultWhenItsLocalTierDeclinesIt(): Unit = {
    val active = SparkContext.getActive
    val sc = active.getOrElse(new SparkContext("local[1]", "HybridResultRemoteCacheSuite"))
    val conf = new SQLConf
    conf.setConf(DatabricksSQLConf.RESULT_CACHING_ENABLED, true)
    try SQLConf.withExistingConf(conf) {
      val cache = new TwoLevelResultCache(sc, new ManualClock(1000))
      def offer(eligibility: CacheEligibility.Result) = cache.tryCacheResult(plan,
        Canonicalized(plan), eligibility, tables, None, format,
        format.toCachedResult(inlineResult(Nil)), 5L, "exec1", "group1")

      // An offer marked NonDeterministic yields None, while an eligible one yields a result.
      assertEquals(None, offer(CacheEligibility.NonDeterministic))
      assertTrue(offer(CacheEligibility.CacheEligible).isDefined)
    } finally {
      if (active.isEmpty) sc.stop()
    }
  }
}

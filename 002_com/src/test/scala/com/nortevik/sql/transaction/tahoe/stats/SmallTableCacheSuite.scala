package com.nortevik.sql.transaction.tahoe.stats

import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.SmallTableCache.DatasetRefCacheWithWeight
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SQLConf

/**
 * The small-table DataFrame cache keyed by snapshot, bounded by the entries' total weight.
 */
class SmallTableCacheSuite {

  @Test
  def evictsEntriesBeyondTheConfiguredWeight(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("SmallTableCacheSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    val conf = new SQLConf
    conf.setConf(DeltaSQLConf.DELTA_SMALLTABLE_CACHE_SIZE, 10L)
    conf.setConfString(DeltaSQLConf.DELTA_SMALLTABLE_CACHE_CONCURRENCY_LEVEL.key, "1")
    val cache = SmallTableCache.getOrCreateCache(conf)
    assertSame(cache, SmallTableCache.getOrCreateCache(new SQLConf))

    val snapshot = DeltaLog.forTable(spark, Files.createTempDirectory("small-table").toString)
      .update()
    val df = spark.range(3).toDF()
    cache.put(snapshot -> true, DatasetRefCacheWithWeight(df, 4))
    cache.put(snapshot -> false, DatasetRefCacheWithWeight(df, 5))
    assertEquals(2L, SmallTableCache.size())

    // An entry heavier than the whole cache does not stay.
    val heavy = DeltaLog.forTable(spark, Files.createTempDirectory("small-table").toString)
      .update()
    cache.put(heavy -> true, DatasetRefCacheWithWeight(df, 11))
    assertNull(cache.getIfPresent(heavy -> true))

    SmallTableCache.invalidate(snapshot)
    assertEquals(0L, SmallTableCache.size())
  }
}

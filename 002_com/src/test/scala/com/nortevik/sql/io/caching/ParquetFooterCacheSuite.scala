package com.nortevik.sql.io.caching

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The legacy footer store keeps footer bytes with their modification time in RocksDB, within its
 * size limit.
 */
class ParquetFooterCacheSuite {

  @Test
  def footersAreStoredWithinTheSizeLimit(): Unit = {
    val cache = new ParquetFooterCache
    cache.put("/t/a.parquet", Array[Byte](1, 2, 3), 100L, 42L)
    val entry = cache.get("/t/a.parquet")
    assertArrayEquals(Array[Byte](1, 2, 3), entry.value)
    assertEquals(42L, entry.modificationTime)
    assertEquals(11L, cache.sizeInBytes)

    // A second put of the same key and a put past the limit are both dropped.
    cache.put("/t/a.parquet", Array[Byte](9), 100L, 43L)
    cache.put("/t/b.parquet", new Array[Byte](90), 100L, 1L)
    assertEquals(42L, cache.get("/t/a.parquet").modificationTime)
    assertFalse(cache.containsKey("/t/b.parquet"))

    cache.removeAll()
    assertEquals(0L, cache.sizeInBytes)
    assertFalse(cache.containsKey("/t/a.parquet"))
  }

  @Test
  def removedFootersGiveTheirSizeBack(): Unit = {
    val cache = new ParquetFooterCache
    cache.put("/t/c.parquet", new Array[Byte](12), 20L, 1L)
    cache.remove("/t/c.parquet")
    assertEquals(0L, cache.sizeInBytes)
    cache.put("/t/d.parquet", new Array[Byte](12), 20L, 2L)
    assertTrue(cache.containsKey("/t/d.parquet"))
    cache.removeAll()
  }
}

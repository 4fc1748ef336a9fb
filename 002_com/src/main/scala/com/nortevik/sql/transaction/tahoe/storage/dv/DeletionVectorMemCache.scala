/*
 * Caches deletion-vector bytes as the arrays themselves, weighted by their length. A read returns
 * either the stored array or a sliced copy of the requested range.
 */
package com.nortevik.sql.transaction.tahoe.storage.dv

import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorCache.{CacheKey, CacheValue}
import com.google.common.base.Ticker

/** Stores DV data in byte arrays in memory */
private[nortevik] class DeletionVectorMemCache(
    maxSize: Long,
    ttlSeconds: Option[Long],
    concurrencyLevel: Option[Int] = None,
    executor: Option[DVCacheExecutor] = None,
    ticker: Option[Ticker] = None
) extends DeletionVectorCache[Array[Byte]](
    maxSize, ttlSeconds, concurrencyLevel, executor, ticker) {

  override val name: String = "Memory Cache"

  override protected def getEntryWeight(entry: CacheEntry): Int = entry.length

  override protected def createEntry(
    key: CacheKey,
    value: CacheValue
  ): CacheValue = value

  override protected def loadFromCacheEntry(
    entry: CacheEntry,
    range: Option[DeletionVectorRange]
  ): DVReadResult = {
    val buffer = range match {
      // slice copies the elements from offset up to offset + size. For offset 2 and size 3, that
      // is elements 2, 3 and 4.
      case Some(DeletionVectorRange(offset, size)) => entry.slice(offset, offset + size)
      // The stored array is returned as is, not copied.
      case None => entry
    }
    DVReadResult(buffer, DVReadCacheStatus.MEM_CACHE_HIT)
  }
}

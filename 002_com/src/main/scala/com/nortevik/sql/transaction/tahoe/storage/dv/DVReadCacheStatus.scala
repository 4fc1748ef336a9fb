package com.nortevik.sql.transaction.tahoe.storage.dv

/** Where the bytes of a deletion vector read came from: the storage or one of the DV caches. */
object DVReadCacheStatus extends Enumeration {
  type DVReadCacheStatus = Value

  val CACHE_MISS, MEM_CACHE_HIT, DISK_CACHE_HIT = Value
}

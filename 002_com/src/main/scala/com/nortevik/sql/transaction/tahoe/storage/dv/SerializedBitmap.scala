package com.nortevik.sql.transaction.tahoe.storage.dv

/**
 * The serialized bytes of a deletion vector bitmap, in a stable format that another node can
 * deserialize, with the cache status and the time of the read that produced them.
 */
case class SerializedBitmap(
    buffer: Array[Byte],
    cacheStatus: DVReadCacheStatus.Value,
    readTimeNs: Long)

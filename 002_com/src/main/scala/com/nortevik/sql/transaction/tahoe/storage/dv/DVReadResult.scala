package com.nortevik.sql.transaction.tahoe.storage.dv

/** The bytes of a deletion vector read and where they came from. */
case class DVReadResult(buffer: Array[Byte], cacheStatus: DVReadCacheStatus.Value)

package com.nortevik.sql.transaction.tahoe.storage.dv

/** Entry used in [[DeletionVectorDiskCache]] */
private[dv] case class DiskCacheEntry(fileId: Long, size: Int)

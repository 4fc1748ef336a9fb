package com.nortevik.sql.transaction.tahoe.storage.dv

/**
 * How a deletion vector store caches what it reads.
 *
 * @param enabled whether reads go through a cache.
 * @param verify whether every cache hit is read again from the store and compared.
 */
case class DeletionVectorCacheConfig(enabled: Boolean, verify: Boolean)

object DeletionVectorCacheConfig {
  /** Reads go to the store alone. */
  val DISABLED: DeletionVectorCacheConfig =
    DeletionVectorCacheConfig(enabled = false, verify = false)
}

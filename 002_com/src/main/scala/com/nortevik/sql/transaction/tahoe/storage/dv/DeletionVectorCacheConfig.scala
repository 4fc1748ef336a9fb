package com.nortevik.sql.transaction.tahoe.storage.dv

import org.apache.hadoop.conf.Configuration

import com.nortevik.sql.io.caching.CachingUtils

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

  /** Deletion vectors are cached where the Parquet disk cache is on in `hadoopConf`. */
  def fromHadoopConf(hadoopConf: Configuration): DeletionVectorCacheConfig =
    if (CachingUtils.isParquetCachingOn(hadoopConf)) {
      DeletionVectorCacheConfig(enabled = true, verify = false)
    } else {
      DISABLED
    }
}

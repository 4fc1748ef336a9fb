/*
 * Caches Parquet footer bytes in a RocksDB-backed external map keyed by string, storing each entry
 * as the footer bytes followed by an 8-byte modification time. An AtomicLong keeps the summed
 * entry sizes. put, remove and removeAll update that total under the instance lock, so a put is
 * refused once a caller-given limit would be passed. get and containsKey read the map without the
 * lock.
 */
package com.nortevik.sql.io.caching

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import com.nortevik.sql.util.{ExternalMap, RocksDBExternalMap}

class ParquetFooterCache {

  val NUM_BYTES_LONG = java.lang.Long.BYTES

  case class FooterCacheEntry(value: Array[Byte], modificationTime: Long) {
    /**
     * For a 100-byte footer this gives 108.
     */
    val sizeInBytes: Int = value.length + NUM_BYTES_LONG // Footer Size + an 8 byte long
    def serialize(): Array[Byte] = {
      val byteBuffer = ByteBuffer.allocate(sizeInBytes)
      byteBuffer.put(value)
      byteBuffer.putLong(modificationTime)
      byteBuffer.array()
    }
  }

  // The footer bytes are followed by the modification time as a trailing long.
  def deserialize(bytes: Array[Byte]): FooterCacheEntry = {
    val value = bytes.slice(0, bytes.length - NUM_BYTES_LONG)
    val modificationTime = ByteBuffer.wrap(bytes, bytes.length - NUM_BYTES_LONG, NUM_BYTES_LONG).getLong
    new FooterCacheEntry(value, modificationTime)
  }

  /**
   * Lazy, so the cache directory and RocksDB store are created only on first use.
   */
  private lazy val map: ExternalMap[String, FooterCacheEntry] = {
    val path = CachingUtils.createMetadataCacheDirectory()
    new RocksDBExternalMap[String, FooterCacheEntry](
      path = path.getAbsolutePath,
      keySerializer = _.getBytes,
      valueSerializer = _.serialize(),
      valueDeserializer = deserialize)
  }

  private val cacheSize = new AtomicLong()

  def get(key: String): FooterCacheEntry = map.get(key)

  def remove(key: String): Unit = this.synchronized {
    if (map.containsKey(key)) {
      // The entry's size must be read before removal, while it still exists.
      cacheSize.addAndGet(-map.get(key).sizeInBytes)
      map.remove(key)
    }
  }

  def removeAll(): Unit = this.synchronized {
    cacheSize.set(0L)
    map.clear()
  }

  def containsKey(key: String): Boolean = map.containsKey(key)

  def put(
      key: String,
      value: Array[Byte],
      maxSize: Long,
      modificationTime: Long): Unit = this.synchronized {
    val entry = FooterCacheEntry(value, modificationTime)
    // An existing key is never overwritten, and over-limit puts are silently dropped: with 900
    // cached, a 108-byte entry and maxSize 1000, 1008 exceeds the limit and nothing is stored.
    if (cacheSize.get() + entry.sizeInBytes <= maxSize && !map.containsKey(key)) {
      map.put(key, entry)
      cacheSize.addAndGet(entry.sizeInBytes)
    }
  }

  def sizeInBytes: Long = cacheSize.get()
}

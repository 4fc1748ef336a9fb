package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.{ByteArrayInputStream, DataInputStream}
import java.nio.charset.StandardCharsets.UTF_8

import com.nortevik.sql.transaction.tahoe.util.PathWithFileSystem
import org.apache.hadoop.fs.Path

import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * A DeletionVectorStore implementation that caches DVs. It wraps around an instance of
 * DeletionVectorStoreEdge and caches the results of readFile and readRange calls.
 * `cache` is the underlying cache. `config` includes cache configurations.
 */
abstract class CachingDVStore[T](
    val underlyingDvStore: DeletionVectorStoreEdge,
    val cache: DeletionVectorCache[T],
    val config: DeletionVectorCacheConfig)
  extends DeletionVectorStoreEdge {

  override protected[dv] def readFile(path: Path): DVReadResult = {
    try {
      cache.getOrCreate(path, range = None, underlyingDvStore)
    } catch {
      case scala.util.control.NonFatal(e) =>
        log.error(s"Error while performing cache lookup, path=$path, error=$e")
        underlyingDvStore.readFile(path)
    }
  }

  override protected[dv] def readRange(path: Path, offset: Int, size: Int): DVReadResult = {
    // The format of each DV range is:
    // 4 bytes (data size) + serialized data + 4 bytes (checksum)
    // The returned data by the store does not include data size and checksum.
    val totalSize = 4 + size + 4
    // The cached range spans the 4-byte size prefix, the data and the 4-byte checksum, so size 100
    // at offset 20 reads 108 bytes from offset 20.
    val range = DeletionVectorRange(offset, totalSize)
    val result = try {
      val cacheResult = cache.getOrCreate(path, Some(range), underlyingDvStore)
      val data = Utils.tryWithResource(
        new DataInputStream(
          new ByteArrayInputStream(cacheResult.buffer))) { in =>
        DeletionVectorStoreEdge.readRangeFromStream(in, size)
      }
      assert(data.length == size)
      // The cache status is kept but the buffer holds only the payload.
      cacheResult.copy(buffer = data)
    } catch {
      case scala.util.control.NonFatal(e) =>
        log.error(s"Error while performing cache lookup, path=$path, error=$e")
        underlyingDvStore.readRange(path, offset, size)
    }

    // Only hits are re-read, since a miss was loaded from the underlying store; on mismatch the
    // assert throws.
    if (config.verify &&
      result.cacheStatus != DVReadCacheStatus.CACHE_MISS) {
      val dvStoreResult = underlyingDvStore.readRange(path, offset, size)
      // scalastyle:off assert
      assert(result.buffer sameElements dvStoreResult.buffer)
      // scalastyle:on assert
    }
    result
  }

  override def createWriter(path: PathWithFileSystem): DeletionVectorStore.Writer = {
    underlyingDvStore.createWriter(path)
  }

  override def deleteAll(deletionVectorFileNames: Iterable[Path]): Unit = {
    underlyingDvStore.deleteAll(deletionVectorFileNames)
  }

  override def pathWithFileSystem(path: Path): PathWithFileSystem = {
    underlyingDvStore.pathWithFileSystem(path)
  }

  /**
   * Creates a caching writer based on the `underlyingDvStore`
   */
  protected def createCachingWriter(path: PathWithFileSystem): DeletionVectorStore.Writer = {
    new CachingDVWriter(path)
  }

  /**
   * A writer for the caching DV Store. It wraps around the writer of the `underlyingDvStore`.
   * It keeps the content of the DV file as it is written with `underlyingWriter`. It uses this
   * content to create a DV cache entry with a `cache` on `close()`.
   */
  protected class CachingDVWriter(path: PathWithFileSystem) extends DeletionVectorStore.Writer {
    private val underlyingWriter = underlyingDvStore.createWriter(path)

    private val dataBuffer =
      new scala.collection.mutable.ArrayBuffer[Byte]()
    // Starting with the format version byte makes the cached bytes follow the file layout.
    dataBuffer.append(DeletionVectorStoreEdge.DV_FILE_FORMAT_VERSION_ID_V1)

    private val checksumBuffer: java.nio.ByteBuffer =
      java.nio.ByteBuffer.allocate(4)

    private val dataSizeBuffer: java.nio.ByteBuffer =
      java.nio.ByteBuffer.allocate(4)

    // Non-empty iff this writer has been used to write data successfully.
    private var nonEmpty = false

    /** Write data to the DV file. */
    override def write(data: Array[Byte]): DeletionVectorStore.DVRangeDescriptor = {
      // The underlying write runs first because its checksum is needed; if it throws, nothing is
      // buffered.
      val dvRange = underlyingWriter.write(data)

      // Clearing resets the position so the 4-byte buffer can be reused; ByteBuffer writes
      // big-endian.
      dataSizeBuffer.clear()
      dataSizeBuffer.putInt(data.length)
      dataBuffer.appendAll(dataSizeBuffer.array())

      dataBuffer.appendAll(data)

      checksumBuffer.clear()
      checksumBuffer.putInt(dvRange.checksum)
      dataBuffer.appendAll(checksumBuffer.array())

      nonEmpty = true
      dvRange
    }

    override val serializedPath: Array[Byte] =
      DeletionVectorStoreEdge.pathToString(path.path).getBytes(UTF_8)

    /** Finalize writing to the file and close the underlying writer. */
    override def close(): Unit = {
      // If closing throws, no cache entry is made.
      underlyingWriter.close()
      // A writer that never wrote adds no cache entry.
      if (nonEmpty) {
        try {
          // Cache failures are only logged, so a written file never fails to close because of the
          // cache.
          cache.createAndAddEntry(path.path, dataBuffer.toArray)
        } catch {
          case scala.util.control.NonFatal(e) =>
            log.error(s"Failed write '$path' to DV cache", e)
        }
      }
    }
  }
}

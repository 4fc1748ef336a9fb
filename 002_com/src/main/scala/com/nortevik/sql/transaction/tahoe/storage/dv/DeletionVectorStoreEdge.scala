package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.{DataInputStream, DataOutputStream, IOException}
import java.util.zip.CRC32

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.deletionvectors.RoaringBitmapArray
import com.nortevik.sql.transaction.tahoe.util.PathWithFileSystem
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Reads and writes the files of deletion vectors. A file starts with the format version byte
 * [[DeletionVectorStoreEdge.DV_FILE_FORMAT_VERSION_ID_V1]]; each deletion vector in it follows as
 * its data size (4 bytes), its data and the CRC32 of its data (4 bytes).
 */
trait DeletionVectorStoreEdge extends DeletionVectorStore with Logging {

  /** The whole file at `path`. */
  protected[dv] def readFile(path: Path): DVReadResult

  /** The data of the deletion vector of `size` bytes whose size prefix lies at `offset`. */
  protected[dv] def readRange(path: Path, offset: Int, size: Int): DVReadResult

  /** Deletes the files `deletionVectorFileNames`; missing ones are skipped. */
  def deleteAll(deletionVectorFileNames: Iterable[Path]): Unit

  /** `path` with its file system. */
  def pathWithFileSystem(path: Path): PathWithFileSystem

  /**
   * The serialized bitmap of `dv`, a deletion vector of the table at `tablePath`: held inline, or
   * read from its file, where a deletion vector without offset is the first one, after the
   * format version byte.
   */
  def readSerialized(dv: DeletionVectorDescriptor, tablePath: Path): SerializedBitmap = {
    val startTimeNs = System.nanoTime()
    val result = if (dv.isInline) {
      DVReadResult(dv.inlineData, DVReadCacheStatus.CACHE_MISS)
    } else {
      readRange(dv.absolutePath(tablePath), dv.offset.getOrElse(1), dv.sizeInBytes)
    }
    SerializedBitmap(result.buffer, result.cacheStatus, System.nanoTime() - startTimeNs)
  }

  /** The bitmap of `dv`, a deletion vector of the table at `tablePath`. */
  def read(dv: DeletionVectorDescriptor, tablePath: Path): RoaringBitmapArray =
    RoaringBitmapArray.readFrom(readSerialized(dv, tablePath).buffer)
}

object DeletionVectorStoreEdge {

  final val DV_FILE_FORMAT_VERSION_ID_V1: Byte = 1

  /**
   * The store of files on the Hadoop file systems that `hadoopConf` reaches. Where `cacheConfig`,
   * or without it the cache setting of `hadoopConf`, turns caching on, the store reads and writes
   * through the process's memory cache of deletion vectors, in front of its disk cache.
   */
  def createInstance(
      hadoopConf: Configuration,
      cacheConfig: Option[DeletionVectorCacheConfig] = None): DeletionVectorStoreEdge = {
    val store = new HadoopFileSystemDVStore(hadoopConf)
    val config = cacheConfig.getOrElse(DeletionVectorCacheConfig.fromHadoopConf(hadoopConf))
    if (config.enabled) {
      val diskCached =
        new WriteThroughCachingDVStore(store, GlobalDeletionVectorCaches.diskCache, config)
      new WriteThroughCachingDVStore(diskCached, GlobalDeletionVectorCaches.memCache, config)
    } else {
      store
    }
  }

  /** The string a path is stored as, read back by [[DeletionVectorStore.stringToPath]]. */
  def pathToString(path: Path): String = path.toUri.toString

  /**
   * Reads one deletion vector of `size` bytes from `in`, positioned at its size prefix, and checks
   * its stored size and checksum.
   */
  def readRangeFromStream(in: DataInputStream, size: Int): Array[Byte] = {
    val sizeFromFile = in.readInt()
    if (sizeFromFile != size) {
      throw new IOException(
        s"The deletion vector has $sizeFromFile bytes in its file, expected $size.")
    }
    val data = new Array[Byte](size)
    in.readFully(data)
    val checksum = in.readInt()
    if (checksum != calculateChecksum(data)) {
      throw new IOException("The checksum of the deletion vector does not match its data.")
    }
    data
  }

  /** The CRC32 of `data`, as an Int. */
  def calculateChecksum(data: Array[Byte]): Int = {
    val crc = new CRC32()
    crc.update(data)
    crc.getValue.toInt
  }
}

/** The deletion vector store on Hadoop file systems. */
class HadoopFileSystemDVStore(hadoopConf: Configuration) extends DeletionVectorStoreEdge {
  import DeletionVectorStoreEdge._

  override protected[dv] def readFile(path: Path): DVReadResult = {
    val fs = path.getFileSystem(hadoopConf)
    val buffer = new Array[Byte](fs.getFileStatus(path).getLen.toInt)
    Utils.tryWithResource(fs.open(path))(_.readFully(buffer))
    DVReadResult(buffer, DVReadCacheStatus.CACHE_MISS)
  }

  override protected[dv] def readRange(path: Path, offset: Int, size: Int): DVReadResult = {
    val data = Utils.tryWithResource(path.getFileSystem(hadoopConf).open(path)) { in =>
      in.seek(offset)
      readRangeFromStream(in, size)
    }
    DVReadResult(data, DVReadCacheStatus.CACHE_MISS)
  }

  override def createWriter(path: PathWithFileSystem): DeletionVectorStore.Writer = {
    new DeletionVectorStore.Writer {
      private val out = new DataOutputStream(path.fs.create(path.path, false))
      out.writeByte(DV_FILE_FORMAT_VERSION_ID_V1)

      override def write(data: Array[Byte]): DeletionVectorStore.DVRangeDescriptor = {
        val offset = out.size()
        val checksum = calculateChecksum(data)
        out.writeInt(data.length)
        out.write(data)
        out.writeInt(checksum)
        DeletionVectorStore.DVRangeDescriptor(offset, data.length, checksum)
      }

      override val serializedPath: Array[Byte] =
        pathToString(path.path).getBytes(java.nio.charset.StandardCharsets.UTF_8)

      override def close(): Unit = out.close()
    }
  }

  override def deleteAll(deletionVectorFileNames: Iterable[Path]): Unit = {
    deletionVectorFileNames.foreach { path =>
      path.getFileSystem(hadoopConf).delete(path, false)
    }
  }

  override def pathWithFileSystem(path: Path): PathWithFileSystem =
    PathWithFileSystem.withConf(path, hadoopConf)
}

/** A caching store whose writers also put each file they write into `cache`. */
class WriteThroughCachingDVStore[T](
    underlyingDvStore: DeletionVectorStoreEdge,
    cache: DeletionVectorCache[T],
    config: DeletionVectorCacheConfig)
  extends CachingDVStore[T](underlyingDvStore, cache, config) {

  override def createWriter(path: PathWithFileSystem): DeletionVectorStore.Writer =
    createCachingWriter(path)
}

/*
 * Caches deletion-vector bytes on local disk with one file per entry, while the cache itself keeps
 * only a DiskCacheEntry holding a file id and byte count. createEntry takes a fresh id, asks the
 * disk manager for that id's file, writes the whole value there and records its length, which also
 * serves as the entry's weight. Reads reopen that file and return either all of it or one byte
 * range. When an entry leaves the cache, its file is deleted.
 */
package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.{DataInputStream, File, FileInputStream}
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

import com.nortevik.sql.io.caching.CacheDiskManager
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorCache.{CacheKey, CacheValue}
import com.google.common.base.Ticker

import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Stores DV data in files on disk.
 * Uses [[CacheDiskManager]] to locate the files.
 */
private[nortevik] class DeletionVectorDiskCache(
    val diskMgr: CacheDiskManager,
    maxSize: Long,
    ttlSeconds: Option[Long],
    concurrencyLevel: Option[Int] = None,
    executor: Option[DVCacheExecutor] = None,
    ticker: Option[Ticker] = None
) extends DeletionVectorCache[DiskCacheEntry](
    maxSize, ttlSeconds, concurrencyLevel, executor, ticker) {

  override val name: String = "Disk Cache"

  // Note: the first value assigned will be 0
  private val lastFileId: AtomicLong = new AtomicLong(0)
  /**
   * getAndIncrement returns the old value, so ids run 0, 1, 2 and so on, and concurrent
   * createEntry calls never share an id or a file.
   */
  private def nextFileId(): Long = lastFileId.getAndIncrement()

  private def getFileLocation(fileId: Long): File = diskMgr.getFile(fileId)

  override protected def getEntryWeight(entry: CacheEntry): Int = entry.size

  override protected def createEntry(
    key: CacheKey,
    value: CacheValue
  ): CacheEntry = {
    val fileId = nextFileId()
    val file = getFileLocation(fileId)
    log.debug(s"Writing Key=$key, FileId=$fileId, Path=${file.toPath}")
    // With no open options, Files.write creates the file or truncates an existing one before
    // writing.
    Files.write(file.toPath, value)
    DiskCacheEntry(fileId, value.length)
  }

  override protected def loadFromCacheEntry(
    entry: CacheEntry,
    range: Option[DeletionVectorRange]
  ): DVReadResult = {
    val file = getFileLocation(entry.fileId)
    log.debug(s"Reading DV from cache, entry=${entry.fileId}, file=${file.toPath}, range=$range")
    val buffer = range match {
      case Some(DeletionVectorRange(offset, size)) =>
        val rangeBuffer = new Array[Byte](size)
        Utils.tryWithResource(new DataInputStream(new FileInputStream(file))) { stream =>
          // The stream skips to the offset and then fills exactly size bytes. For offset 4 and
          // size 10, bytes 4 to 13 are read, and readFully throws EOFException if the file is
          // shorter.
          stream.skip(offset)
          stream.readFully(rangeBuffer)
          rangeBuffer
        }
        rangeBuffer
      case None =>
        Files.readAllBytes(file.toPath)
    }
    DVReadResult(buffer, DVReadCacheStatus.DISK_CACHE_HIT)
  }

  override protected def removeEntryCallback(entry: CacheEntry): Unit =
    delete(entry)

  private def delete(entry: CacheEntry): Unit = {
    val file = getFileLocation(entry.fileId)
    // File.delete returns false instead of throwing, so a missing file is only logged.
    if (!file.delete()) {
      log.warn(s"Trying to delete non-existing file: ${file.toPath}")
    }
  }
}

/*
 * Loads a native disk cache library once, when the object is first used, and exposes its functions
 * as JNI methods that pass native state around as opaque Long handles. Call load before any native
 * method, so that a failed library load is raised as its original exception instead of a later
 * link error.
 */
package com.nortevik.sql.io.caching

import java.nio.ByteBuffer

import scala.util.Try

import org.apache.spark.SparkEnv
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.Logging

import com.nortevik.photon.JniApi
import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.io.caching.DiskCache.GetOptions
import com.nortevik.sql.util.NativeLibraryLoader

/**
 * JNI interface to native disk cache.
 */
private object NativeDiskCache extends Logging {

  /**
   * Evaluated once at object initialization; any exception is kept in this Try instead of being
   * thrown, so load can rethrow it on every call.
   */
  private val loader: Try[Unit] = Try {
    try {
      // Load Photon first if it's available.
      JniApi.init()
    } catch {
      // Any Throwable from Photon initialization, link errors included, falls back to loading the
      // standalone disk cache library.
      case e: Throwable =>
        logTrace(s"Unable to load photon lib, trying diskcache lib", e)
        val loader = new NativeLibraryLoader("lib-diskcache.so", "sql/core/src/main/c/diskcache")
        if (loader.libraryEnv.isFailure) {
          val reason = loader.libraryEnv.failed.get
          throw new RuntimeException("Cannot load native disk cache library", reason)
        } else {
          val sink = loader.libraryEnv.get.glogSink()
          val vmodule = SparkEnv.get.conf.get(DatabricksStaticSQLConf.IO_CACHE_VMODULE)
          logInfo(s"Initializing native disk cache library")
          // Only the fallback path calls init here, passing the library's log sink and the
          // configured vmodule string.
          init(sink, vmodule)
        }
    }
  }

  def load(): Unit = {
    // access loader.get to propagate exception
    loader.get
  }

  /**
   * Returns the Long cache handle that the methods below take as their cache or ptr argument.
   */
  @native def create(
      dirs: Array[String],
      guaranteedUsageBytes: Long,
      guaranteedUtilization: Double,
      minAvailableDiskSize: Long,
      tracefile: String): Long
  @native def dispose(ptr: Long): Unit
  @native def init(sink: String, vmodule: String): Unit
  @native def key(ptr: Long): Array[Byte]
  @native def pinRange(cache: Long, filepath: String, modtime: Long, offset: Long, length: Long): Long
  @native def pinFooter(cache: Long, filepath: String, modtime: Long): Long
  @native def pinColumnChunk(cache: Long, filepath: String, modtime: Long, columnOffset: Long): Long
  @native def pin(cache: Long, key: Array[Byte]): Long
  @native def unpin(cache: Long, entry: Long): Unit
  @native def has(cache: Long, entry: Long): Boolean
  @native def get(cache: Long, entry: Long, opts: GetOptions): ByteBuffer
  @native def remove(cache: Long, entry: Long): Unit
  @native def getMaxUsage(cache: Long): Long
  @native def setMaxUsage(cache: Long, size: Long): Unit
  @native def usage(cache: Long): Long
  @native def footerUsage(cache: Long): Long
  @native def columnChunkUsage(cache: Long): Long
  @native def footerEntries(cache: Long): Long
  @native def columnChunkEntries(cache: Long): Long
  @native def drain(cache: Long, deadline_s: Long, ns: Int): Boolean
}

package com.nortevik.photon

import org.apache.spark.internal.Logging
import org.apache.spark.util.KnownSizeEstimationEdge.KnownSizeEstimation

/**
 * Photon data that resides in native memory (off-heap). This class keeps track of the number of
 * "readers" (i.e. consumers) of the data, and will free the native memory via the `doFree` callback
 * when the number of readers drops to zero. Use `addReader` to increment the reader count when
 * creating a new consumer. `removeReader` decrements the reader count and frees the native memory
 * if necessary. The reader count starts at zero, so the creator of this class should always call
 * `addReader` before handing it to another consumer.
 */
abstract class PhotonOffHeapData(
  val id: Long,
  var ptr: Long,
  var size: Long) extends KnownSizeEstimation
  with AutoCloseable with Logging {
  require(ptr != 0, "pointer must not be NULL on initialization")
  private var readers: Int = 0

  override def estimatedSize: Long = size

  protected def name: String = s"photon_$id"

  override def close(): Unit = {
    // Closing releases one reader, not the whole object.
    removeReader()
  }

  /**
   * Native memory is freed here only if the reader count never brought it to zero, and a warning
   * is logged when readers remain.
   */
  override def finalize(): Unit = {
    if (readers > 0 && ptr != 0) {
      logWarning(s"Freeing $name with nonzero readers (possible leak: $readers readers)")
    }
    if (ptr != 0) {
      doFree()
    }
  }

  def addReader(): Unit = {
    synchronized {
      readers += 1
      assert(readers >= 1)
    }
  }

  def removeReader(): Unit = {
    synchronized {
      readers -= 1
      assert(readers >= 0)

      if (readers == 0 && ptr != 0) {
        logInfo(s"Freeing Photon broadcast data $name")
        doFree()
        // Clearing the pointer keeps finalize and any later call from freeing the same memory
        // twice.
        ptr = 0
      }
    }
  }

  protected def doFree(): Unit
}

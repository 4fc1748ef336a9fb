package org.apache.spark

import java.util.concurrent.atomic.AtomicInteger

import org.apache.spark.memory.MemoryMode

/**
 * A resource shared by several holders, such as a join relation that the tasks of an executor
 * share through the block manager. Each holder takes a reference and gives it back; the resource
 * is closed when the last reference is given back.
 */
trait AutoCloseableWithRefCounting extends AutoCloseable {

  private val refCount = new AtomicInteger(0)

  /** Takes a reference. */
  def incrementRefCount(): Unit = refCount.incrementAndGet()

  /** Gives a reference back, and closes the resource when it was the last one. */
  def decrementRefCount(): Unit = {
    if (refCount.decrementAndGet() == 0) {
      close()
    }
  }

  /** Whether the resource's memory is on or off the JVM heap. */
  def getMemoryMode: MemoryMode

  /**
   * Stops counting the resource's memory as the memory of the task that built it, so that it can
   * outlive the task. Returns whether that succeeded.
   */
  def detachMemoryUsageFromTask(): Boolean
}

package com.nortevik.photon

import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.unsafe.Platform
import org.apache.spark.unsafe.memory.MemoryAllocator
import org.apache.spark.unsafe.memory.MemoryBlock

/**
 * ExprMetricsManager owns the logic to manage expression metrics. It allocates an off heap buffer
 * to hold [(metricId, metricVal)], passes the buffer address to native code. After native
 * execution is finished, we copy the values to the metrics in SparkUI.
 * TODO: Use byte buffer or slice SQLMetrics to support more metrics.
 */
class ExprMetricsManager(val sqlMetrics: List[SQLMetric]) extends Serializable {

  /**
   * An off-heap memory block that stores [(metricId, metricVal)]. The memory block is owned by a
   * task.
   */
  @transient private var metricsValsMemoryBlock: MemoryBlock = null

  /**
   * Accumulate metrics and release all the resources.
   * It should be called only after the native query execution is complete.
   */
  def unbind(): Unit = {
    if (isMetricsBufferAllocated()) {
      // Copy the raw data to spark metrics.
      sqlMetrics.zipWithIndex.foreach { case (metric, i) =>
        // Each metric takes a 16-byte slot, with the id at byte `16*i` and the value at `16*i +
        // 8`. For example, metric 2 has its value at byte 40.
        val accumByteIndex = (2 * i + 1) * 8
        val metricValue = Platform.getLong(null,
          metricsValsMemoryBlock.getBaseOffset + accumByteIndex)
        metric.set(metricValue)
      }
      // clean up
      MemoryAllocator.UNSAFE.free(metricsValsMemoryBlock)
      // Clearing the field makes a second unbind a no-op and allows bind to run again.
      metricsValsMemoryBlock = null
    }
  }

  /**
   * Allocate off heap memory block that stores metrics data and sets the initial metric IDs in
   * the memory block.
   */
  def bind(): Unit = {
    if (sqlMetrics.nonEmpty) {
      assert(!isMetricsBufferAllocated())
      // Two longs per metric, so 3 metrics need 48 bytes.
      val memoryBlockSize = sqlMetrics.size * 8 * 2
      metricsValsMemoryBlock = MemoryAllocator.UNSAFE.allocate(memoryBlockSize)
      // Zero filling means a value that native code never writes is read back as 0 in unbind.
      metricsValsMemoryBlock.fill(0.toByte)
      sqlMetrics.zipWithIndex.foreach { case (metric, i) =>
        val accumIdByteIndex = 2 * i * 8
        Platform.putLong(null, metricsValsMemoryBlock.getBaseOffset + accumIdByteIndex, metric.id)
      }
    }
  }

  private def isMetricsBufferAllocated(): Boolean = {
    metricsValsMemoryBlock != null && metricsValsMemoryBlock.size() > 0
  }

  // called in native code
  def getMetricsBufferPtr(): Long = {
    // bind must run before this whenever there are metrics. The assert enforces that.
    if (sqlMetrics.nonEmpty) {
      assert(isMetricsBufferAllocated())
      metricsValsMemoryBlock.getBaseOffset
    } else {
      // pass nullptr to native when there are no metrics, allowing a fast path check in native.
      0
    }
  }

  def getNumMetrics(): Int = {
    if (sqlMetrics.nonEmpty) {
      assert(isMetricsBufferAllocated())
      sqlMetrics.size
    } else {
      // pass 0 to native when there are no metrics, to be consistent with ptr
      0
    }
  }
}

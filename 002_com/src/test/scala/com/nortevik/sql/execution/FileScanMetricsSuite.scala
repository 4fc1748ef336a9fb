package com.nortevik.sql.execution

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The thread's local scan metrics count what the reading code adds on the thread, and take in
 * the counts of another metrics object by merging.
 */
class FileScanMetricsSuite {

  @Test
  def threadLocalMetricsAddAndMerge(): Unit = {
    ThreadLocalFileScanMetrics.setNewLocalMetrics()
    ThreadLocalFileScanMetrics.incThreadHitBytes(5)
    ThreadLocalFileScanMetrics.incThreadReadFiles(1)

    val other = new LocalFileScanMetrics
    other.incHitBytes(3)
    other.incReadFiles(2)
    ThreadLocalFileScanMetrics.merge(other)

    val metrics = ThreadLocalFileScanMetrics.getThreadLocalInputMetrics.get
    assertEquals(8L, metrics.getHitBytes)
    assertEquals(3L, metrics.getReadFiles)
    assertEquals(0L, metrics.getMissBytes)
  }

  @Test
  def noMetricsOnTheThreadIgnoresIncrements(): Unit = {
    val thread = new Thread(() => ThreadLocalFileScanMetrics.incThreadHitBytes(5))
    thread.start()
    thread.join()
    var metrics: Option[FileScanMetrics] = Some(new LocalFileScanMetrics)
    val reader = new Thread(() => metrics = ThreadLocalFileScanMetrics.getThreadLocalInputMetrics)
    reader.start()
    reader.join()
    assertEquals(None, metrics)
  }
}

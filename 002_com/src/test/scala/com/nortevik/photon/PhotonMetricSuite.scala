package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.unsafe.Platform

import com.nortevik.photon.proto.ExecNodeMetric

/**
 * Photon metrics written by tasks into the off-heap slots of a PhotonMetricsManager, and merged
 * on the driver by the metric's type.
 */
class PhotonMetricSuite {

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("PhotonMetricSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try f(spark) finally spark.stop()
  }

  @Test
  def valuesWrittenIntoBoundSlotsOnExecutorsReachTheDriver(): Unit = withSpark { spark =>
    val sc = spark.sparkContext
    val (_, spilled) = PhotonMetrics.numBytesSpilled(sc)
    val minBatch = PhotonMetrics.createMinMetric(
      sc, "min batch size (rows)", ExecNodeMetric.Tag.MIN_PRODUCED_BATCH_SIZE)
    val metricsMgr = new PhotonMetricsManager
    val spilledSlot = metricsMgr.addMetric(spilled)
    val minSlot = metricsMgr.addMetric(minBatch)
    assertEquals(spilledSlot, metricsMgr.addMetric(spilled))
    // Partition 2 leaves both slots as they start: -1 for the size metric and the min metric.
    val written = Map(0 -> (100L, 8L), 1 -> (20L, 3L))
    sc.parallelize(0 until 3, 3).foreachPartition { it =>
      val partition = it.next()
      metricsMgr.bind()
      val base = metricsMgr.getMetricsBufferPtr()
      assertEquals(2, metricsMgr.getNumMetrics())
      written.get(partition).foreach { case (bytes, rows) =>
        // As the native side does: each metric's value at its 8-byte slot.
        Platform.putLong(null, base + spilledSlot * 8L, bytes)
        Platform.putLong(null, base + minSlot * 8L, rows)
      }
      metricsMgr.unbind()
    }
    assertEquals(120L, spilled.value)
    assertEquals(3L, minBatch.value)
  }
}

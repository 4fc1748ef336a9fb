/*
 * Builds a local session and converts a two-event scheduler profile to a DataFrame. It checks that
 * rows are ordered by time, typed by event, offset from the earliest event, and null in columns
 * their event lacks. An event type the helper does not know must make the conversion throw.
 */
package com.nortevik.sql.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.spark.util.{SchedulerEventProfile, SchedulerProfilerEvent, SchedulerProfilerExecutorAdded, SchedulerProfilerTaskScheduled}

/**
 * A scheduler event profile becomes a DataFrame of events with their offsets from the first one.
 */
class SchedulerEventProfileHelperSuite {

  @Test
  def eventsGetTheirTimeOffsets(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("SchedulerEventProfileHelperSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      // The events are given out of order; the executor added at 1000 comes first with offset 0,
      // and the task scheduled at 1250 gets 1250 minus 1000, which is 250.
      val profile = SchedulerEventProfile(Seq(
        SchedulerProfilerTaskScheduled(1250L, 7L, "0.0", "exec-1", 0, 0, 3),
        SchedulerProfilerExecutorAdded(1000L, "exec-1", 4)))
      val rows = SchedulerEventProfileHelper.convertToDf(spark, profile).collect()
      assertEquals(Seq(("ExecutorAdded", 0L), ("TaskScheduled", 250L)),
        rows.map(r => (r.getAs[String]("eventType"), r.getAs[Long]("timeOffset"))).toSeq)
      assertEquals(4, rows(0).getAs[Int]("cores"))
      assertEquals(7L, rows(1).getAs[Long]("taskId"))
      assertTrue(rows(0).isNullAt(rows(0).fieldIndex("taskId")))

      val unknown = new SchedulerProfilerEvent { override def time: Long = 1L }
      assertThrows(classOf[Exception],
        () => SchedulerEventProfileHelper.convertToDf(spark, SchedulerEventProfile(Seq(unknown))))
    } finally {
      spark.stop()
    }
  }
}

/*
 * Captures the messages of ListingMetricsMonitor's log4j logger with an in-memory appender. The
 * session sets a 100 ms report period and no initial delay before a block runs under
 * executeWithLocalState. The block reports five files and sleeps, and the test checks that its
 * result passes through and that the log has both a progress line and a final status line.
 */
package com.nortevik.sql.cloudfiles.utils

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.DatabricksSQLConf

/**
 * While a listing runs, the monitor reports how many files it listed so far, and at the end its
 * final status.
 */
class ListingMetricsMonitorSuite {

  @Test
  def listingProgressIsReportedPeriodicallyAndAtTheEnd(): Unit = {
    // Report frequency and initial delay are session settings, so they are set before the monitor
    // runs.
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("ListingMetricsMonitorSuite")
      .config("spark.ui.enabled", "false")
      .config(DatabricksSQLConf.CLOUD_FILES_LISTING_MONITOR_REPORT_FREQUENCY.key, "100ms")
      .config(DatabricksSQLConf.CLOUD_FILES_LISTING_MONITOR_REPORT_INIT_DELAY.key, "0ms")
      .getOrCreate()
    val messages = ArrayBuffer.empty[String]
    // append and the snapshot below lock the same buffer, so they never interleave.
    val appender = new AbstractAppender("listing", null, null, true, Property.EMPTY_ARRAY) {
      override def append(event: LogEvent): Unit = messages.synchronized {
        messages += event.getMessage.getFormattedMessage
      }
    }
    appender.start()
    // The logger is named after the object's class without its trailing $.
    val logger = LogManager.getLogger(ListingMetricsMonitor.getClass.getName.stripSuffix("$"))
      .asInstanceOf[Logger]
    logger.addAppender(appender)
    logger.setLevel(Level.INFO)
    try {
      val metrics = ListingMetrics(
        Some("s"), ListingContext.SPARK_LISTING, new Path("file:/tmp/cf"), None, 0)
      val result = ListingMetricsMonitor.executeWithLocalState(metrics) {
        ListingMetricsMonitor.reportIncrement(5)
        // Sleeping 300 ms spans several 100 ms report periods after the increment of five.
        Thread.sleep(300)
        42
      }
      assertEquals(42, result)
      val reports = messages.synchronized(messages.toList)
      assertTrue(reports.exists(_.contains("5 files listed")))
      // The final report contains both SUCCEEDED and Canceled.
      assertTrue(reports.exists(m => m.contains("SUCCEEDED") && m.contains("Canceled")))
    } finally {
      // The appender is detached so later tests do not feed this buffer.
      logger.removeAppender(appender)
      spark.stop()
    }
  }
}

/*
 * Checks that StreamingQueryHealthMonitor.detectPerfDegradation reports a query only after three
 * consecutive batches, each at least the 100 ms threshold slower than the one before. Each test
 * makes a fresh monitor over a local session set to a 500 ms minimum batch duration, three
 * consecutive batches and a 100 ms step. It then feeds reports from progress in batch order. The
 * monitor keeps state between calls, so the order of the calls decides the outcome.
 */
package org.apache.spark.debugger

import java.util.{Collections, UUID}

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.debugger.config._
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.streaming.{SinkProgress, SourceProgress, StateOperatorProgress,
  StreamingQueryProgress}

/**
 * The health monitor reports a streaming query whose batches keep getting slower.
 */
class StreamingQueryHealthMonitorSuite {
  private val id = UUID.randomUUID()
  private val runId = UUID.randomUUID()

  /**
   * Only the batch id and duration vary between reports. Every report shares the suite's id and
   * runId and has empty metrics, sources and state operators.
   */
  private def progress(batchId: Long, batchDuration: Long): StreamingQueryProgress =
    new StreamingQueryProgress(
      id, runId, "q", "2026-01-01T00:00:00.000Z", batchId, batchDuration,
      Collections.emptyMap[String, java.lang.Long](), Collections.emptyMap[String, String](),
      Array.empty[StateOperatorProgress], Array.empty[SourceProgress],
      new SinkProgress("sink", 0L, Collections.emptyMap[String, String]()),
      Collections.emptyMap[String, Row]())

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("StreamingQueryHealthMonitorSuite")
      .config("spark.ui.enabled", "false")
      .config(STREAMING_QUERY_DEGRADATION_DETECTION_MIN_BATCH_DURATION.key, "500ms")
      .config(STREAMING_QUERY_DEGRADATION_DETECTION_MIN_CONSECUTIVE_BATCHES.key, "3")
      .config(STREAMING_QUERY_DEGRADATION_DETECTION_DURATION_DIFF_THRESHOLD.key, "100ms")
      .getOrCreate()
    // Stopping in finally runs even when an assertion fails, so the next test's getOrCreate builds
    // a new session with these settings instead of returning this one.
    try f(spark) finally spark.stop()
  }

  @Test
  def threeBatchesEachSlowerByTheThresholdAreReported(): Unit = withSpark { spark =>
    val monitor = new StreamingQueryHealthMonitor(spark)
    assertEquals(None, monitor.detectPerfDegradation(progress(0, 1000)))
    assertEquals(None, monitor.detectPerfDegradation(progress(1, 1150)))
    // Batches 0→1→2 grow by 150 ms each, above the 100 ms threshold, so the third call is the
    // first that completes a run.
    val detected = monitor.detectPerfDegradation(progress(2, 1300))
    assertTrue(detected.isDefined)
    assertEquals(Seq(0L, 1L, 2L), detected.get.recentBatches.map(_.batchId))
    assertTrue(detected.get.getMessage("test").contains("became significantly slower"))
  }

  @Test
  def aBatchThatIsNotSlowerEndsTheRun(): Unit = withSpark { spark =>
    val monitor = new StreamingQueryHealthMonitor(spark)
    assertEquals(None, monitor.detectPerfDegradation(progress(0, 1000)))
    assertEquals(None, monitor.detectPerfDegradation(progress(1, 1150)))
    // Only 50 ms slower than the batch before: the run starts again.
    assertEquals(None, monitor.detectPerfDegradation(progress(2, 1200)))
    // 1200 to 1300 is 100 ms slower, but the run starting at batch 2 holds only two batches, so
    // nothing is reported.
    assertEquals(None, monitor.detectPerfDegradation(progress(3, 1300)))
  }

  @Test
  def theBatchThatEndsARunStartsTheNextOne(): Unit = withSpark { spark =>
    val monitor = new StreamingQueryHealthMonitor(spark)
    assertEquals(None, monitor.detectPerfDegradation(progress(0, 1000)))
    // 1000 to 1050 is only 50 ms slower, so the run restarts at batch 1.
    assertEquals(None, monitor.detectPerfDegradation(progress(1, 1050)))
    assertEquals(None, monitor.detectPerfDegradation(progress(2, 1150)))
    val detected = monitor.detectPerfDegradation(progress(3, 1250))
    // The run 1050→1150→1250 grows by exactly 100 ms per step, which the threshold accepts, and
    // batch 0 is not part of it.
    assertEquals(Some(Seq(1L, 2L, 3L)), detected.map(_.recentBatches.map(_.batchId)))
  }
}

/*
 * Tests OperationMetricsTracker.runWithTrackingMetrics, which runs a body under an operation id
 * held in the SparkContext local property OP_ID_KEY. It returns the body's result with the metrics
 * counted for that id, or None when the debugger is off. One test runs a real count query, and
 * another feeds hand-built listener events straight to the tracker. The rest cover a failing body
 * and the disabled flag. After each tracked run the tests check that the local property is cleared
 * and that assertHaveBeenCleaned passes.
 */
package org.apache.spark.debugger

import java.util.Properties

import scala.concurrent.duration._

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext, Success}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.executor.ExecutorMetrics
import org.apache.spark.scheduler.{SparkListenerJobStart, SparkListenerStageCompleted, SparkListenerStageSubmitted, SparkListenerTaskEnd, SparkListenerTaskStart, StageInfo, TaskInfo, TaskLocality}
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * The metrics of the operations that the debugger tracks: the jobs, stages and tasks that they
 * trigger, and nothing of what other operations trigger.
 */
@TestInstance(Lifecycle.PER_CLASS)
class OperationMetricsTrackerSuite {

  private var spark: SparkSession = _

  private def sc: SparkContext = spark.sparkContext

  @BeforeAll
  def startSession(): Unit = {
    // Any active context is stopped first, so getOrCreate builds one with DEBUGGER_ENABLED set
    // instead of reusing one without it.
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .set("spark.ui.enabled", "false")
      .set(config.DEBUGGER_ENABLED.key, "true"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * With executionId left null, no SQL execution id property is set, as for the event of
   * another-op below.
   */
  private def properties(opId: String, executionId: String = null): Properties = {
    val properties = new Properties()
    properties.setProperty(OperationMetricsTracker.OP_ID_KEY, opId)
    if (executionId != null) properties.setProperty(SparkContext.SQL_EXECUTION_ID_KEY, executionId)
    properties
  }

  /**
   * A minimal stage for synthetic events; the task-start events below name their stage by this id.
   */
  private def stage(stageId: Int): StageInfo = new StageInfo(stageId = stageId, attemptId = 0,
    name = "stage", numTasks = 1, rddInfos = Nil, parentIds = Nil, details = "",
    resourceProfileId = 0)

  private def task(taskId: Long): TaskInfo =
    new TaskInfo(taskId, 0, 0, 0L, "driver", "localhost", TaskLocality.PROCESS_LOCAL, false)

  @Test
  def aQueryOfTheSessionIsCountedAsItsJobsStagesAndTasks(): Unit = {
    val (count, metrics) = OperationMetricsTracker.runWithTrackingMetrics(sc, "count", 1.hour) {
      val n = spark.range(0, 10, 1, 2).count()
      // Listener events arrive asynchronously, so draining the bus inside the body lets the job,
      // stage and task events reach the tracker while the operation is still tracked.
      sc.listenerBus.waitUntilEmpty()
      n
    }
    assertEquals(10L, count)
    val m = metrics.get
    assertTrue(m.numOfJobTriggered >= 1, s"jobs: ${m.numOfJobTriggered}")
    assertTrue(m.numOfStageTriggered >= 1, s"stages: ${m.numOfStageTriggered}")
    // range(0, 10, 1, 2) has two partitions, hence at least two tasks.
    assertTrue(m.numOfTaskTriggered >= 2, s"tasks: ${m.numOfTaskTriggered}")
    assertNull(sc.getLocalProperty(OperationMetricsTracker.OP_ID_KEY))
    // Drains again so any events queued after the run are handled before the cleanup check.
    sc.listenerBus.waitUntilEmpty()
    OperationMetricsTracker.assertHaveBeenCleaned()
  }

  @Test
  def eventsCountOnlyForTheirOwnOpAndItsOpenStages(): Unit = {
    val (_, metrics) = OperationMetricsTracker.runWithTrackingMetrics(sc, "events", 1.hour) {
      // Events carrying the id the tracker set for this run are counted for this operation.
      val opId = sc.getLocalProperty(OperationMetricsTracker.OP_ID_KEY)
      // A non-numeric execution id is taken as no execution.
      OperationMetricsTracker.triggerSparkListenerEvent(
        SparkListenerJobStart(1, 0L, Nil, properties(opId, "not-a-number")))
      OperationMetricsTracker.triggerSparkListenerEvent(
        SparkListenerJobStart(2, 0L, Nil, properties("another-op")))
      OperationMetricsTracker.triggerSparkListenerEvent(
        SparkListenerStageSubmitted(stage(7), properties(opId)))
      OperationMetricsTracker.triggerSparkListenerEvent(SparkListenerTaskStart(7, 0, task(1)))
      OperationMetricsTracker.triggerSparkListenerEvent(SparkListenerTaskStart(8, 0, task(2)))
      // A task that ends without metrics adds no cloud storage figures.
      OperationMetricsTracker.triggerSparkListenerEvent(SparkListenerTaskEnd(
        7, 0, "ResultTask", Success, task(1), new ExecutorMetrics, null))
      // Stage completion is not among the events fed to the tracker.
      OperationMetricsTracker.triggerSparkListenerEvent(SparkListenerStageCompleted(stage(7)))
      OperationMetricsTracker.triggerSparkListenerEvent(SparkListenerTaskStart(7, 0, task(3)))
    }
    val m = metrics.get
    // Trace: job 1 is this op's and counts, job 2 is another-op's; stage 7 is the only stage.
    // Tasks 1 and 3 run in stage 7, task 2 in stage 8, which was never submitted. Stage 7's
    // completion is not fed, so task 3 still counts, giving 2.
    assertEquals(1, m.numOfJobTriggered)
    assertEquals(1, m.numOfStageTriggered)
    assertEquals(2, m.numOfTaskTriggered)
    assertEquals(0L, m.cloudStorageMetrics.requestCount)
    OperationMetricsTracker.assertHaveBeenCleaned()
  }

  @Test
  def aFailingOperationIsStillUntracked(): Unit = {
    // The body's exception propagates unchanged, and the op id must still be removed afterwards.
    val error = assertThrows(classOf[IllegalStateException],
      () => OperationMetricsTracker.runWithTrackingMetrics(sc, "failing", 1.hour) {
        throw new IllegalStateException("failed")
      })
    assertEquals("failed", error.getMessage)
    assertNull(sc.getLocalProperty(OperationMetricsTracker.OP_ID_KEY))
    OperationMetricsTracker.assertHaveBeenCleaned()
  }

  @Test
  def withTheDebuggerOffNothingIsTracked(): Unit = {
    // Set on the live context conf and restored in finally, since every test in the class shares
    // this session.
    sc.conf.set(config.DEBUGGER_ENABLED.key, "false")
    try {
      var runs = 0
      val (result, metrics) =
        OperationMetricsTracker.runWithTrackingMetrics(sc, "off", 1.hour) { runs += 1; "done" }
      assertEquals("done", result)
      // With the debugger off the body still runs exactly once and no metrics come back.
      assertEquals(1, runs)
      assertEquals(None, metrics)
    } finally {
      sc.conf.set(config.DEBUGGER_ENABLED.key, "true")
    }
  }
}

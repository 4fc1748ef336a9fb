/*
 * Runs JniExecNode inside real Spark tasks, because creating a node needs TaskContext.get() for
 * its memory consumer. The first test opens an empty native plan, drains it, closes it twice and
 * tries to reopen it, then returns every observation from the task for the driver to assert on.
 * The second test blocks a task inside open at a cancellation point keyed by the test name. It
 * waits for the native side's event on that name's queue, then cancels the job and expects the
 * worker thread to finish.
 */
package com.nortevik.photon

import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkException, TaskContext}
import org.apache.spark.TaskContextEdge._
import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.SparkSession

import com.nortevik.photon.proto.TaskCancellationPoint

/**
 * One native plan's lifecycle through JniExecNode, and the native side's cancellation checks
 * reaching the Spark task through NativeTaskContext.
 */
class JniExecNodeSuite {
  import JniExecNodeSuite.createNode

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("JniExecNodeSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try f(spark) finally spark.stop()
  }

  @Test
  def closedNodeCannotBeReopenedAndClosesOnce(): Unit = withSpark { spark =>
    // One partition with one element makes exactly one task, so the tuple below comes from a
    // single node.
    val results = spark.sparkContext.parallelize(Seq(1), 1).map { _ =>
      val node = createNode(new NativeTaskContext(TaskContext.get(), null))
      node.open()
      val hasNext = node.hasNext()
      node.close()
      node.close()
      // The message is returned as data, because an exception thrown inside the task would fail
      // the job instead of reaching the assertion.
      val reopen = try { node.open(); "opened" } catch {
        case e: IllegalStateException => e.getMessage
      }
      (hasNext, node.hasNext(), node.getPeakMemUsage, reopen)
    }.collect()
    // The empty plan yields no rows, and after close it reports a peak memory of zero.
    assertEquals((false, false, 0L, "Cannot (re)open a closed JniExecNode."), results.head)
  }

  @Test
  def nativeCancellationCheckBlocksUntilTheTaskIsKilled(): Unit = withSpark { spark =>
    val testName = "nativeCancellationCheckBlocksUntilTheTaskIsKilled"
    // The map is cleared before and after, so entries keyed by this test name do not carry over
    // between runs.
    NativeTaskContext.clearInstrumentationMap()
    val point =
      CancellationPoint(testName, 0, TaskCancellationPoint.TASK_CANCELLATION_POINT_UNSPECIFIED)
    val sc = spark.sparkContext
    // The job runs on its own thread because open blocks until the task is killed; the
    // cancellation then surfaces there as a SparkException, which is ignored.
    val job = new Thread(() => {
      try {
        sc.parallelize(Seq(1), 1).foreach { _ =>
          createNode(new NativeTaskContext(TaskContext.get(), point)).open()
        }
      } catch {
        case _: SparkException =>
      }
    })
    job.start()
    // Opening the plan calls back into killTaskIfInterrupted, which posts the blocking event.
    val event = NativeTaskContext.getCancellationEventQueue(testName).poll(60, TimeUnit.SECONDS)
    assertEquals(Integer.valueOf(0), event)
    sc.cancelAllJobs()
    // The join is bounded, so a task that never stops shows up as a live thread rather than a
    // hang.
    job.join(60000)
    assertFalse(job.isAlive)
    NativeTaskContext.clearInstrumentationMap()
  }
}

object JniExecNodeSuite {

  // In an object, so that the task closures do not capture the suite.
  def createNode(taskContext: NativeTaskContext): JniExecNode = {
    JniApi.init()
    // The consumer is tied to the current task's memory manager, so createNode can only be called
    // inside a running task.
    val nmc = new NativeMemoryConsumer(
      TaskContext.get().taskMemoryManager(), 0L, MemoryMode.OFF_HEAP, 0L)
    JniExecNode.create(Array.emptyByteArray, Array.emptyByteArray, taskContext, nmc, null, null,
      null, null, null, null, null, new RefHolder, "test")
  }
}

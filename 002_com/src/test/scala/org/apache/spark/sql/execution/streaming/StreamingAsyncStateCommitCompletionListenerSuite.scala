/*
 * Tests StreamingAsyncStateCommitCompletionListener, which hands each commit-complete event to the
 * execution's success or failure handler on a thread named AsyncStateCommitListener. A handler
 * that throws makes the listener call stop on the execution, and events after that are still
 * delivered. The recording execution puts each call on a blocking queue that the test polls.
 */
package org.apache.spark.sql.execution.streaming

import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.streaming.state.AsyncStateCommitCompleteEvent
import org.apache.spark.sql.streaming.StreamingQueryListenerEdge.StatefulOperatorCommitInfo

import com.nortevik.sql.streaming.state.StreamingAsyncCommitException

/**
 * The listener hands each commit-complete event to the micro-batch execution on its own thread,
 * and stops the query when handling an event fails.
 */
class StreamingAsyncStateCommitCompletionListenerSuite {

  private class RecordingExecution(failOnSuccess: Boolean)
    extends AsyncStateCheckpointMicroBatchExecution {
    val calls = new LinkedBlockingQueue[String]()

    override def processStateCommitSuccessfulEvent(
        batchId: Long,
        operatorCommitInfo: Array[StatefulOperatorCommitInfo]): Unit = {
      // The trailing true or false shows whether the call ran on the listener's thread.
      calls.put(s"success $batchId ${operatorCommitInfo.length} " +
        Thread.currentThread().getName.startsWith("AsyncStateCommitListener"))
      if (failOnSuccess) throw new IllegalStateException("boom")
    }

    override def processStateCommitFailedEvent(
        batchId: Long,
        error: Option[StreamingAsyncCommitException]): Unit =
      calls.put(s"failed $batchId ${error.map(_.getMessage).getOrElse("")}")

    override def stop(): Unit = calls.put("stop")
  }

  /**
   * Waits up to 10 seconds for the next recorded call and gives null if none arrives.
   */
  private def next(execution: RecordingExecution): String =
    execution.calls.poll(10, TimeUnit.SECONDS)

  @Test
  def successfulEventReachesExecutionOnListenerThread(): Unit = {
    val execution = new RecordingExecution(failOnSuccess = false)
    val listener = new StreamingAsyncStateCommitCompletionListener(execution, UUID.randomUUID())
    try {
      listener.onCommitComplete(AsyncStateCommitCompleteEvent(true, 3))
      // Batch 3 with no operator commit info, handled on the listener thread.
      assertEquals("success 3 0 true", next(execution))
      listener.onCommitComplete(AsyncStateCommitCompleteEvent(false, 4,
        error = Some(StreamingAsyncCommitException("store 1 failed"))))
      assertEquals("failed 4 store 1 failed", next(execution))
    } finally {
      listener.setExitEventRunner()
    }
  }

  @Test
  def failureWhileProcessingStopsQueryAndKeepsRunning(): Unit = {
    val execution = new RecordingExecution(failOnSuccess = true)
    val listener = new StreamingAsyncStateCommitCompletionListener(execution, UUID.randomUUID())
    try {
      listener.onCommitComplete(AsyncStateCommitCompleteEvent(true, 5))
      assertEquals("success 5 0 true", next(execution))
      // The throwing success handler is followed by a stop of the execution.
      assertEquals("stop", next(execution))
      listener.onCommitComplete(AsyncStateCommitCompleteEvent(false, 6))
      // With no error the message part is empty, and the event still arrives after the failure.
      assertEquals("failed 6 ", next(execution))
    } finally {
      listener.setExitEventRunner()
    }
  }
}

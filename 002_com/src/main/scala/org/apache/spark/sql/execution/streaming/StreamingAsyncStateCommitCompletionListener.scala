/*
 * Passes async state-commit completion events to the micro-batch execution on its own daemon
 * thread. onCommitComplete queues each event, and the thread takes events in order and sends them
 * to the success or failure handler. setExitEventRunner stops the loop.
 */
package org.apache.spark.sql.execution.streaming

import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue

import scala.util.control.NonFatal

import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging

import org.apache.spark.sql.execution.streaming.state.{AsyncStateCommitCompleteEvent, AsyncStateCommitListener}

class StreamingAsyncStateCommitCompletionListener(
    execution: AsyncStateCheckpointMicroBatchExecution,
    runId: UUID)
  extends AsyncStateCommitListener with StructuredStreamingIdAwareLogging {

  // at max 3 events can be buffered
  private val eventQueue = new ArrayBlockingQueue[AsyncStateCommitCompleteEvent](3)
  /**
   * Volatile so the processing thread sees the write from setExitEventRunner; it is checked only
   * between events.
   */
  @volatile private var exit = false

  private val taskRunnerThread = new Thread(s"AsyncStateCommitListener event processing thread." +
    s" Streaming query = $runId") {
    override def run(): Unit = {
      while(!exit) {
        val event = eventQueue.take()
        try {
          if (event.successful) {
            execution.processStateCommitSuccessfulEvent(event.batchId,
              event.operatorCommitInfo)
          } else {
            execution.processStateCommitFailedEvent(event.batchId,
              event.error)
          }
        } catch {
          case NonFatal(ex) =>
            logError(s"Error occurred while trying to process async state commit " +
              s"event: query = $runId, batchId = ${event.batchId}", ex)
            // A non-fatal error while handling any event stops the whole query.
            execution.stop()
        }

      }
    }
  }

  // Daemon, so this thread does not keep the JVM alive.
  taskRunnerThread.setDaemon(true)
  taskRunnerThread.start()

  override def onCommitComplete(event: AsyncStateCommitCompleteEvent): Unit = {
    // Blocks the committing caller while three events are still pending.
    eventQueue.put(event)
  }

  def setExitEventRunner(): Unit = {
    exit = true
    // Interrupts to wake the thread if it is blocked in take.
    taskRunnerThread.interrupt()
  }
}

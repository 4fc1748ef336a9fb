// Stand-in for the private Spark fork's AsyncStateCheckpointMicroBatchExecution, the micro-batch
// execution that commits state stores asynchronously and creates a
// StreamingAsyncStateCommitCompletionListener for its run. Stock Spark has no such execution, so
// this holds only the members that listener calls.
package org.apache.spark.sql.execution.streaming

import com.nortevik.sql.streaming.state.StreamingAsyncCommitException

import org.apache.spark.sql.streaming.StreamingQueryListenerEdge.StatefulOperatorCommitInfo

trait AsyncStateCheckpointMicroBatchExecution {

  /** Called once all state stores of the batch committed. */
  def processStateCommitSuccessfulEvent(
      batchId: Long,
      operatorCommitInfo: Array[StatefulOperatorCommitInfo]): Unit

  /** Called when a state store commit of the batch failed. */
  def processStateCommitFailedEvent(
      batchId: Long,
      error: Option[StreamingAsyncCommitException]): Unit

  /** Stops the query. */
  def stop(): Unit
}

/*
 * Drives MicroBatchStateAsyncCommitTracker for batch 5 of one operator, agg, whose two stores are
 * partitions 0 and 1. Each recordStateStoreCommit or reportExecutorRemoved call updates the
 * progress status reported by getProgress. The tests expect the listener to hear one
 * AsyncStateCommitCompleteEvent per batch. That event is either a success with summed metrics once
 * both stores commit, or a failure on the first error, after which later reports send nothing
 * more. A result naming another batch id fails an assertion.
 */
package com.nortevik.sql.streaming.state

import java.util.UUID

import scala.collection.mutable.ArrayBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.streaming.state.{AsyncStateCommitCompleteEvent,
  AsyncStateCommitListener, StateStoreId, StateStoreProviderId}

/**
 * The tracker collects the async commits of one micro-batch and tells the listener once, when all
 * stores committed or when one failed.
 */
class MicroBatchStateAsyncCommitTrackerSuite {
  private val runId = UUID.randomUUID()

  /**
   * Records every event in order, so the tests can count how often the tracker calls back.
   */
  private class CollectingListener extends AsyncStateCommitListener {
    val events = ArrayBuffer.empty[AsyncStateCommitCompleteEvent]
    override def onCommitComplete(event: AsyncStateCommitCompleteEvent): Unit = events += event
  }

  private def storeId(partition: Int): StateStoreProviderId =
    // Same checkpoint path, operator 0 and run id for every store, so only the partition tells the
    // stores apart.
    StateStoreProviderId(StateStoreId("/tmp/cp/state", 0, partition), runId)

  private def tracker(listener: AsyncStateCommitListener): MicroBatchStateAsyncCommitTracker =
    new MicroBatchStateAsyncCommitTracker(
      MicroBatchId(5, runId),
      Array(StatefulOperatorMetadata("agg", 2, 2)),
      listener)

  @Test
  def allStoresCommittedSendsOneSuccessWithSummedMetrics(): Unit = {
    val listener = new CollectingListener
    val t = tracker(listener)
    t.recordStateStoreCommit(storeId(0), StateStoreAsyncCommitResult(true, 5, Map("rows" -> 1L), None))
    // With one of two stores done, the status is still IN_PROGRESS and nothing has been sent.
    assertEquals(IN_PROGRESS, t.getProgress().microBatchStateCommitStatus)
    assertTrue(listener.events.isEmpty)
    t.recordStateStoreCommit(storeId(1), StateStoreAsyncCommitResult(true, 5, Map("rows" -> 2L), None))

    assertEquals(1, listener.events.size)
    val event = listener.events.head
    assertTrue(event.successful)
    assertEquals(5L, event.batchId)
    assertEquals(1, event.operatorCommitInfo.length)
    assertEquals("agg", event.operatorCommitInfo.head.operatorName)
    // The metric rows sums 1 from partition 0 and 2 from partition 1, giving 3.
    assertEquals(3L, event.operatorCommitInfo.head.commitMetrics.get("rows").longValue())
    assertEquals(COMMITTED, t.getProgress().microBatchStateCommitStatus)
  }

  @Test
  def aLostExecutorFailsTheBatchOnce(): Unit = {
    val listener = new CollectingListener
    val t = tracker(listener)
    t.reportExecutorRemoved("exec-1")
    t.reportExecutorRemoved("exec-2")

    assertEquals(1, listener.events.size)
    assertFalse(listener.events.head.successful)
    // The first removed executor, exec-1, supplies the error message; exec-2 arrives after the
    // batch has already failed.
    assertTrue(listener.events.head.error.get.getMessage.contains("exec-1"))
    val progress = t.getProgress()
    assertEquals(COMMIT_FAILED, progress.microBatchStateCommitStatus)
    // After the two removals, the recorded exception carries two suppressed exceptions.
    assertEquals(2, progress.exception.get.getSuppressed.length)
  }

  @Test
  def successesAfterAFailureSendNoSuccess(): Unit = {
    val listener = new CollectingListener
    val t = tracker(listener)
    t.recordStateStoreCommit(storeId(0),
      StateStoreAsyncCommitResult(false, 5, Map.empty, Some(new RuntimeException("upload"))))
    // Neither a later success for the same partition nor the other partition's success can turn
    // the failed batch into a success.
    t.recordStateStoreCommit(storeId(0), StateStoreAsyncCommitResult(true, 5, Map.empty, None))
    t.recordStateStoreCommit(storeId(1), StateStoreAsyncCommitResult(true, 5, Map.empty, None))

    assertEquals(Seq(false), listener.events.map(_.successful).toSeq)
    assertEquals(COMMIT_FAILED, t.getProgress().microBatchStateCommitStatus)
  }

  @Test
  def resultsOfAnotherBatchAreRejected(): Unit = {
    val t = tracker(new CollectingListener)
    // Result batch id 6 differs from the tracker's batch 5.
    assertThrows(classOf[AssertionError], () =>
      t.recordStateStoreCommit(storeId(0), StateStoreAsyncCommitResult(true, 6, Map.empty, None)))
  }
}

/*
 * Starts a local session and registers the state store coordinator. It then opens a commit tracker
 * for batch 3 of one operator and sends a successful commit result from partitions 0 and 1. After
 * both arrive, the tracker's listener gets one successful event and the batch's progress reads
 * COMMITTED.
 */
package org.apache.spark.sql.execution.streaming.state

import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkEnv
import org.apache.spark.sql.SparkSession

import com.nortevik.sql.streaming.state.{COMMITTED, MicroBatchId, MicroBatchStateCommitProgress,
  StatefulOperatorMetadata, StateStoreAsyncCommitResult, StateStoreProviderAsyncCommitWrapper}

/**
 * The async commit results that the state stores report reach the commit tracker of their
 * micro-batch through the state store coordinator, and the tracker tells the query's listener.
 */
class AsyncStateCommitReportingSuite {

  @Test
  def reportedCommitsCompleteTheBatch(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("AsyncStateCommitReportingSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val coordinator = StateStoreCoordinatorEdge.register(SparkEnv.get)
      spark.streams // the stock coordinator ref finds the registered endpoint
      val runId = UUID.randomUUID()
      val batch = MicroBatchId(3, runId)
      val events = new LinkedBlockingQueue[AsyncStateCommitCompleteEvent]()
      // The listener puts each completion event on the queue, which the test polls for up to 10
      // seconds.
      coordinator.send(StartAsyncStateCommitTracker(
        batch, Array(StatefulOperatorMetadata("agg", 2, 2)), (event => events.put(event)): AsyncStateCommitListener))

      (0 until 2).foreach { partition =>
        StateStoreProviderAsyncCommitWrapper.sendAsyncCommitResult(
          StateStoreProviderId(StateStoreId("/tmp/cp/state", 0, partition), runId),
          StateStoreAsyncCommitResult(true, 3, Map("rows" -> 1L), None))
      }

      val event = events.poll(10, TimeUnit.SECONDS)
      assertNotNull(event)
      assertTrue(event.successful)
      // Each partition reported rows = 1, and the operator's commit metrics hold their sum, 2.
      assertEquals(2L, event.operatorCommitInfo.head.commitMetrics.get("rows").longValue())
      val progress = coordinator.askSync[Option[MicroBatchStateCommitProgress]](
        GetAsyncStateCommitProgress(batch))
      // After the event, the coordinator reports the batch's commit status as COMMITTED.
      assertEquals(COMMITTED, progress.get.microBatchStateCommitStatus)
    } finally {
      spark.stop()
    }
  }
}

package com.nortevik.sql.streaming.state

import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.streaming.state.{
  AsyncStateCommitCompleteEvent,
  AsyncStateCommitListener,
  StateStoreProviderId
}
import org.apache.spark.sql.streaming.StreamingQueryListenerEdge.StatefulOperatorCommitInfo

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Used to track the async state store commit updates sent by [[StateStoreAsyncCommitResult]].
 * This commit tracker assumes that async state store commit updates can be received out-of-order.
 *
 * The tracker can maintain an in-memory tracker of aggregated status of all commit updates
 * received via [[recordStateStoreCommit]]. The status remains IN_PROGRESS until either of the
 * two scenarios hold true:
 * (1) If _all_ the updates of a micro-batch are received successfully, the tracker transitions to a
 * commit success state. (see [[commitMetrics]] for details).
 * (2) If _any_ one of the update has exception set, the tracker transitions into a commit
 * failed state and sends a failure notification to the upstream listener.
 *
 * @param microBatchId current microbatch id and run id tuple
 * @param statefulOperatorsMetadata stateful operators metadata for current microBatch
 * @param asyncStateCommitListener StreamingQueryListener to notify with async
 *                                 StateCommit status.
 */
class MicroBatchStateAsyncCommitTracker(
  microBatchId: MicroBatchId,
  statefulOperatorsMetadata: Array[StatefulOperatorMetadata],
  asyncStateCommitListener: AsyncStateCommitListener
  ) extends Logging {

  // tracks state store provider id => custom metrics
  private val commitMetrics = new mutable.HashMap[StateStoreProviderId, Map[String, Long]]()

  // total number of state stores across all stateful operators
  // in the corresponding query.
  private val numStateStores = statefulOperatorsMetadata.map(_.numStateStoreInstances).sum

  /**
   * This is volatile so that getProgress sees the latest write. Check-then-set sequences on it are
   * still not atomic.
   */
  @volatile private var status: MicroBatchStateCommitStatus = IN_PROGRESS

  @volatile private var exception: Option[StreamingAsyncCommitException] = None

  /**
   * For a no-data batch, when there is no async state store updates,
   * forcefully notify the listener that commit is successful.
   */
  def forceStateStoreCommit(): Unit = {
    // The status is set before the event is built. If it were still IN_PROGRESS,
    // getOperatorCommitInfo would return an empty array.
    setStatus(COMMITTED)
    asyncStateCommitListener.onCommitComplete(
      AsyncStateCommitCompleteEvent(
        successful = true,
        microBatchId.batchId,
        operatorCommitInfo = getOperatorCommitInfo()))
  }

  def recordStateStoreCommit(
    stateStoreProviderId: StateStoreProviderId,
    asyncCommitResult: StateStoreAsyncCommitResult
  ): Unit = {
    // Results for another batch or another run are rejected rather than counted toward this batch.
    assert(
      asyncCommitResult.version == microBatchId.batchId,
      s"Expected state commit update for batchId=${microBatchId.batchId}, " +
        s"but received for batchId=${asyncCommitResult.version}")
    assert(
      stateStoreProviderId.queryRunId == microBatchId.runId,
      s"Expected state commit update for runId=${microBatchId.runId}, " +
        s"but received for runId=${stateStoreProviderId.queryRunId}")

    logDebug(
      s"Received state store commit for batchId=${microBatchId.batchId}, " +
        s"runId=${stateStoreProviderId.queryRunId} with " +
        s"status=${asyncCommitResult.successful}")

    if (asyncCommitResult.successful) {
      // Record the metrics associated with the state store commits.
      commitMetrics.put(stateStoreProviderId, asyncCommitResult.metrics)
      // Entries are keyed by provider id, so a repeated success from the same provider is not
      // counted twice. The size is at least 1 after the put, so a query with zero state stores
      // never reaches this branch.
      if (commitMetrics.size == numStateStores && status == IN_PROGRESS) {
        logInfo(
          s"State store async commits completed for " +
            s"all state stores for batchId=${microBatchId.batchId} and " +
            s"runId=${stateStoreProviderId.queryRunId}")
        // All the state stores have successfully committed. Trigger the listener success message.
        setStatus(COMMITTED)
        // Notify the listener of message regarding async state commit completion
        asyncStateCommitListener.onCommitComplete(
          AsyncStateCommitCompleteEvent(
            successful = true,
            microBatchId.batchId,
            operatorCommitInfo = getOperatorCommitInfo()))
      }
    } else {
      // If a failed result carries no exception, nothing is recorded. The failure event may then
      // carry exception = None.
      asyncCommitResult.exception.map { ex =>
        addSuppressedException(new SparkException(
          "_LEGACY_ERROR_TEMP_DBR_0244",
          Map(
            "stateStoreProviderId" -> String.valueOf(stateStoreProviderId),
            "message" -> String.valueOf(ex.getMessage)),
          ex))
      }
      // One of the state stores failed to commit the state.
      // Trigger failure notification to the listener.
      // Note that the other async state store uploads can still be running. In this case,
      // it's possible we send the failure event to listener multiple times. This avoids
      // tracking the status for each state store.
      val reportFailureToListener = status != COMMIT_FAILED
      setStatus(COMMIT_FAILED)
      if (reportFailureToListener) {
        sendCommitFailedEvent()
      }
    }
  }

  /**
   * Called when an executor is removed while async state store commits may still be pending.
   * Records the failure, marks the commit as failed and notifies the listener if it
   * has not been notified of a failure yet.
   */
  def reportExecutorRemoved(executorId: String): Unit = {
    logInfo(s"Received notification that executor $executorId exited the cluster")
    addSuppressedException(new RuntimeException(
      s"Executor $executorId with pending async state commits exited the cluster"))
    // Status is read before setStatus runs, because afterwards it is always COMMIT_FAILED. Only
    // the first failure seen here or in recordStateStoreCommit sends an event.
    val reportFailureToListener = status != COMMIT_FAILED
    setStatus(COMMIT_FAILED)
    if (reportFailureToListener) {
      logInfo(s"Sending commit failed event to listener for exited executor=$executorId")
      sendCommitFailedEvent()
    }
  }

  /**
   * Retrieves the state and metric for source channel related
   * to the lifecycle of an async state commit.
   * @return StateCommitProgress status indicating IN_PROGRESS, COMMITTED or FAILED.
   */
  def getProgress(): MicroBatchStateCommitProgress = {
    MicroBatchStateCommitProgress(
      microBatchStateCommitStatus = status,
      operatorsCommitInfo = getOperatorCommitInfo(),
      exception = exception)
  }

  // Add the suppressed exception to the top-level exception. If the top-level exception field
  // is None, update it first.
  private def addSuppressedException(ex: Throwable): Unit = {
    if (exception.isEmpty) {
      // Keep the exception message generic enough to be relevant across all modes
      // of failure, and suggest that the user resume from the last successful checkpoint.
      exception =
        // Only the first recorded exception's message appears in the top-level message. Later
        // causes are reachable only as suppressed exceptions.
        Some(StreamingAsyncCommitException(s"Async state commit failed for microbatch with " +
          s"id = ${microBatchId.batchId} due to: ${ex.getMessage}. Restart the query to resume " +
          s"execution from the last successful checkpoint."))
    }
    // Keep at most three suppressed exceptions.
    if (exception.get.getSuppressed.size < 3) {
      exception.get.addSuppressed(ex)
    }
  }

  /**
   * Returns stateful operator commit information used for monitoring or logging.
   * If the query has failed or succeeded, it computes and returns information
   * for all stateful operators. If the query execution is still in progress (status == IN_PROGRESS),
   * it returns an empty array.
   * For queries with multiple stateful operators,
   * they may have multiple state stores per operator (e.g., using different store IDs).
   * This method aggregates the custom metrics of all state stores corresponding to a
   * single stateful operator.
   * @return a properly constructed array of [[StatefulOperatorCommitInfo]].
   */
  private def getOperatorCommitInfo() : Array[StatefulOperatorCommitInfo] = {
    // If the query failed or succeeded, send the list of operator metrics.
    if (status == COMMIT_FAILED || status == COMMITTED) {
      // Aggregate the metrics for the relevant state stores of an operator.
      val aggregatedCommitMetrics: Map[Long, Map[String, Long]] =
        commitMetrics
          .groupBy { case (key, _) => key.storeId.operatorId }
          .mapValues { stateStoreProviderIdToMap =>
            // Reduce the collection of state store provider ids to the single expected map.
            stateStoreProviderIdToMap.values
              .reduce { (preAggregateMetrics, nextMetricsToAggregate) =>
                // This merges one provider's metrics into the running total by name, defaulting to
                // 0 for missing names. For example, {a -> 1, b -> 2} merged with {a -> 3} gives {a
                // -> 4, b -> 2}. groupBy never yields an empty group, so the reduce always has
                // input.
                preAggregateMetrics ++ nextMetricsToAggregate.map { case (name, value) =>
                  name ->
                    (value + preAggregateMetrics.getOrElse(name, 0L))
                }
              }
          }
      // Construct an array by combining metrics mapping in aggregatedCommitMetrics
      // with the metadata in statefulOperatorsMetadata corresponding to the operator.
      // If an entry is missing in aggregatedCommitMetrics corresponding to an operatorId
      // (a no-data batch for the stateful operator results in a missing entry),
      // add an empty map in the corresponding array entry.
      statefulOperatorsMetadata.zipWithIndex
        .map { case (statefulOperatorMetadata, operatorId) =>
          // Metric values are boxed to java.lang.Long so the map can be exposed as a Java map.
          StatefulOperatorCommitInfo(
            statefulOperatorMetadata.operatorName,
            statefulOperatorMetadata.numShufflePartitions,
            statefulOperatorMetadata.numStateStoreInstances,
            aggregatedCommitMetrics.getOrElse(operatorId, Map.empty[String, Long])
              .mapValues(long2Long).asJava
          )
        }
    } else Array.empty[StatefulOperatorCommitInfo]
  }

  /**
   * COMMIT_FAILED is terminal. Once a failure is recorded, no later success or forced commit can
   * move the status away from it. COMMITTED, however, can still be overwritten by a later failure.
   */
  private def setStatus(newStatus: MicroBatchStateCommitStatus): Unit = {
    if (status != COMMIT_FAILED) {
      status = newStatus
    }
  }

  private def sendCommitFailedEvent(): Unit = {
    asyncStateCommitListener.onCommitComplete(AsyncStateCommitCompleteEvent(
      false,
      microBatchId.batchId,
      error = exception))
  }
}

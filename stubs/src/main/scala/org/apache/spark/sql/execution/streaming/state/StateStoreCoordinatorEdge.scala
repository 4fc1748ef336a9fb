// Stand-in for the private Spark fork's StateStoreCoordinator, which also handles the runtime's
// coordinator messages: it keeps an async state commit tracker per micro-batch, hands it the
// commit results that the state stores report, and tells the state store location manager of
// executors and batches. This endpoint extends the stock coordinator with those messages and
// leaves the stock ones to it. `StateStoreCoordinatorEdge.register(env)` sets it up under the stock
// endpoint name before the first streaming query does, so that `StateStoreCoordinatorRef.forDriver`
// and `forExecutor` reach it.
package org.apache.spark.sql.execution.streaming.state

import scala.collection.mutable

import com.nortevik.sql.streaming.state.{MicroBatchId, MicroBatchStateAsyncCommitTracker, StateStoreLocationManager}

import org.apache.spark.SparkEnv
import org.apache.spark.rpc.{RpcCallContext, RpcEndpointRef, RpcEnv}

private class StateStoreCoordinatorEdge(rpcEnv: RpcEnv, env: SparkEnv)
  extends StateStoreCoordinator(rpcEnv) {

  private val trackers = mutable.HashMap.empty[MicroBatchId, MicroBatchStateAsyncCommitTracker]

  private val locationManager = new StateStoreLocationManager(env.conf)

  override def receive: PartialFunction[Any, Unit] = {
    case StartAsyncStateCommitTracker(microBatchId, statefulOperatorsMetadata, listener) =>
      trackers(microBatchId) =
        new MicroBatchStateAsyncCommitTracker(microBatchId, statefulOperatorsMetadata, listener)
    case StopAsyncStateCommitTracker(microBatchId) =>
      trackers.remove(microBatchId)
    case ReportAsyncStateStoreCommit(storeProviderId, result) =>
      trackers.get(MicroBatchId(result.version, storeProviderId.queryRunId))
        .foreach(_.recordStateStoreCommit(storeProviderId, result))
    case ForceStateStoreCommit(runId, batchId) =>
      trackers.get(MicroBatchId(batchId, runId)).foreach(_.forceStateStoreCommit())
    case ExecutorRemovedEvent(executorId) =>
      trackers.values.foreach(_.reportExecutorRemoved(executorId))
      locationManager.removeExecutor(executorId)
    case ExecutorAddedEvent(host, executorId) =>
      locationManager.addExecutor(host, executorId)
    case BatchStartedEvent(queryId, runId) =>
      locationManager.onBatchStart(queryId, runId)
  }

  override def receiveAndReply(context: RpcCallContext): PartialFunction[Any, Unit] = {
    case GetAsyncStateCommitProgress(microBatchId) =>
      context.reply(trackers.get(microBatchId).map(_.getProgress()))
    case message => super.receiveAndReply(context)(message)
  }
}

object StateStoreCoordinatorEdge {
  private val endpointName = "StateStoreCoordinator"

  /** Sets up the coordinator on the driver; returns its endpoint. */
  def register(env: SparkEnv): RpcEndpointRef =
    env.rpcEnv.setupEndpoint(endpointName, new StateStoreCoordinatorEdge(env.rpcEnv, env))
}

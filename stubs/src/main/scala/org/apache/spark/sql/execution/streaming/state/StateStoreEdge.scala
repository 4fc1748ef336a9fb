// Stand-in for members that the private Spark fork added for async state commits:
// `StateStoreConf.isAsyncCheckpointEnabled` (read here from the state store SQL setting
// `spark.sql.streaming.stateStore.asyncCheckpoint.enabled`, default false, which reaches executors
// with the store's confs) and `StateStoreCoordinatorRef.reportStateStoreAsyncCommit`, which sends
// the result to the coordinator endpoint that the stock ref holds. Callers import
// `org.apache.spark.sql.execution.streaming.state.StateStoreEdge._`.
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.StateStoreAsyncCommitResult

import org.apache.spark.rpc.RpcEndpointRef

object StateStoreEdge {
  val ASYNC_CHECKPOINT_ENABLED_KEY = "spark.sql.streaming.stateStore.asyncCheckpoint.enabled"

  implicit class StateStoreConfEdgeOps(storeConf: StateStoreConf) {
    /** Whether state stores commit asynchronously. */
    def isAsyncCheckpointEnabled: Boolean =
      storeConf.sqlConfs.get(ASYNC_CHECKPOINT_ENABLED_KEY).exists(_.trim.toBoolean)
  }

  implicit class StateStoreCoordinatorRefEdgeOps(ref: StateStoreCoordinatorRef) {
    /** Sends the async commit result of a state store to the coordinator. */
    def reportStateStoreAsyncCommit(
        storeProviderId: StateStoreProviderId,
        commitResult: StateStoreAsyncCommitResult): Unit = {
      val field = classOf[StateStoreCoordinatorRef].getDeclaredField("rpcEndpointRef")
      field.setAccessible(true)
      field.get(ref).asInstanceOf[RpcEndpointRef]
        .send(ReportAsyncStateStoreCommit(storeProviderId, commitResult))
    }
  }
}

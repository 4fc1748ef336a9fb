// Stand-in for members that the private Spark fork added for async state commits:
// `StateStoreConf.isAsyncCheckpointEnabled` (read here from the state store SQL setting
// `spark.sql.streaming.stateStore.asyncCheckpoint.enabled`, default false, which reaches executors
// with the store's confs) and `StateStoreCoordinatorRef.reportStateStoreAsyncCommit`, which sends
// the result to the coordinator endpoint that the stock ref holds; and for the state migration
// tool, `StateStoreProvider.getStore(version, createMissingVersions)` (stock providers only open
// versions that exist, so the missing ones are committed empty from version 0 up) and
// `StateStoreProvider.doMaintenanceWithThreadLocalsCaptured` (the stock maintenance, run on the
// calling thread, so its thread locals are the caller's). Callers import
// `org.apache.spark.sql.execution.streaming.state.StateStoreEdge._`.
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.StateStoreAsyncCommitResult

import scala.util.control.NonFatal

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

  implicit class StateStoreProviderEdgeOps(provider: StateStoreProvider) {
    /**
     * The store at `version`. With `createMissingVersions`, a version the provider has no files
     * for yet (a new checkpoint location) is reached by committing empty versions from 0, so the
     * store opens empty at `version` and its commit writes `version + 1`.
     */
    def getStore(version: Long, createMissingVersions: Boolean): StateStore = {
      if (!createMissingVersions || version == 0) {
        provider.getStore(version)
      } else {
        try {
          provider.getStore(version)
        } catch {
          case NonFatal(_) =>
            (0L until version).foreach(v => provider.getStore(v).commit())
            provider.getStore(version)
        }
      }
    }

    /** Runs the provider's maintenance on the calling thread. */
    def doMaintenanceWithThreadLocalsCaptured(): Unit = provider.doMaintenance()
  }
}

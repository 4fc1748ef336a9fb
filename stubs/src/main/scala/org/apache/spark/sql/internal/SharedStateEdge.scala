// Stand-in for `SharedState.logStore`, which the private Spark fork added: the table log store
// shared by the sessions of one SparkContext. Until the runtime's log stores are in the build, each
// SharedState gets the base LogStore, which resolves no physical paths (its callers then qualify
// the path on its own file system). Callers import `org.apache.spark.sql.internal.SharedStateEdge._`.
package org.apache.spark.sql.internal

import java.util.{Collections, WeakHashMap}

import com.nortevik.sql.transaction.tahoe.storage.LogStore

object SharedStateEdge {
  private val logStores = Collections.synchronizedMap(new WeakHashMap[SharedState, LogStore])

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    def logStore: LogStore = logStores.computeIfAbsent(sharedState, _ => new LogStore {})
  }
}

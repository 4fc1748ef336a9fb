// Stand-in for the private Spark fork, which made SharedState public (stock Spark 3.4 keeps it
// private[sql]) and added `logStore`, the table log store shared by the sessions of one
// SparkContext. The alias lets callers outside Spark's packages name and extend the type; they
// import `org.apache.spark.sql.internal.SharedStateEdge._`. Until the runtime's log stores are in
// the build, each SharedState gets the base LogStore, which resolves no physical paths (its callers
// then qualify the path on its own file system).
package org.apache.spark.sql.internal

import java.util.{Collections, WeakHashMap}

import com.nortevik.sql.transaction.tahoe.storage.LogStore

object SharedStateEdge {
  type SharedState = org.apache.spark.sql.internal.SharedState

  private val logStores = Collections.synchronizedMap(new WeakHashMap[SharedState, LogStore])

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    def logStore: LogStore = logStores.computeIfAbsent(sharedState, _ => new LogStore {})
  }
}

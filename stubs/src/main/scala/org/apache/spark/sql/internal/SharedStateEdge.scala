// Stand-in for the private Spark fork, which made SharedState public (stock Spark 3.4 keeps it
// private[sql]) and added to it `logStore`, the table log store shared by the sessions of one
// SparkContext, and the cluster's query-admission state, `clusterLoadMonitor` and
// `tableToQueryLatencyTracker`. The alias lets callers outside Spark's packages name and extend the
// type. The members are kept here, one set for each SharedState; callers import
// `org.apache.spark.sql.internal.SharedStateEdge._`. Each SharedState builds its log store once,
// of the class that the provider's setting names (the LocalLogStoreEdge by default).
package org.apache.spark.sql.internal

import java.util.{Collections, WeakHashMap}

import com.nortevik.sql.{ClusterLoadMonitor, DatabricksStaticSQLConf}
import com.nortevik.sql.history.TableToQueryLatencyTracker
import com.nortevik.sql.transaction.tahoe.storage.{LogStore, LogStoreProvider, LogStoreProviderEdge}

object SharedStateEdge {
  type SharedState = org.apache.spark.sql.internal.SharedState

  private class EdgeState(sharedState: SharedState) {
    lazy val logStore: LogStore = {
      val provider = new LogStoreProviderEdge {}
      val sparkConf = sharedState.sparkContext.getConf
      LogStoreProvider.createLogStoreWithClassName(
        sparkConf.get(provider.logStoreClassConfKey, provider.defaultLogStoreClass),
        sparkConf,
        sharedState.sparkContext.hadoopConfiguration)
    }
    lazy val clusterLoadMonitor = new ClusterLoadMonitor(sharedState.sparkContext)
    lazy val tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      if (SQLConf.get.getConf(
          DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)) {
        Some(new TableToQueryLatencyTracker)
      } else {
        None
      }
  }

  private val states = Collections.synchronizedMap(new WeakHashMap[SharedState, EdgeState]())

  private def stateOf(sharedState: SharedState): EdgeState =
    states.computeIfAbsent(sharedState, s => new EdgeState(s))

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    def logStore: LogStore = stateOf(sharedState).logStore

    /** The monitor of the cluster's query load, used to admit or reject queries. */
    def clusterLoadMonitor: ClusterLoadMonitor = stateOf(sharedState).clusterLoadMonitor

    /** Per-table query latency history, when the latency cache is enabled. */
    def tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      stateOf(sharedState).tableToQueryLatencyTracker
  }
}

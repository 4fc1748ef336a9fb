// Stand-in for the private Spark fork's SharedState, which holds the cluster's query-admission
// state: `clusterLoadMonitor` and `tableToQueryLatencyTracker`. Stock SharedState has neither, so
// they are kept here, one set for each SharedState. Callers import
// `org.apache.spark.sql.internal.SharedStateEdge.SharedStateEdgeOps`.
package org.apache.spark.sql.internal

import java.util.{Collections, WeakHashMap}

import com.nortevik.sql.{ClusterLoadMonitor, DatabricksStaticSQLConf}
import com.nortevik.sql.history.TableToQueryLatencyTracker

object SharedStateEdge {

  private class AdmissionState(sharedState: SharedState) {
    lazy val clusterLoadMonitor = new ClusterLoadMonitor(sharedState.sparkContext)
    lazy val tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      if (SQLConf.get.getConf(
          DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)) {
        Some(new TableToQueryLatencyTracker)
      } else {
        None
      }
  }

  private val states =
    Collections.synchronizedMap(new WeakHashMap[SharedState, AdmissionState]())

  private def stateOf(sharedState: SharedState): AdmissionState =
    states.computeIfAbsent(sharedState, s => new AdmissionState(s))

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    /** The monitor of the cluster's query load, used to admit or reject queries. */
    def clusterLoadMonitor: ClusterLoadMonitor = stateOf(sharedState).clusterLoadMonitor

    /** Per-table query latency history, when the latency cache is enabled. */
    def tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      stateOf(sharedState).tableToQueryLatencyTracker
  }
}

package com.nortevik.sql.execution.adaptive

import java.util.concurrent.atomic.AtomicInteger

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution
import com.nortevik.sql.ClusterLoadMonitor

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge.SparkContextEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.SQLConfHelper

/**
 * Computes an adaptive default parallelism based on the current cluster load.
 * A new default parallelism is calculated when a query is submitted:
 *   defaultParallelism = total cores / cluster load, bounded to [1, total cores]
 */
private[sql] class AdaptiveParallelism private[adaptive](
    sc: SparkContext,
    clusterLoadMonitor: ClusterLoadMonitor,
    clusterLoadAvgHelper: ClusterLoadAvgHelper) extends SQLConfHelper with Logging {

  def this(sc: SparkContext, clusterLoadMonitor: ClusterLoadMonitor) = {
    this(sc, clusterLoadMonitor, new ClusterLoadAvgHelper(clusterLoadMonitor))
  }

  /**
   * At least 1, so the value returned before the first query is submitted is never 0.
   */
  private val currentParallelism = new AtomicInteger(Math.max(1, sc.currentMaxParallelism()))

  private val DEFAULT_PARALLELISM_UNSET: Int = -1
  private val configDefaultParallelism = sc.getConf.getInt(
    "spark.default.parallelism",
    DEFAULT_PARALLELISM_UNSET)

  @volatile private var customDpWarning = false

  def isEnabled: Boolean = {
    // Warn once if the default parallelism is explicitly set.
    if (!customDpWarning && configDefaultParallelism != DEFAULT_PARALLELISM_UNSET) {
      logWarning("Adaptive Parallelism is disabled since the default parallelism is explicitly set! " +
        "Restart the cluster without setting the default parallelism to use this feature.")
      customDpWarning = true
    }
    conf.getConf(AdaptiveExecution.ADAPTIVE_PARALLELISM_ENABLED) &&
      configDefaultParallelism == DEFAULT_PARALLELISM_UNSET
  }

  def defaultParallelism: Int = {
    if (isEnabled) {
      currentParallelism.get()
    } else {
      // While disabled, the stored value is neither read nor updated.
      sc.defaultParallelism
    }
  }

  /** Adjust the defaultParallelism based on the current cluster activity. */
  private def adjustDefaultParallelism(): Unit = {
    val totalCores = sc.currentMaxParallelism()
    val instantClusterLoad = clusterLoadMonitor.currentClusterActiveQueryCount
    val avgClusterLoad = Math.floor(clusterLoadAvgHelper.clusterLoadAvg).toInt
    val oldParallelism = currentParallelism.get()
    var isNewParallelismFromInstantLoad = false
    // The larger of the two loads wins, which gives the lower parallelism; a tie uses the instant
    // load. The average is floored first, so 2.7 counts as 2.
    val newParallelism = if (instantClusterLoad >= avgClusterLoad) {
      // Choose instant cluster load if it is not lower than the average.
      isNewParallelismFromInstantLoad = true
      calculateParallelism(totalCores, instantClusterLoad)
    } else {
      calculateParallelism(totalCores, avgClusterLoad)
    }
    currentParallelism.set(newParallelism)

    logParallelismUpdate(
      totalCores,
      instantClusterLoad,
      avgClusterLoad,
      oldParallelism,
      newParallelism,
      isNewParallelismFromInstantLoad)
  }

  private def calculateParallelism(totalCores: Int, genericClusterLoad: Int): Int = {
    // Worked example: 16 cores at load 3 gives ceil(5.33) = 6. A load of 0 divides to Infinity,
    // which toInt turns into Int.MaxValue, so the clamp below yields totalCores.
    val parallelism = Math.ceil(totalCores / genericClusterLoad.toDouble).toInt
    // Make sure parallelism is between 1 and totalCores
    Math.max(1, Math.min(totalCores, parallelism))
  }

  private def logParallelismUpdate(
      totalCores: Int,
      instantClusterLoad: Int,
      avgClusterLoad: Int,
      oldParallelism: Int,
      newParallelism: Int,
      isNewParallelismFromInstantLoad: Boolean): Unit = {
    val loadType = if (isNewParallelismFromInstantLoad) "instant" else "average"
    logInfo(s"Updating parallelism using $loadType cluster load. Old parallelism: " +
      s"$oldParallelism, Total cores: $totalCores, Current load: $instantClusterLoad, " +
      s"Current Avg load: $avgClusterLoad, New parallelism: $newParallelism")
  }

  /**
   * Synchronized so concurrent submissions cannot interleave the read of the old value and the set
   * of the new one. Readers of defaultParallelism take no lock and rely on the AtomicInteger.
   */
  def querySubmitted(): Unit = synchronized {
    // Only update the default parallelism when a query is submitted, not when queries finish.
    if (isEnabled) {
      adjustDefaultParallelism()
    }
  }

  private[sql] def cleanUp(): Unit = {
    clusterLoadAvgHelper.terminateMonitoringThread()
  }
}

package com.nortevik.sql.execution.adaptive

import java.util.concurrent.{ScheduledFuture, TimeUnit}

import com.nortevik.sql.ClusterLoadMonitor

import org.apache.spark.internal.Logging
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * An object which keeps a watch on the cluster-load using ClusterLoadMonitor
 * It periodically calculates the exponential moving average of the number of active
 * queries in the cluster.
 *
 * @param clusterLoadMonitor An load-monitor instance to provide raw-load input
 */
private[sql] class ClusterLoadAvgHelper(clusterLoadMonitor: ClusterLoadMonitor) extends Logging {

  /**
   * Written by the shared scheduler thread and read through clusterLoadAvg on other threads, so
   * each read sees the latest update.
   */
  @volatile
  protected var clusterLoadEma: Double = 0

  // EMA(current) = value(current) * alpha + EMA(previous) * (1 - alpha).
  // While the previous EMA is below 1, the current load is taken as is.
  protected def calculateEma(oldEma: Double, currentLoad: Int): Double = {
    // Example: oldEma 2.0, load 4 gives 0.15*4 + 0.85*2.0 = 2.3. Starting from 0, the first sample
    // seeds the average directly.
    if (oldEma >= 1.0) {
      (ClusterLoadAvgHelper.SMOOTHING_ALPHA * currentLoad) +
        ((1.0 - ClusterLoadAvgHelper.SMOOTHING_ALPHA) * oldEma)
    } else {
      currentLoad
    }
  }

  protected def updateEma(): Unit = {
    val currentLoad = clusterLoadMonitor.currentClusterActiveQueryCount
    val oldEma = clusterLoadEma
    val newEma = calculateEma(oldEma, currentLoad)
    // Logging is skipped only when the EMA was zero and stays zero.
    if (newEma != 0.0 || newEma != oldEma) {
      logInfo(s"Current cluster load: ${currentLoad}, " +
        s"Old Ema: ${oldEma}, New Ema: ${newEma} ")
    }
    clusterLoadEma = newEma
  }

  protected def updateEmaRunnable(): Runnable = new Runnable() {
    def run(): Unit = updateEma()
  }

  /**
   * Scheduling starts at construction, and all helpers share one thread, so their updates run one
   * after another. The task runs until terminateMonitoringThread is called.
   */
  private val monitoringThreadFuture: ScheduledFuture[_] = {
    ClusterLoadAvgHelper.emaHandlerExecutorService.scheduleAtFixedRate(
      updateEmaRunnable(),
      ClusterLoadAvgHelper.THREAD_INITIAL_DELAY_SECONDS,
      ClusterLoadAvgHelper.EMA_UPDATE_INTERVAL_SECONDS,
      TimeUnit.SECONDS)
  }

  def clusterLoadAvg: Double = clusterLoadEma

  // Stops the periodic EMA calculation for this helper.
  def terminateMonitoringThread(): Unit = {
    // Passing true may interrupt an update already in progress.
    monitoringThreadFuture.cancel(true)
  }
}

object ClusterLoadAvgHelper {

  // Initial delay before starting the EMA calculation for cluster load monitoring
  val THREAD_INITIAL_DELAY_SECONDS: Int = 1

  // Interval between two EMA updates.
  val EMA_UPDATE_INTERVAL_SECONDS: Int = 3

  // Weight of the current load in the EMA.
  val SMOOTHING_ALPHA = 0.15

  private val emaHandlerExecutorService =
    ThreadUtils.newDaemonSingleThreadScheduledExecutor("ema-load-monitor-thread")
}

package com.nortevik.sql.transaction.directory

import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import com.nortevik.spark.metrics.DatabricksMetrics
import com.nortevik.sql.DatabricksSQLConf
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * Periodically refreshes timestamps of start markers of all active jobs.
 */
class StartMarkerRefresher extends Logging {
  /**
   * Used as a concurrent set; the values are always true.
   */
  private val activeJobs = new ConcurrentHashMap[DirectoryAtomicCommitProtocol, Boolean]()

  private val scheduler =
    ThreadUtils.newDaemonSingleThreadScheduledExecutor("db-atomic-commit-marker-refresh")

  private val refreshInterval = SparkEnv.get.conf.getTimeAsMs(
    DatabricksSQLConf.DIRECTORY_COMMIT_MARKER_REFRESH_INTERVAL.key,
    DatabricksSQLConf.DIRECTORY_COMMIT_MARKER_REFRESH_INTERVAL.defaultValueString)

  private var backgroundRefreshEnabled: Boolean = false

  def enableBackgroundRefresh(): Unit = synchronized {
    backgroundRefreshEnabled = true
  }

  def disableBackgroundRefresh(): Unit = synchronized {
    backgroundRefreshEnabled = false
  }

  def register(job: DirectoryAtomicCommitProtocol): Unit = {
    // updateTimestamp builds the file system from this conf, so it must be set before the job can
    // be refreshed.
    assert(job.conf.get != null)
    activeJobs.put(job, true)
  }

  def unregister(job: DirectoryAtomicCommitProtocol): Unit = activeJobs.remove(job)

  def refreshOnce(): Int = synchronized {
    var numRefreshed = 0
    try {
      for (job <- activeJobs.asScala.keys) {
        if (!job.newStartMarkers.isEmpty) {
          logInfo(s"Refreshing the start marker timestamps for active job ${job.txnId}")
          val startMarkers = job.newStartMarkers.asScala
          for ((startMarker, capturedThreadLocals) <- startMarkers) {
            // We check if the job is still active before refreshing the start marker.
            if (activeJobs.containsKey(job)) {
              try {
                capturedThreadLocals.runWithCaptured({
                  updateTimestamp(job, startMarker)
                })
                numRefreshed += 1
                DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_COUNT.inc(1)
              } catch {
                // A failed marker is skipped and counted; the other markers and jobs go on.
                case NonFatal(e) =>
                  logError("Error while refreshing directory commit metadata", e)
                  DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS.inc(1)
              }
            }
          }
        }
      }
    } catch {
      // A failure outside a single marker refresh ends the whole pass, and the error is counted
      // once. Later markers and jobs wait for the next tick.
      case NonFatal(e) =>
        logError("Error while refreshing directory commit metadata", e)
        DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS.inc(1)
    }
    numRefreshed
  }

  private def updateTimestamp(job: DirectoryAtomicCommitProtocol, startMarker: Path): Unit = {
    logDebug(s"Refreshing the timestamp of $startMarker")
    val fs = startMarker.getFileSystem(job.conf.get)
    DirectoryAtomicCommitProtocolUtils.createOrOverwriteEmptyFile(fs, startMarker)
  }

  // Scheduling the background thread at a fixed schedule
  scheduler.scheduleAtFixedRate(new Runnable() {
    // Locks the same monitor as the synchronized methods, so a tick waits for a running
    // refreshOnce and reads the flag only under the lock. Once disableBackgroundRefresh returns,
    // no further refresh starts.
    override def run(): Unit = StartMarkerRefresher.this.synchronized {
      if (backgroundRefreshEnabled) {
        refreshOnce()
      }
    }
  }, 0, refreshInterval, TimeUnit.MILLISECONDS)
}

package com.nortevik.sql.cloudfiles.utils

import java.util.{Timer, TimerTask}
import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.DatabricksSQLConf._

import org.apache.spark.SparkEnv
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.debugger.DLTDebugger
import org.apache.spark.internal.Logging

object ListingMetricsMonitor extends Logging {

  /**
   * Daemon timer, so pending report tasks never keep the JVM alive; one thread runs every
   * scheduled task.
   */
  private val timer = new Timer(this.getClass.getName, true)
  private val reportThresholdMillis = SparkEnv.get.conf.get(CLOUD_FILES_LISTING_MONITOR_REPORT_FREQUENCY)
  private val initReportDelay = SparkEnv.get.conf.get(CLOUD_FILES_LISTING_MONITOR_REPORT_INIT_DELAY)
  // assumes each thread-level listing execution is a streamId only if the streamId provided,
  // otherwise it means the stream is a driver complete listing full execution cycle.
  private val metricsThreadLocal: ThreadLocal[Option[ListingMetrics]] = new ThreadLocal[Option[ListingMetrics]]() {
    override def initialValue(): Option[ListingMetrics] = {
      None
    }
  }

  private val streamIdMetricsMap = new ConcurrentHashMap[String, ListingMetrics]

  // set the thread-local metric and register it under its streamId
  private def setMetricsThreadLocal(metric: ListingMetrics): Unit = {
    metricsThreadLocal.set(Some(metric))
    // Metrics without a streamId all share one fallback key, so they overwrite each other in the
    // map.
    streamIdMetricsMap.put(metric.streamIdOp.getOrElse(""), metric)
  }

  private def removeMetricsThreadLocal(): Unit = {
    metricsThreadLocal.get().foreach { existingMetric =>
      streamIdMetricsMap.remove(existingMetric.streamIdOp.getOrElse(""))
    }
    metricsThreadLocal.remove()
  }

  private def getMetricsByStreamId(streamId: String): Option[ListingMetrics] = {
    Option(streamIdMetricsMap.get(streamId))
  }

  /**
   * symptom is by-name and is evaluated twice, once for the debugger and once for the log.
   */
  private def report(symptom: => org.apache.spark.debugger.Symptom): Unit = {
    DLTDebugger.report(symptom)
    logInfo(symptom.json)
  }

  /**
   * As the directory listing is coming from same thread, we set a thread-local variable for listing metrics
   * Invariant - Metrics needs to be set even in case of failures
   *
   * This method is used in cases when we need to track a full unit of listing execution tied to a thread and we can
   * leverage local state to keep track of various states i.e. counter.
   * In case we need thread state to be available to other threads outside of DirectoryListingIterator i.e. Driver runs,
   * we use executeWithRemoteState method with global HashMap instead of thread-local.
   * @param initMetric init listing metrics
   * @param f lambda function
   */
  def executeWithLocalState[T](initMetric: ListingMetrics)(f: => T): T = {
    setMetricsThreadLocal(initMetric)
    val task: TimerTask = new TimerTask {
      def run(): Unit = {
        // Reads through the map, not the thread-local, because this runs on the timer thread and
        // must see the counter updates made on the listing thread.
        getMetricsByStreamId(initMetric.streamIdOp.getOrElse("")).foreach(report(_))
      }
    }
    timer.schedule(task, initReportDelay, reportThresholdMillis)
    try {
      // we rely on the implementation that relies on metricsThreadLocal.get to get updated metric
      f
    } catch {
      case e: Exception =>
        getMetricsByStreamId(initMetric.streamIdOp.getOrElse("")).foreach { curMetrics =>
          // Storing INTERRUPTED here lets the finally block keep that status instead of marking
          // the run SUCCEEDED.
          setMetricsThreadLocal(curMetrics.copy(listingStatus = ListingStatus.INTERRUPTED))
        }
        throw e
    } finally {
      // Stops further periodic reports before the final status is reported.
      task.cancel()
      val lastMetricOp = getMetricsByStreamId(initMetric.streamIdOp.getOrElse("")).map { metrics =>
        val finalStatus = if (metrics.listingStatus == ListingStatus.INTERRUPTED) {
          ListingStatus.INTERRUPTED
        } else {
          ListingStatus.SUCCEEDED
        }
        metrics.copy(listingStatus = finalStatus)
      }
      logInfo(s"Canceled ListingMetricsMonitor Task for $lastMetricOp with state tracking")
      // Mark the final state
      lastMetricOp.foreach(report(_))
      // This runs only after the final report, because that report still reads the entry from the
      // map.
      removeMetricsThreadLocal()
    }
  }

  /**
   * This method should be used in case we want to track a full unit of listing execution which is tied to state from
   * multiple threads and hence can only leverage remote state tracking i.e. Driver complete listing runs.
   * @param updateMetric update metric state of the task
   * @param f lambda function
   */
  def executeWithRemoteState[T](updateMetric: => ListingMetrics)(f: => T): T = {
    val task: TimerTask = new TimerTask {
      def run(): Unit = {
        // updateMetric is by-name, so each tick evaluates it again and reports the current state.
        report(updateMetric)
      }
    }
    timer.schedule(task, initReportDelay, reportThresholdMillis)
    var interrupted = false
    try {
      f
    } catch {
      case e: Exception =>
        interrupted = true
        throw e
    } finally {
      task.cancel()
      val lastMetric = if (interrupted) {
        updateMetric.copy(listingStatus = ListingStatus.INTERRUPTED)
      } else {
        updateMetric.copy(listingStatus = ListingStatus.SUCCEEDED)
      }
      logInfo(s"Canceled ListingMetricsMonitor Task for $lastMetric w/o state tracking")
      // Mark the final state
      report(lastMetric)
    }
  }

  /**
   * Does nothing unless the calling thread is inside executeWithLocalState.
   */
  def reportIncrement(increment: Long): Unit = {
    metricsThreadLocal.get().foreach { oldMetric =>
      val newMetric = oldMetric.copy(counter = oldMetric.counter + increment)
      setMetricsThreadLocal(newMetric)
    }
  }
}

package com.nortevik.photon

import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.util.CollectionAccumulator

/**
 * A set of metrics objects that will be used to update Spark scan metrics with the metrics from
 * Photon IO Broker.
 *
 * If these metrics are not available, above properties will be None meaning that they are not
 * updated.
 */
class NativeIOBrokerMetrics(
    private val _avgMaxReaderThreadsPerTask: Option[SQLMetric],
    private val _asyncFileStatusFetchWaitingTimeMs: Option[SQLMetric],
    private val _bytesRead: Option[SQLMetric],
    private val _missingFilesMetric: Option[SQLMetric],
    private val _corruptFilesMetric: Option[SQLMetric],
    private val _missingFilePaths: Option[CollectionAccumulator[String]],
    private val _corruptFilePaths: Option[CollectionAccumulator[String]]) extends Serializable {

  // Functions that will be invoked by Photon each time updating these metrics.
  def setMaxReaderThreadsForBroker(numThreads: Long): Unit = {
    // Overwrites rather than accumulates, so only the last reported thread count for this task is
    // kept.
    _avgMaxReaderThreadsPerTask.foreach(_.set(numThreads.toDouble))
  }

  def incAsyncFileStatusFetchWaitingTimeMs(timeMs: Long): Unit = {
    _asyncFileStatusFetchWaitingTimeMs.foreach(_.add(timeMs))
  }

  def incBytesRead(bytes: Long): Unit = {
    _bytesRead.foreach(_.add(bytes))
  }

  /**
   * The count and the path are updated independently, so either can be recorded while the other is
   * None.
   */
  def recordMissingFile(path: String): Unit = {
    _missingFilesMetric.foreach(_.add(1L))
    _missingFilePaths.foreach(_.add(path))
  }

  def recordCorruptFile(path: String): Unit = {
    _corruptFilesMetric.foreach(_.add(1L))
    _corruptFilePaths.foreach(_.add(path))
  }
}

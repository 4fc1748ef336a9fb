package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

import com.nortevik.credentials.CredentialHelper
import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf}
import com.nortevik.sql.managedcatalog.TableId
import org.apache.http.client.HttpResponseException

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.ClockEdge.{Clock, ManualClock, SystemClock}

/**
 * Interface for the different types of metrics which can be present in [[MACMetricRow]]
 * APIs are provided to aggregate Metrics of the same type.
 */
trait MACMetric {
  /**
   * With no existing metric, the incoming one is kept unchanged.
   */
  def aggregate(other: Option[MACMetric]): MACMetric = {
    other match {
      case Some(other) => aggregate(other)
      case None => this
    }
  }

  /**
   * Callers pass a metric of the same concrete type. MACMetricRow keys metrics by type, and the
   * casts in each implementation throw ClassCastException otherwise.
   */
  def aggregate(other: MACMetric): MACMetric
}

case class FileSizeHistogramMetric(
    version: Long, histogram: stats.FileSizeHistogram) extends MACMetric {
  override def aggregate(other: MACMetric): FileSizeHistogramMetric = {
    val otherObj = other.asInstanceOf[FileSizeHistogramMetric]
    // The higher version wins. On a tie the argument wins; in MACMetricRow.addMetric that is the
    // already stored metric.
    if (otherObj.version >= version) otherObj else this
  }
}

case class TableScanMetric(scans: Long) extends MACMetric {
  override def aggregate(other: MACMetric): TableScanMetric = {
    val otherObj = other.asInstanceOf[TableScanMetric]
    TableScanMetric(scans + otherObj.scans)
  }
}

case class TableScanTimeMetric(scanTimeMs: Long) extends MACMetric {
  override def aggregate(other: MACMetric): TableScanTimeMetric = {
    val otherObj = other.asInstanceOf[TableScanTimeMetric]
    TableScanTimeMetric(scanTimeMs + otherObj.scanTimeMs)
  }
}

case class TableScanFilesSizeMetric(scanFilesSizeBytes: Long) extends MACMetric {
  override def aggregate(other: MACMetric): TableScanFilesSizeMetric = {
    val otherObj = other.asInstanceOf[TableScanFilesSizeMetric]
    TableScanFilesSizeMetric(scanFilesSizeBytes + otherObj.scanFilesSizeBytes)
  }
}

case class TableSmallFileScanMetric(numScans: Long) extends MACMetric {
  override def aggregate(other: MACMetric): TableSmallFileScanMetric = {
    val otherObj = other.asInstanceOf[TableSmallFileScanMetric]
    TableSmallFileScanMetric(numScans + otherObj.numScans)
  }
}

case class WeightedAvgScanFileSizeMetric(
    scanTimeMs: Long,
    fileSize: Long) extends MACMetric {
  override def aggregate(other: MACMetric): WeightedAvgScanFileSizeMetric = {
    val otherObj = other.asInstanceOf[WeightedAvgScanFileSizeMetric]
    // Aggregate using the weighted average, but handle when totalTime == 0
    WeightedAvgScanFileSizeMetric(
      scanTimeMs + otherObj.scanTimeMs,
      if (scanTimeMs + otherObj.scanTimeMs == 0) {
        (fileSize + otherObj.fileSize) / 2
      } else {
        (scanTimeMs * fileSize + otherObj.scanTimeMs * otherObj.fileSize) /
          (scanTimeMs + otherObj.scanTimeMs)
      })
  }
}

case class PartitionScanCountMetric(
    partitionSchema: String,
    histogram: Map[String, Long]) extends MACMetric {
  override def aggregate(other: MACMetric): PartitionScanCountMetric = {
    val otherObj = other.asInstanceOf[PartitionScanCountMetric]
    // Counts for the same partition are summed. Only the MAC_CLIENT_MAX_NUM_PARTITION_INFO
    // partitions with the highest counts are kept. For example, with a limit of 2, {a:1, b:5} and
    // {a:3, c:2} give {a:4, b:5, c:2}, which is pruned to {a:4, b:5}. The partition schema of this
    // side is kept.
    val combinedPrunedMap = (histogram.toSeq ++ otherObj.histogram).groupBy(_._1)
      .mapValues(_.map(_._2).sum)
      .toSeq
      .sortBy(_._2)
      .takeRight(SQLConf.get.getConf(DatabricksSQLConf.MAC_CLIENT_MAX_NUM_PARTITION_INFO))
      .toMap

    PartitionScanCountMetric(partitionSchema, combinedPrunedMap)
  }
}

case class PartitionInfo(
    scanCount: Long,
    numScannedFiles: Long,
    scannedSize: Long) {
  /**
   * Scan counts add up, but file count and size take the maximum rather than the sum.
   */
  def aggregate(other: PartitionInfo): PartitionInfo = {
    PartitionInfo(
      scanCount + other.scanCount,
      math.max(numScannedFiles, other.numScannedFiles),
      math.max(scannedSize, other.scannedSize)
    )
  }
}

case class PartitionInfoMetric(
    partitionSchema: String,
    histogram: Map[String, PartitionInfo]) extends MACMetric {
  override def aggregate(other: MACMetric): PartitionInfoMetric = {
    val otherObj = other.asInstanceOf[PartitionInfoMetric]
    // Entries for the same partition are folded from a zero seed. The second function only
    // combines partial results of a parallel fold.
    val combinedMap = (histogram.toSeq ++ otherObj.histogram).groupBy(_._1)
      .mapValues(v =>
        v.map(_._2).aggregate(PartitionInfo(0, 0, 0))(_ aggregate _, _ aggregate _))
      .toMap
    // Pruning keeps the partitions with the highest summed scanCount, up to the configured limit.
    val prunedMap = combinedMap.toSeq
      .sortBy(_._2.scanCount)
      .takeRight(SQLConf.get.getConf(DatabricksSQLConf.MAC_CLIENT_MAX_NUM_PARTITION_INFO))
      .toMap
    PartitionInfoMetric(partitionSchema, prunedMap)
  }
}

case class TablePartitionStatsMetric(
    numScannedPartitions: Long = 0L,
    numScannedFiles: Long = 0L) extends MACMetric {
  override def aggregate(other: MACMetric): TablePartitionStatsMetric = {
    val otherObj = other.asInstanceOf[TablePartitionStatsMetric]
    // Both fields take the maximum seen across scans, not a total.
    TablePartitionStatsMetric(
      math.max(numScannedPartitions, otherObj.numScannedPartitions),
      math.max(numScannedFiles, otherObj.numScannedFiles)
    )
  }
}

case class OperationMetric(
    jobId: String,
    runId: String,
    startTime: Long,
    endTime: Long,
    cumulativeRuntimeMs: Option[Long],
    metrics: Map[String, Long])
case class CompactionOperationMetric(
    metricsList: Seq[OperationMetric]) extends MACMetric {
  final val metricNames = Set(
    "numFilesAdded",
    "totalFilesAddedSizeBytes",
    "numFilesRemoved",
    "totalFilesRemovedSizeBytes",
    "totalConsideredFiles",
    "totalFilesSkipped",
    "numPartitionsOptimized")

  override def aggregate(other: MACMetric): CompactionOperationMetric = {
    val otherObj = other.asInstanceOf[CompactionOperationMetric]
    // The incoming list comes first, then the stored one. Nothing is deduplicated or pruned.
    CompactionOperationMetric(this.metricsList ++ otherObj.metricsList)
  }
}

case class VacuumOperationMetric(
    metricsList: Seq[OperationMetric]) extends MACMetric {
  final val metricNames = Set(
    "numDeletedFiles",
    "dataDeletedBytes"
  )

  override def aggregate(other: MACMetric): VacuumOperationMetric = {
    val otherObj = other.asInstanceOf[VacuumOperationMetric]
    VacuumOperationMetric(this.metricsList ++ otherObj.metricsList)
  }
}

case class VacuumMetric(
  sizeOfDataToDelete: Long,
  numFilesToDelete: Long,
  lastVacuumTime: Long,
  retentionWindowMillis: Long = 0) extends MACMetric {
  override def aggregate(other: MACMetric): VacuumMetric = {
    val otherObj = other.asInstanceOf[VacuumMetric]
    // The later lastVacuumTime wins. On a tie this side is kept, which is the incoming metric in
    // addMetric; this is the reverse of FileSizeHistogramMetric.
    if (otherObj.lastVacuumTime > lastVacuumTime) otherObj else this
  }
}

case class RemovedDataMetric(numFilesRemoved: Long, removedBytes: Long) extends MACMetric {
  override def aggregate(other: MACMetric): RemovedDataMetric = {
    val otherObj = other.asInstanceOf[RemovedDataMetric]
    RemovedDataMetric(numFilesRemoved + otherObj.numFilesRemoved,
      removedBytes + otherObj.removedBytes)
  }
}

case class MACTableKey(tableId: TableId, qualifiedName: String)

/**
 * Contains list of metrics for table, MetricsType is used to identify the metric and
 * the respective aggregate function is called. Example of usage:
 *
 * class MyNewMetric(n: Int) extends MACMetric {
 *   override aggregate(other: MACMetric): MyNewMetric = {
 *     MyNewMetric(n + other.n)
 *   }
 * }
 *
 * metricRow.addMetric(MyNewMetric(5)) // create metric with val = 5
 * metricRow.addMetric(MyNewMetric(4)) // overwrites metric value to 9
 */
class MACMetricRow {
  object MetricType extends Enumeration {
    type MetricType = Value
    val FILE_SIZE_HISTOGRAM,
        TABLE_SCAN,
        TABLE_SCAN_TIME,
        TABLE_SCAN_FILES_SIZE,
        TABLE_SMALL_FILE_SCAN,
        WEIGHTED_AVG_SCAN_FILE_SIZE,
        PARTITION_SCAN_COUNT,
        PARTITION_SCAN_UNUSED,
        VACUUM_METRIC,
        REMOVED_DATA_METRIC,
        COMPACTION_OPERATION_METRIC,
        VACUUM_OPERATION_METRIC,
        PARTITION_INFO_METRIC,
        TABLE_PARTITION_STATS = Value
  }

  /**
   * A row holds at most one metric per type, and adding a metric of the same type folds it into
   * the stored one.
   */
  private val metricsList = mutable.Map[MetricType.Value, MACMetric]()

  def addMetric(metric: MACMetric): Unit = {
    val metricType = getMetricType(metric)
    // The incoming metric is the receiver and the stored one is the argument. Tie rules in the
    // aggregate methods depend on this order.
    val aggregatedValue = metric.aggregate(getMetric(metricType))
    metricsList(metricType) = aggregatedValue
  }

  def getMetric(metricType: MetricType.MetricType): Option[MACMetric] = {
    metricsList.get(metricType)
  }

  /**
   * A MACMetric subtype not listed here throws MatchError, so each new metric class needs a case
   * and a MetricType value.
   */
  def getMetricType(metric: MACMetric): MetricType.MetricType = {
    metric match {
      case FileSizeHistogramMetric(_, _) => MetricType.FILE_SIZE_HISTOGRAM
      case TableScanMetric(_) => MetricType.TABLE_SCAN
      case TableScanTimeMetric(_) => MetricType.TABLE_SCAN_TIME
      case TableScanFilesSizeMetric(_) => MetricType.TABLE_SCAN_FILES_SIZE
      case TableSmallFileScanMetric(_) => MetricType.TABLE_SMALL_FILE_SCAN
      case WeightedAvgScanFileSizeMetric(_, _) => MetricType.WEIGHTED_AVG_SCAN_FILE_SIZE
      case PartitionScanCountMetric(_, _) => MetricType.PARTITION_SCAN_COUNT
      case VacuumMetric(_, _, _, _) => MetricType.VACUUM_METRIC
      case RemovedDataMetric(_, _) => MetricType.REMOVED_DATA_METRIC
      case CompactionOperationMetric(_) => MetricType.COMPACTION_OPERATION_METRIC
      case VacuumOperationMetric(_) => MetricType.VACUUM_OPERATION_METRIC
      case PartitionInfoMetric(_, _) => MetricType.PARTITION_INFO_METRIC
      case TablePartitionStatsMetric(_, _) => MetricType.TABLE_PARTITION_STATS
    }
  }

  /* Helper functions to retrieve each metric type */
  def getFileSizeHistogram: Option[FileSizeHistogramMetric] = {
    getMetric(MetricType.FILE_SIZE_HISTOGRAM).map(_.asInstanceOf[FileSizeHistogramMetric])
  }

  def getScanCount: Option[TableScanMetric] = {
    getMetric(MetricType.TABLE_SCAN).map(_.asInstanceOf[TableScanMetric])
  }

  def getScanTime: Option[TableScanTimeMetric] = {
    getMetric(MetricType.TABLE_SCAN_TIME).map(_.asInstanceOf[TableScanTimeMetric])
  }

  def getScanFilesSize: Option[TableScanFilesSizeMetric] = {
    getMetric(MetricType.TABLE_SCAN_FILES_SIZE).map(_.asInstanceOf[TableScanFilesSizeMetric])
  }

  def getSmallFileScanCount: Option[TableSmallFileScanMetric] = {
    getMetric(MetricType.TABLE_SMALL_FILE_SCAN).map(_.asInstanceOf[TableSmallFileScanMetric])
  }

  def getWeightedAvgScanFileSize: Option[WeightedAvgScanFileSizeMetric] = {
    getMetric(MetricType.WEIGHTED_AVG_SCAN_FILE_SIZE)
      .map(_.asInstanceOf[WeightedAvgScanFileSizeMetric])
  }

  def getPartitionScanMetric: Option[PartitionScanCountMetric] = {
    getMetric(MetricType.PARTITION_SCAN_COUNT).map(_.asInstanceOf[PartitionScanCountMetric])
  }

  def getVacuumMetric: Option[VacuumMetric] = {
    getMetric(MetricType.VACUUM_METRIC).map(_.asInstanceOf[VacuumMetric])
  }

  def getRemovedDataMetric: Option[RemovedDataMetric] = {
    getMetric(MetricType.REMOVED_DATA_METRIC).map(_.asInstanceOf[RemovedDataMetric])
  }

  def getCompactionOperationMetric: Option[CompactionOperationMetric] = {
    getMetric(MetricType.COMPACTION_OPERATION_METRIC).map(_.asInstanceOf[CompactionOperationMetric])
  }

  def getVacuumOperationMetric: Option[VacuumOperationMetric] = {
    getMetric(MetricType.VACUUM_OPERATION_METRIC).map(_.asInstanceOf[VacuumOperationMetric])
  }

  def getPartitionInfoMetric: Option[PartitionInfoMetric] = {
    getMetric(MetricType.PARTITION_INFO_METRIC).map(_.asInstanceOf[PartitionInfoMetric])
  }

  def getTablePartitionStatsMetric: Option[TablePartitionStatsMetric] = {
    getMetric(MetricType.TABLE_PARTITION_STATS).map(_.asInstanceOf[TablePartitionStatsMetric])
  }

  /**
   * Only this row is changed. Each metric of the other row is folded into this row's metric of the
   * same type.
   */
  def addMetricRow(other: MACMetricRow): Unit = {
    // Aggregate each metric of the other row into the existing metric in this object
    other.metricsList.foreach {
      case (_, metric) => this.addMetric(metric)
    }
  }
}

/**
 * MACClient for sending metrics to the autotune service.
 *
 * update* APIs can be called from anywhere. The requests
 * are sent asynchronously, defer to the helper functions to decide when and what
 * to send.
 *
 * the only exclusive operation, i.e. writeLock, is pushMetrics when swap metric maps.
 *
 * @param clock For testing, to manipulate time
 */
abstract class MACClient(protected val clock: Clock = new SystemClock) extends MACLogging {
  /**
   * Need shared API token to send with requests and shared thread (one per JVM) to send them.
   * @see MACBackgroundThread
   */
  @volatile protected var forceRefreshToken: Boolean = false
  protected val apiToken = new AtomicReference[String]("")
  /**
   * Starting at the current time makes the first setApiTokenIfNeeded call fetch a token.
   */
  private var nextApiTokenRefreshTime = clock.getTimeMillis

  /**
   * We accumulate metrics into the metrics member variable, which is thread-safe.
   * Once either of the flush conditions are met, we flush the metrics map.
   * At a time only one flush operation is allowed to access the metrics map.
   *
   * Metric is accessed in the singleton background pushing thread and in spark
   * @see MACBackgroundThread
   */
  protected var metrics = new ConcurrentHashMap[MACTableKey, MACMetricRow]()

  /**
   * Indicates when metrics were started to be collected to know at which point time-wise
   * an overflown or a failed metric was started recording.
   */
  private var metricsStartTimeMs = clock.getTimeMillis

  /**
   * Occasionally we need a consistent view to the time-start of the metrics and the metrics.
   * This only happen when time/size conditions are met or upon force push in the
   * pushing thread.
   * We shouldn't block against adding metrics unless switching the values.
   * We use the fair form of ReentrantReadWriteLock to ensure we don't have a starvation of writers.
   */
  private val rwLock = new ReentrantReadWriteLock(true)

  /** Returns the size threshold for the accumulating metrics. */
  private[tahoe] def pushEntriesThreshold: Int = {
    SQLConf.get.getConf(DatabricksSQLConf.MAC_CLIENT_PUSH_ENTRIES_THRESHOLD).toInt
  }

  private[tahoe] def isEnabled: Boolean = {
    SQLConf.get.getConf(DatabricksStaticSQLConf.MAC_ENABLED)
  }

  /** Returns the time interval in minutes to refresh the API credentials. */
  private def tokenRefreshMinutes: Int = {
    SQLConf.get.getConf(DatabricksSQLConf.MAC_CLIENT_TOKEN_REFRESH_MINUTES).toInt
  }

  /**
   * Returns the small scan threshold in bytes which is used to determine how many small data
   * partitions are accessed by the query. A smaller number of small data accesses are more optimal.
   */
  private def smallScanThresholdBytes: Int = {
    SQLConf.get.getConf(DatabricksSQLConf.MAC_CLIENT_SMALL_SCAN_THRESHOLD_BYTES).toInt
  }

  private def isMACCluster: Boolean = SQLConf.get.getConf(DatabricksSQLConf.IS_MAC_CLUSTER)

  /**
   * Refresh the API token if needed. The API token is refreshed when the `forceRefreshToken`
   * flag is marked as true by a background push thread, or the refresh time has been reached.
   */
  def setApiTokenIfNeeded(): Unit = {
    // This lock serializes refreshes, so concurrent updaters fetch at most one token per refresh
    // period and cannot interleave the token, the refresh time and the flag.
    this.synchronized {
      val now = clock.getTimeMillis()
      if (now >= nextApiTokenRefreshTime || forceRefreshToken) {
        apiToken.set(CredentialHelper.getApiToken.get)
        // For example, a refresh at 0 ms with 30 minutes configured schedules the next refresh at
        // 1,800,000 ms.
        nextApiTokenRefreshTime = now + TimeUnit.MINUTES.toMillis(tokenRefreshMinutes)
        forceRefreshToken = false
        MACBackgroundThread.wakeup()
      }
    }
  }

  /**
   * Starts the thread to run sending metrics (only from one client)
   * To be called once from where the client is instantiated.
   */
  def startBackgroundThread(): Unit = {
    MACBackgroundThread.start(this, apiToken)
  }

  /**
   * Always acquire readLock before adding to metrics maps,
   * this will make sure we avoid the writeLock when changing both
   * @param fn computation to perform holding read lock
   */
  protected def computeWithReadLock[T](fn: () => T): T = {
    try {
      rwLock.readLock().lock()
      fn()
    } finally {
      rwLock.readLock().unlock()
    }
  }

  /** Returns the current metrics and a swapped new map. The caller holds the writeLock. */
  protected def getAndSwapMetrics() : ConcurrentHashMap[MACTableKey, MACMetricRow] = {
    // The caller must hold the write lock. Otherwise a concurrent compute could write into the old
    // map after it has been handed to the push.
    val oldMetrics = metrics
    metrics = new ConcurrentHashMap[MACTableKey, MACMetricRow]()
    oldMetrics
  }

  /**
   * Send the specified metrics with the provided `token` and `startTimeMs` to the service.
   * Upon success, remove the failed metrics from the ones to retry pushing.
   * Upon failure, record the failed metrics to be retried later by calling storeFailedMetrics.
   *
   * If a previous metrics push fails, resend the previously failed metrics and the new metrics.
   * First, swap the metrics map with an empty map. Next, get the current time as endTimeMs, which
   * will be the end time of sending metrics and start time of the new metrics. Swap the current
   * startTimeMs with endTimeMs. Retry sending previous failures and the current metrics.
   *
   * @param token that authorize to use the service
   * @param retryMetrics a list of failed metrics to retry
   */
  private[tahoe] def pushAllMetrics(
      token: String,
      retryMetrics: List[PushMetricsState] = List.empty): Unit = {
    // Start of the batch about to be taken. metricsStartTimeMs only moves forward when a non-empty
    // map is swapped out, so cycles with nothing to send leave no gap; the next non-empty batch
    // covers them.
    val oldStartTimeMs = metricsStartTimeMs

    // Intermediate object to store actual non-null metric.
    // Actual swapping old metrics with new one is done within writeLock
    val metricsSnapshotOpt: Option[Map[MACTableKey, MACMetricRow]] = try {
      // The write lock excludes every computeWithReadLock caller. No update can land in the old
      // map after it is taken, and the new start time and the swapped map change together.
      rwLock.writeLock().lock()
      if (metrics.isEmpty) {
        None
      } else {
        // This time is both the end of the batch being taken and the start of the next one. For
        // example, a start of 1000 and a swap at 61000 send the interval [1000, 61000], and the
        // next batch starts at 61000.
        metricsStartTimeMs = clock.getTimeMillis()
        // This copies the old map into an immutable Scala Map, so later writers to the new map
        // cannot affect the batch.
        Some(getAndSwapMetrics().asScala.toMap)
      }
    } finally rwLock.writeLock().unlock()

    // Retry sending previous failures
    val successfulRetriedIndexes = retryMetrics.zipWithIndex.map {
      case (PushMetricsState(failedStartTimeMs, failedEndTimeMs, failedMetrics), idx) =>
        try {
          pushTableMetrics(token, failedStartTimeMs, failedEndTimeMs, failedMetrics)
          Some(idx)
        } catch {
          // Every error is recorded. Non-fatal errors keep the batch for another retry, and fatal
          // ones are rethrown.
          case e: Throwable =>
            recordErrorWhenPushingMetrics(e)
            if (NonFatal(e)) {
              if (MACClientUtils.isTokenFailure(e)) {
                // This makes the next setApiTokenIfNeeded fetch a token even if the refresh time
                // has not come yet.
                forceRefreshToken = true;
              }
              None
            } else {
              throw e
            }
        }
    }.filter(_.nonEmpty).map(_.get)

    // The indexes are positions in the retryMetrics list passed to this call.
    MACBackgroundThread.dropFailedMetricAtPositions(successfulRetriedIndexes)

    // New metrics to attempt
    if ((metricsSnapshotOpt.nonEmpty) && metricsSnapshotOpt.get.nonEmpty) {
      // A failed batch keeps its original start and end, so a later retry reports the same
      // interval.
      val currentBatchMetrics = PushMetricsState(
        start = oldStartTimeMs,
        end = metricsStartTimeMs,
        metrics = metricsSnapshotOpt.get)

      try {
        pushTableMetrics(
          token,
          currentBatchMetrics.start,
          currentBatchMetrics.end,
          currentBatchMetrics.metrics)
      } catch {
        case e: Throwable =>
          recordErrorWhenPushingMetrics(e)
          if (NonFatal(e)) {
            if (MACClientUtils.isTokenFailure(e)) {
              forceRefreshToken = true;
            }
            // Only non-fatal failures are stored for retry. The token flag is set first so the
            // retry can use a fresh token.
            MACBackgroundThread.storeFailedMetrics(currentBatchMetrics)
          } else {
            throw e
          }
      }
    }
  }

  /**
   * Serializes and sends metrics over to the service
   * @param token API token to auth to the service
   * @param start_time millis from start interval
   * @param end_time millis from end interval
   * @param metrics map of metrics to log (must be nonempty)
   */
  def pushTableMetrics(
    token: String,
    start_time: Long,
    end_time: Long,
    metrics: Map[MACTableKey, MACMetricRow]) : Unit = {
    // The base client only logs and drops the batch; pushing is done by subclasses that override
    // this method.
    logWarning("autotune maintenance client is not configured to push metrics")
  }

  // Helper function to update metrics which have no dependency on existing metric values
  // See MetricType documentation for instructions to add new Metric
  private def updateMetric(tableId: TableId, qualifiedName: String, metric: MACMetric): Unit = {
    val metricRow = new MACMetricRow()
    metricRow.addMetric(metric)

    updateMetricRow(tableId, qualifiedName, metricRow)
  }

  // Helper function to update metricRow, specify metricType to handle use cases
  private def updateMetricRow(
      tableId: TableId,
      qualifiedName: String,
      row: MACMetricRow): Unit = {
    // The token is checked on every update, so the background push sees a token refreshed on
    // schedule.
    setApiTokenIfNeeded()
    computeWithReadLock { () =>
      // compute is atomic per key. A null value means the table has no row yet.
      metrics.compute(MACTableKey(tableId, qualifiedName), (_, v) => {
        val targetRow = Option(v) match {
          case Some(row) => row
          case None => new MACMetricRow()
        }

        targetRow.addMetricRow(row)
        targetRow
      })

      // start asynchronous push if metrics map is beyond capacity
      if (!isMACCluster && metrics.size >= pushEntriesThreshold) {
        MACBackgroundThread.forcePush()
      }
    }

    // This runs after the read lock is released. pushAllMetrics needs the write lock, which cannot
    // be granted while this thread still holds a read lock.
    if (isMACCluster) {
      syncForcePush()
    }
  }

  // Table Metrics unrelated to ScanBuilders
  def updateFileSizeHistogram(
      tableId: TableId,
      qualifiedName: String,
      version: Long,
      fileSizeHistogram: stats.FileSizeHistogram): Unit = {
    updateMetric(tableId, qualifiedName, FileSizeHistogramMetric(version, fileSizeHistogram))
  }

  /**
   * Updates scan metrics for a list of delta log.
   * @param scanTime time taken to constuct a DataFrame from the [[DataSkippingReader]]
   * @param scannedFileSizeHistogram Histogram of files included in [[DataFrame]]
   * @param partitionSchema [[StructType.toDDL]] string of the partition schema
   * @param partitionCounts map of string partition to counts for that partition
   */
  def updateScanMetrics(
      tableId: TableId,
      qualifiedName: String,
      scanTime: Long,
      scanFilesSizeBytes: Long,
      scannedFileSizeHistogram: stats.FileSizeHistogram,
      partitionSchema: String,
      partitionCounts: Map[String, Long],
      partitionInfoMap: Map[String, PartitionInfo]): Unit = {
    val metricRow = new MACMetricRow()

    // Scans metrics
    metricRow.addMetric(TableScanMetric(1))
    metricRow.addMetric(TableScanTimeMetric(scanTime))
    metricRow.addMetric(TableScanFilesSizeMetric(scanFilesSizeBytes))

    // Calculate the # of small file scans, all files less than threshold are considered small
    val smallFileIndex = stats.FileSizeHistogram.getBinIndex(smallScanThresholdBytes,
      scannedFileSizeHistogram.sortedBinBoundaries)
    // This counts all files in the bins up to and including the bin that getBinIndex returns for
    // the threshold.
    val smallFileCount = scannedFileSizeHistogram.fileCounts.take(smallFileIndex + 1).sum
    metricRow.addMetric(TableSmallFileScanMetric(smallFileCount))

    // Calculate the average data file size, helpful to understand the scanTime metrics
    val totalScannedFiles = scannedFileSizeHistogram.fileCounts.sum
    // When no files were scanned the average is 0, so there is no division by zero.
    val averageFileSize = if (totalScannedFiles == 0) {
      0L
    } else {
      // we don't expect a single file to be close to Long.MAX, use sum directly
      scannedFileSizeHistogram.totalBytes.sum / totalScannedFiles
    }
    metricRow.addMetric(WeightedAvgScanFileSizeMetric(scanTime, averageFileSize))

    // Partition stats, if any partition was provided
    if (partitionSchema.nonEmpty) {
      metricRow.addMetric(PartitionScanCountMetric(partitionSchema, partitionCounts))
      metricRow.addMetric(PartitionInfoMetric(partitionSchema, partitionInfoMap))
      // The number of distinct partition keys in partitionCounts stands for the partitions
      // scanned.
      metricRow.addMetric(TablePartitionStatsMetric(partitionCounts.size, totalScannedFiles))
    }

    updateMetricRow(tableId, qualifiedName, metricRow)
  }

  /**
   * Updates vacuum metrics from the final `VacuumCommand`
   * @param sizeOfDataToDelete how much data is considered unreferenced and available to delete
   * @param lastVacuumTime when the command was started in millis
   */
  def updateVacuumMetrics(
      tableId: TableId,
      qualifiedName: String,
      sizeOfDataToDelete: Long,
      numFilesToDelete: Long,
      lastVacuumTime: Long,
      retentionWindowMillis: Long): Unit = {
    updateMetric(
      tableId,
      qualifiedName,
      VacuumMetric(sizeOfDataToDelete, numFilesToDelete, lastVacuumTime, retentionWindowMillis)
    )
  }

  def updateCompactionOperationMetrics(
    tableId: TableId,
    qualifiedName: String,
    jobId: String,
    runId: String,
    startTime: Long,
    endTime: Long,
    cumulativeRuntimeMs: Long,
    metrics: Map[String, Long]): Unit = {
    updateMetric(
      tableId,
      qualifiedName,
      CompactionOperationMetric(Seq(OperationMetric(
        jobId,
        runId,
        startTime,
        endTime,
        Some(cumulativeRuntimeMs),
        metrics)))
    )
  }

  def updateVacuumOperationMetrics(
      tableId: TableId,
      qualifiedName: String,
      jobId: String,
      runId: String,
      startTime: Long,
      endTime: Long,
      metrics: Map[String, Long]): Unit = {
    updateMetric(
      tableId,
      qualifiedName,
      VacuumOperationMetric(Seq(OperationMetric(
        jobId,
        runId,
        startTime,
        endTime,
        None,
        metrics)))
    )
  }

  def updateRemovedDataMetric(
      tableId: TableId,
      qualifiedName: String,
      numFilesRemoved: Long,
      removedBytes: Long): Unit = {
    updateMetric(tableId, qualifiedName, RemovedDataMetric(numFilesRemoved, removedBytes))
  }

  /**
   * This will issue force push that will wait until it either succeeds or fails.
   * As a parameter to this method, we pass syncWait = true to background thread indicating that
   * we want to wait on this thread until the flush operation completes.
   */
  def syncForcePush(): Unit = {
    MACBackgroundThread.forcePush(syncWait = true)
  }

  /** Method to identify if metrics map is empty. */
  private[tahoe] def isEmpty: Boolean = {
    computeWithReadLock { () =>
      metrics.size == 0
    }
  }
}

/** Empty mock service for testing. */
class MACMockClient extends MACClient(new ManualClock) {
  /**
   * For testing we want synchronicity, these run on the main thread.
   * Users are expected to call getClock.advance(X) to increment the time (in millis)
   */
  override def startBackgroundThread(): Unit = { /* do nothing */ }

  /** Starts the background push process. */
  def manuallyStartBackgroundThread(): Unit = {
    MACBackgroundThread.start(this, apiToken, clock)
  }

  /**
   * This cast only holds because the constructor always passes a ManualClock.
   */
  def getClock: ManualClock = clock.asInstanceOf[ManualClock]

  // Private copy of the metrics we send to the mock
  private[tahoe] val serviceMetrics: mutable.HashMap[MACTableKey, MACMetricRow] =
    new mutable.HashMap[MACTableKey, MACMetricRow]

  // For testing, keep track of each start/end time sent
  private[tahoe] var startTimes: ArrayBuffer[Long] = ArrayBuffer.empty[Long]
  private[tahoe] var endTimes: ArrayBuffer[Long] = ArrayBuffer.empty[Long]

  // For testing, throw exception to simulate retry scenario
  private[tahoe] var mockedException: Option[Throwable] = None

  /**
   * Aggregate local metrics into a fake service for mocking
   * @param token API token to auth to the service
   * @param start_time millis from start interval
   * @param end_time millis from end interval
   * @param metrics This is the fake metric string we store
   */
  @throws(classOf[HttpResponseException])
  override def pushTableMetrics(
    token: String,
    start_time: Long,
    end_time: Long,
    metrics: Map[MACTableKey, MACMetricRow]): Unit = {

    // Throw exception if set to simulate push failure
    mockedException.map(e => throw e)

    // A failure thrown above happens before any aggregation, so a failed push leaves
    // serviceMetrics, startTimes and endTimes unchanged.
    metrics.foreach { case (key: MACTableKey, row: MACMetricRow) =>
      // Aggregate into service global metrics map
      serviceMetrics.get(key) match {
        case Some(existingRow) =>
          existingRow.addMetricRow(row)
        case None =>
          // The first row for a key is stored by reference, so later pushes for that key aggregate
          // into that same object.
          serviceMetrics(key) = row
      }
    }

    startTimes += start_time
    endTimes += end_time
  }

  // Helper functions to return the state
  def getMetrics: mutable.Map[MACTableKey, MACMetricRow] = {
    computeWithReadLock { () =>
      // asScala returns a live view of the current map, and the view is still used after the read
      // lock is released.
      metrics.asScala
    }
  }
  def getStartTimes: Seq[Long] = startTimes
  def getEndTimes: Seq[Long] = endTimes

  def metricsString: String =
    computeWithReadLock { () =>
      s"""
      | count: ${metrics.size}\n
      | metrics: ${metrics.toString}\n"""
    }
}

// Service that does not log any metrics
class DisabledMACClient extends MACClient {

  // just drop the metrics
  override def pushTableMetrics(
    token: String,
    start_time: Long,
    end_time: Long,
    metrics: Map[MACTableKey, MACMetricRow]) : Unit = {}

  // do not start any thread
  override def startBackgroundThread(): Unit = { /* do nothing */ }

  /** Ignore the updates. */
  override def updateFileSizeHistogram(
      tableId: TableId,
      qualifiedName: String,
      version: Long,
      fileSizeHistogram: stats.FileSizeHistogram): Unit = { /* do nothing */ }

  /** Ignore the updates. */
  override def updateScanMetrics(
      tableId: TableId,
      qualifiedName: String,
      scanTime: Long,
      scanFilesSizeBytes: Long,
      scannedFileSizeHistogram: stats.FileSizeHistogram,
      partitionSchema: String,
      partitionCounts: Map[String, Long],
      partitionInfo: Map[String, PartitionInfo]): Unit = { /* do nothing */ }

  /** Ignore the updates. */
  override def updateVacuumMetrics(
      tableId: TableId,
      qualifiedName: String,
      sizeOfDataToDelete: Long,
      numFilesToDelete: Long,
      lastVacuumTime: Long,
      retentionWindowMillis: Long): Unit = { /* do nothing */ }

  /** Ignore the updates. */
  override def updateRemovedDataMetric(
      tableId: TableId,
      qualifiedName: String,
      numFilesRemoved: Long,
      removedBytes: Long): Unit = { /* do nothing */ }

  override def syncForcePush(): Unit = { /* do nothing */ }
}

object MACClientUtils {
  def isTokenFailure(e: Throwable): Boolean = {
    // Both the 403 status and the message text must match. Other 403 responses do not force a
    // token refresh.
    e match {
      case e: HttpResponseException if e.getStatusCode == 403 &&
          e.toString.contains("Invalid access token") =>
        true
      case _ =>
        false
    }
  }
}

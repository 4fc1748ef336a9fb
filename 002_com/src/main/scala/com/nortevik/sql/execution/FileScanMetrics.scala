/*
 * Keeps counters for file scans behind one interface with two backings. The counters cover cache
 * hit and miss bytes, written bytes, files and row groups, deletion-vector reads and wait times.
 * SQLFileScanMetrics forwards every update to optional Spark SQLMetric and CollectionAccumulator
 * objects, while LocalFileScanMetrics keeps plain longs and mutable sets in the instance.
 * ThreadLocalFileScanMetrics binds one instance to the current thread, so code can update counters
 * without being handed the object; updates are dropped when no instance is bound. merge adds one
 * instance's values into another of either kind. RepeatedReadsMetrics and FileSystemMetrics turn
 * read statistics into SQLMetric values with set, so each call replaces the previous value rather
 * than adding to it.
 */
package com.nortevik.sql.execution

import scala.collection.JavaConverters._
import scala.collection.mutable

import com.nortevik.spark.metrics.CloudStorageMetrics

import org.apache.spark.executor.InputMetrics
import org.apache.spark.executor.InputMetricsEdge._
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.util.{CollectionAccumulator, LongAccumulator}

/**
 * Most counters are abstract pairs of an inc method that adds a delta and a getter that reads the
 * current total, so each subclass picks its own storage. The two uncompressed-read counters are
 * the exception: they are concrete here and live in this base class for every subclass, including
 * the SQLMetric-backed one. setParquetFileReadBy stores a value rather than adding one, and the
 * path methods collect strings instead of summing numbers.
 */
abstract class FileScanMetrics {
  /**
   * Plain fields, not accumulators. FileScanMetrics itself is not Serializable, so under Java
   * serialization a serializable subclass does not carry these two fields; the copy that is read
   * back starts both at zero.
   */
  private var readUncompressedBytes: Long = 0L
  private var readUncompressedFilteredBytes: Long = 0L

  def incHitBytes(v: Long): Unit
  def incHitBytesUncompressed(v: Long): Unit
  def incMissBytes(v: Long): Unit
  def incMissBytesUncompressed(v: Long): Unit
  def incTrueMissBytes(v: Long): Unit
  def incTrueMissBytesUncompressed(v: Long): Unit
  def incPartialMissBytes(v: Long): Unit
  def incPartialMissBytesUncompressed(v: Long): Unit
  def incRescheduledMissBytes(v: Long): Unit
  def incRescheduledMissBytesUncompressed(v: Long): Unit
  def incWriteBytes(v: Long): Unit
  def incWriteBytesUncompressed(v: Long): Unit
  def incWriteBytesStoredCompressed(v: Long): Unit
  def incWriteBytesStoredUncompressed(v: Long): Unit
  def incNumLocalScanTasks(v: Long): Unit
  def incNumNonLocalScanTasks(v: Long): Unit

  /**
   * Plain Long addition with no range check, so a negative delta lowers the total and a sum past
   * Long.MaxValue wraps to a negative number.
   */
  def incReadUncompressedBytes(v: Long): Unit = {
    readUncompressedBytes += v
  }

  def incReadUncompressedFilteredBytes(v: Long): Unit = {
    readUncompressedFilteredBytes += v
  }

  def incSkippedFiles(v: Long): Unit
  def incReadFiles(v: Long): Unit
  def incMissingFiles(v: Long): Unit
  def incCorruptFiles(v: Long): Unit
  def incRowGroups(v: Long): Unit
  def incRowGroupsRead(v: Long): Unit
  def incSkippingTime(v: Long): Unit
  def incAsyncFileStatusFetchWaitingTimeMs(v: Long): Unit

  def incNumDeletionVectorRowsRead(v: Long): Unit
  def incNumDeletionVectorRowsReadMemCache(v: Long): Unit
  def incNumDeletionVectorRowsReadDiskCache(v: Long): Unit
  def incNumDeletionVectorsRead(v: Long): Unit
  def incNumDeletionVectorsReadMemCache(v: Long): Unit
  def incNumDeletionVectorsReadDiskCache(v: Long): Unit
  def incDeletionVectorsReadBytes(v: Long): Unit
  def incDeletionVectorsReadBytesMemCache(v: Long): Unit
  def incDeletionVectorsReadBytesDiskCache(v: Long): Unit
  def incDeletionVectorReadTimeNs(v: Long): Unit
  def incDeletionVectorFetchWaitTimeNs(v: Long): Unit
  def incFetchWaitingTimeNs(v: Long): Unit
  def incFooterCloudStoreReqs(v: Long): Unit

  /**
   * Unlike the inc methods, this replaces the stored value, and merge does not copy it between
   * instances.
   */
  def setParquetFileReadBy(v: Long): Unit

  /**
   * Collects a file path rather than counting; repeated paths collapse because both
   * implementations keep paths as a set.
   */
  def addCorruptFilePaths(v: String): Unit
  def addMissingFilePaths(v: String): Unit

  def getHitBytes: Long
  def getHitBytesUncompressed: Long
  def getMissBytes: Long
  def getMissBytesUncompressed: Long
  def getWriteBytes: Long
  def getWriteBytesUncompressed: Long
  def getTrueMissBytes: Long
  def getTrueMissBytesUncompressed: Long
  def getPartialMissBytes: Long
  def getPartialMissBytesUncompressed: Long
  def getRescheduledMissBytes: Long
  def getRescheduledMissBytesUncompressed: Long
  def getWriteBytesStoredCompressed: Long
  def getWriteBytesStoredUncompressed: Long
  def getNumLocalScanTasks: Long
  def getNumNonLocalScanTasks: Long
  /**
   * Both getters read the base-class fields directly, so subclasses inherit them without
   * overriding.
   */
  def getReadUncompressedBytes: Long = readUncompressedBytes
  def getReadUncompressedFilteredBytes: Long = readUncompressedFilteredBytes
  def getSkippedFiles: Long
  def getReadFiles: Long
  def getMissingFiles: Long
  def getCorruptFiles: Long
  def getRowGroups: Long
  def getRowGroupsRead: Long
  def getSkippingTime: Long
  def getAsyncFileStatusFetchWaitingTimeMs: Long

  def getNumDeletionVectorRowsRead: Long
  def getNumDeletionVectorRowsReadMemCache: Long
  def getNumDeletionVectorRowsReadDiskCache: Long
  def getNumDeletionVectorsRead: Long
  def getNumDeletionVectorsReadMemCache: Long
  def getNumDeletionVectorsReadDiskCache: Long
  def getDeletionVectorsReadBytes: Long
  def getDeletionVectorsReadBytesMemCache: Long
  def getDeletionVectorsReadBytesDiskCache: Long
  def getDeletionVectorReadTimeNs: Long
  def getDeletionVectorFetchWaitTimeNs: Long
  def getFetchWaitingTimeNs: Long
  def getFooterCloudStoreReqs: Long
  def getParquetFileReadBy: Long

  /**
   * The getters return immutable sets, so changing a returned set has no effect on the metrics.
   */
  def getCorruptFilePaths: Set[String]
  def getMissingFilePaths: Set[String]

  /**
   * Reads every getter of the argument and passes the value to the matching inc method on this
   * instance, so totals add up. For example, a hitBytes of 100 here merged with 40 from the
   * argument gives 140. Merging an instance into itself doubles each counter, because every getter
   * is read just before its own increment. parquetFileReadBy is not transferred, so the target
   * keeps its own value.
   */
  def merge(metrics: FileScanMetrics): Unit = {
    incHitBytes(metrics.getHitBytes)
    incHitBytesUncompressed(metrics.getHitBytesUncompressed)
    incMissBytes(metrics.getMissBytes)
    incMissBytesUncompressed(metrics.getMissBytesUncompressed)
    incTrueMissBytes(metrics.getTrueMissBytes)
    incTrueMissBytesUncompressed(metrics.getTrueMissBytesUncompressed)
    incPartialMissBytes(metrics.getPartialMissBytes)
    incPartialMissBytesUncompressed(metrics.getPartialMissBytesUncompressed)
    incRescheduledMissBytes(metrics.getRescheduledMissBytes)
    incRescheduledMissBytesUncompressed(metrics.getRescheduledMissBytesUncompressed)
    incWriteBytes(metrics.getWriteBytes)
    incWriteBytesUncompressed(metrics.getWriteBytesUncompressed)
    incWriteBytesStoredCompressed(metrics.getWriteBytesStoredCompressed)
    incWriteBytesStoredUncompressed(metrics.getWriteBytesStoredUncompressed)
    incNumLocalScanTasks(metrics.getNumLocalScanTasks)
    incNumNonLocalScanTasks(metrics.getNumNonLocalScanTasks)
    incReadUncompressedBytes(metrics.getReadUncompressedBytes)
    incReadUncompressedFilteredBytes(metrics.getReadUncompressedFilteredBytes)
    incSkippedFiles(metrics.getSkippedFiles)
    incReadFiles(metrics.getReadFiles)
    incMissingFiles(metrics.getMissingFiles)
    incCorruptFiles(metrics.getCorruptFiles)
    incRowGroups(metrics.getRowGroups)
    incRowGroupsRead(metrics.getRowGroupsRead)
    incSkippingTime(metrics.getSkippingTime)
    incAsyncFileStatusFetchWaitingTimeMs(metrics.getAsyncFileStatusFetchWaitingTimeMs)
    incNumDeletionVectorRowsRead(metrics.getNumDeletionVectorRowsRead)
    incNumDeletionVectorRowsReadMemCache(metrics.getNumDeletionVectorRowsReadMemCache)
    incNumDeletionVectorRowsReadDiskCache(metrics.getNumDeletionVectorRowsReadDiskCache)
    incNumDeletionVectorsRead(metrics.getNumDeletionVectorsRead)
    incNumDeletionVectorsReadMemCache(metrics.getNumDeletionVectorsReadMemCache)
    incNumDeletionVectorsReadDiskCache(metrics.getNumDeletionVectorsReadDiskCache)
    incDeletionVectorsReadBytes(metrics.getDeletionVectorsReadBytes)
    incDeletionVectorsReadBytesMemCache(metrics.getDeletionVectorsReadBytesMemCache)
    incDeletionVectorsReadBytesDiskCache(metrics.getDeletionVectorsReadBytesDiskCache)
    incDeletionVectorReadTimeNs(metrics.getDeletionVectorReadTimeNs)
    incDeletionVectorFetchWaitTimeNs(metrics.getDeletionVectorFetchWaitTimeNs)
    incFetchWaitingTimeNs(metrics.getFetchWaitingTimeNs)
    incFooterCloudStoreReqs(metrics.getFooterCloudStoreReqs)
    // Paths are unioned through the add methods. Each implementation skips paths it already holds,
    // so merging the same paths twice leaves the sets unchanged.
    metrics.getCorruptFilePaths.foreach(addCorruptFilePaths)
    metrics.getMissingFilePaths.foreach(addMissingFilePaths)
  }
}

/**
 * Every counter is an Option. For a None counter, inc and set do nothing and the getter reports 0,
 * so a scan can register only the metrics it shows. Callers passing arguments by position must
 * follow this exact order: missingFiles, corruptFiles and parquetFileReadBy come after the
 * deletion-vector metrics, not beside the other file counters.
 */
class SQLFileScanMetrics(hitBytes: Option[SQLMetric],
                         hitBytesUncompressed: Option[SQLMetric],
                         missBytes: Option[SQLMetric],
                         missBytesUncompressed: Option[SQLMetric],
                         trueMissBytes: Option[SQLMetric],
                         trueMissBytesUncompressed: Option[SQLMetric],
                         partialMissBytes: Option[SQLMetric],
                         partialMissBytesUncompressed: Option[SQLMetric],
                         rescheduledMissBytes: Option[SQLMetric],
                         rescheduledMissBytesUncompressed: Option[SQLMetric],
                         writeBytes: Option[SQLMetric],
                         writeBytesUncompressed: Option[SQLMetric],
                         writeBytesStoredCompressed: Option[SQLMetric],
                         writeBytesStoredUncompressed: Option[SQLMetric],
                         numLocalScanTasks: Option[SQLMetric],
                         numNonLocalScanTasks: Option[SQLMetric],
                         asyncFileStatusFetchWaitingTimeMs: Option[SQLMetric],
                         skippedFiles: Option[SQLMetric],
                         readFiles: Option[SQLMetric],
                         rowGroups: Option[SQLMetric],
                         rowGroupsRead: Option[SQLMetric],
                         skippingTime: Option[SQLMetric],

                         numDeletionVectorRowsRead: Option[SQLMetric],
                         numDeletionVectorRowsReadMemCache: Option[SQLMetric],
                         numDeletionVectorRowsReadDiskCache: Option[SQLMetric],
                         numDeletionVectorsRead: Option[SQLMetric],
                         numDeletionVectorsReadMemCache: Option[SQLMetric],
                         numDeletionVectorsReadDiskCache: Option[SQLMetric],
                         deletionVectorsReadBytes: Option[SQLMetric],
                         deletionVectorsReadBytesMemCache: Option[SQLMetric],
                         deletionVectorsReadBytesDiskCache: Option[SQLMetric],
                         deletionVectorReadTimeNs: Option[SQLMetric],
                         deletionVectorFetchWaitTimeNs: Option[SQLMetric],
                         fetchWaitingTimeNs: Option[SQLMetric],
                         footerCloudStoreReqs: Option[SQLMetric],

                         missingFiles: Option[SQLMetric],
                         corruptFiles: Option[SQLMetric],
                         parquetFileReadBy: Option[SQLMetric],
                         corruptFilePaths: Option[CollectionAccumulator[String]],
                         missingFilePaths: Option[CollectionAccumulator[String]])
  extends FileScanMetrics with Serializable {

  /**
   * Adds through the accumulator's += when the metric exists and ignores the update otherwise.
   */
  private def inc(metric: Option[SQLMetric], v: Long): Unit = if (metric.isDefined) metric.get += v
  /**
   * Overwrites the accumulator's value instead of adding to it; absent metrics are ignored.
   */
  private def set(metric: Option[SQLMetric], v: Long): Unit = if (metric.isDefined) metric.get.set(v)
  /**
   * Returns 0 for an absent metric, so a getter result of 0 can mean either an untracked counter
   * or an empty one.
   */
  private def value(metric: Option[SQLMetric]): Long = if (metric.isDefined) metric.get.value else 0L

  // Paths already present in the accumulator are not added again.
  private def add[T](metric: Option[CollectionAccumulator[T]], v: T): Unit = if (metric.isDefined) {
    // This check sees only the entries this accumulator object holds at the moment. It also
    // rebuilds a Scala Set from the whole list on every call, so each add costs time in proportion
    // to the number of paths already stored.
    if (!value(metric).contains(v)) metric.get.add(v)
  }
  /**
   * Converts the accumulator's Java list into an immutable Scala Set, which drops duplicates and
   * any order. Returns an empty set when the accumulator is absent.
   */
  private def value[T](metric: Option[CollectionAccumulator[T]]): Set[T] =
    if (metric.isDefined) metric.get.value.asScala.toSet else Set.empty

  /**
   * Each override passes its delta to the matching constructor metric through inc, so all of them
   * share the same no-op behaviour for absent metrics.
   */
  override def incHitBytes(v: Long): Unit = inc(hitBytes, v)
  override def incHitBytesUncompressed(v: Long): Unit = inc(hitBytesUncompressed, v)
  override def incMissBytes(v: Long): Unit = inc(missBytes, v)
  override def incMissBytesUncompressed(v: Long): Unit = inc(missBytesUncompressed, v)
  override def incTrueMissBytes(v: Long): Unit = inc(trueMissBytes, v)
  override def incTrueMissBytesUncompressed(v: Long): Unit = inc(trueMissBytesUncompressed, v)
  override def incPartialMissBytes(v: Long): Unit = inc(partialMissBytes, v)
  override def incPartialMissBytesUncompressed(v: Long): Unit = inc(partialMissBytesUncompressed, v)
  override def incRescheduledMissBytes(v: Long): Unit = inc(rescheduledMissBytes, v)
  override def incRescheduledMissBytesUncompressed(v: Long): Unit = inc(rescheduledMissBytesUncompressed, v)
  override def incWriteBytes(v: Long): Unit = inc(writeBytes, v)
  override def incWriteBytesUncompressed(v: Long): Unit = inc(writeBytesUncompressed, v)
  override def incWriteBytesStoredCompressed(v: Long): Unit = inc(writeBytesStoredCompressed, v)
  override def incWriteBytesStoredUncompressed(v: Long): Unit = inc(writeBytesStoredUncompressed, v)
  override def incNumLocalScanTasks(v: Long): Unit = inc(numLocalScanTasks, v)
  override def incNumNonLocalScanTasks(v: Long): Unit = inc(numNonLocalScanTasks, v)
  override def incSkippedFiles(v: Long): Unit = inc(skippedFiles, v)
  override def incReadFiles(v: Long): Unit = inc(readFiles, v)
  override def incMissingFiles(v: Long): Unit = inc(missingFiles, v)
  override def incCorruptFiles(v: Long): Unit = inc(corruptFiles, v)
  override def incRowGroups(v: Long): Unit = inc(rowGroups, v)
  override def incRowGroupsRead(v: Long): Unit = inc(rowGroupsRead, v)
  override def incSkippingTime(v: Long): Unit = inc(skippingTime, v)
  override def incAsyncFileStatusFetchWaitingTimeMs(v: Long): Unit = inc(asyncFileStatusFetchWaitingTimeMs, v)

  override def incNumDeletionVectorRowsRead(v: Long): Unit = inc(numDeletionVectorRowsRead, v)
  override def incNumDeletionVectorRowsReadMemCache(v: Long): Unit = inc(numDeletionVectorRowsReadMemCache, v)
  override def incNumDeletionVectorRowsReadDiskCache(v: Long): Unit = inc(numDeletionVectorRowsReadDiskCache, v)
  override def incNumDeletionVectorsRead(v: Long): Unit = inc(numDeletionVectorsRead, v)
  override def incNumDeletionVectorsReadMemCache(v: Long): Unit = inc(numDeletionVectorsReadMemCache, v)
  override def incNumDeletionVectorsReadDiskCache(v: Long): Unit = inc(numDeletionVectorsReadDiskCache, v)
  override def incDeletionVectorsReadBytes(v: Long): Unit = inc(deletionVectorsReadBytes, v)
  override def incDeletionVectorsReadBytesMemCache(v: Long): Unit = inc(deletionVectorsReadBytesMemCache, v)
  override def incDeletionVectorsReadBytesDiskCache(v: Long): Unit = inc(deletionVectorsReadBytesDiskCache, v)
  override def incDeletionVectorReadTimeNs(v: Long): Unit = inc(deletionVectorReadTimeNs, v)
  override def incDeletionVectorFetchWaitTimeNs(v: Long): Unit = inc(deletionVectorFetchWaitTimeNs, v)
  override def incFetchWaitingTimeNs(v: Long): Unit = inc(fetchWaitingTimeNs, v)
  override def incFooterCloudStoreReqs(v: Long): Unit = inc(footerCloudStoreReqs, v)

  /**
   * Routed through set, so repeated calls keep only the last value rather than a sum.
   */
  override def setParquetFileReadBy(v: Long): Unit = set(parquetFileReadBy, v)

  /**
   * Both go through add, so a path already present in the matching accumulator is skipped.
   */
  override def addCorruptFilePaths(v: String): Unit = add(corruptFilePaths, v)
  override def addMissingFilePaths(v: String): Unit = add(missingFilePaths, v)

  /**
   * Each getter reads its metric through value, giving 0 when that metric was not supplied.
   */
  override def getHitBytes: Long = value(hitBytes)
  override def getHitBytesUncompressed: Long = value(hitBytesUncompressed)
  override def getMissBytes: Long = value(missBytes)
  override def getMissBytesUncompressed: Long = value(missBytesUncompressed)
  override def getTrueMissBytes: Long = value(trueMissBytes)
  override def getTrueMissBytesUncompressed: Long = value(trueMissBytesUncompressed)
  override def getPartialMissBytes: Long = value(partialMissBytes)
  override def getPartialMissBytesUncompressed: Long = value(partialMissBytesUncompressed)
  override def getRescheduledMissBytes: Long = value(rescheduledMissBytes)
  override def getRescheduledMissBytesUncompressed: Long = value(rescheduledMissBytesUncompressed)
  override def getWriteBytes: Long = value(writeBytes)
  override def getWriteBytesUncompressed: Long = value(writeBytesUncompressed)
  override def getWriteBytesStoredCompressed: Long = value(writeBytesStoredCompressed)
  override def getWriteBytesStoredUncompressed: Long = value(writeBytesStoredUncompressed)
  override def getNumLocalScanTasks: Long = value(numLocalScanTasks)
  override def getNumNonLocalScanTasks: Long = value(numNonLocalScanTasks)
  override def getSkippedFiles: Long = value(skippedFiles)
  override def getReadFiles: Long = value(readFiles)
  override def getMissingFiles: Long = value(missingFiles)
  override def getCorruptFiles: Long = value(corruptFiles)
  override def getRowGroups: Long = value(rowGroups)
  override def getRowGroupsRead: Long = value(rowGroupsRead)
  override def getSkippingTime: Long = value(skippingTime)
  override def getAsyncFileStatusFetchWaitingTimeMs: Long = value(asyncFileStatusFetchWaitingTimeMs)
  override def getNumDeletionVectorRowsRead: Long = value(numDeletionVectorRowsRead)
  override def getNumDeletionVectorRowsReadMemCache: Long = value(numDeletionVectorRowsReadMemCache)
  override def getNumDeletionVectorRowsReadDiskCache: Long = value(numDeletionVectorRowsReadDiskCache)
  override def getNumDeletionVectorsRead: Long = value(numDeletionVectorsRead)
  override def getNumDeletionVectorsReadMemCache: Long = value(numDeletionVectorsReadMemCache)
  override def getNumDeletionVectorsReadDiskCache: Long = value(numDeletionVectorsReadDiskCache)
  override def getDeletionVectorsReadBytes: Long = value(deletionVectorsReadBytes)
  override def getDeletionVectorsReadBytesMemCache: Long = value(deletionVectorsReadBytesMemCache)
  override def getDeletionVectorsReadBytesDiskCache: Long = value(deletionVectorsReadBytesDiskCache)
  override def getDeletionVectorReadTimeNs: Long = value(deletionVectorReadTimeNs)
  override def getDeletionVectorFetchWaitTimeNs: Long = value(deletionVectorFetchWaitTimeNs)
  override def getFetchWaitingTimeNs: Long = value(fetchWaitingTimeNs)
  override def getFooterCloudStoreReqs: Long = value(footerCloudStoreReqs)

  /**
   * Reports the last value stored by set, or 0 if the metric is absent.
   */
  override def getParquetFileReadBy: Long = value(parquetFileReadBy)

  /**
   * Each call builds a new set from the accumulator's current contents, so later additions do not
   * appear in a set already returned.
   */
  override def getCorruptFilePaths: Set[String] = value(corruptFilePaths)
  override def getMissingFilePaths: Set[String] = value(missingFilePaths)
}

/**
 * Every counter is a plain var starting at 0 and every path collection is a mutable set, with no
 * synchronization. An instance is therefore meant to be updated from one thread at a time, as
 * ThreadLocalFileScanMetrics.setNewLocalMetrics arranges. The class is not Serializable, unlike
 * SQLFileScanMetrics.
 */
class LocalFileScanMetrics extends FileScanMetrics {
  private var hitBytes: Long = 0L
  private var hitBytesUncompressed: Long = 0L
  private var missBytes: Long = 0L
  private var missBytesUncompressed: Long = 0L
  private var trueMissBytes: Long = 0L
  private var trueMissBytesUncompressed: Long = 0L
  private var partialMissBytes: Long = 0L
  private var partialMissBytesUncompressed: Long = 0L
  private var rescheduledMissBytes: Long = 0L
  private var rescheduledMissBytesUncompressed: Long = 0L
  private var writeBytes: Long = 0L
  private var writeBytesUncompressed: Long = 0L
  private var writeBytesStoredCompressed: Long = 0L
  private var writeBytesStoredUncompressed: Long = 0L
  private var numLocalScanTasks: Long = 0L
  private var numNonLocalScanTasks: Long = 0L
  private var skippedFiles: Long = 0L
  private var readFiles: Long = 0L
  private var missingFiles: Long = 0L
  private var corruptFiles: Long = 0L
  private var rowGroups: Long = 0L
  private var rowGroupsRead: Long = 0L
  private var skippingTime: Long = 0L
  private var asyncFileStatusFetchWaitingTimeMs: Long = 0L

  private var numDeletionVectorRowsRead: Long = 0L
  private var numDeletionVectorRowsReadMemCache: Long = 0L
  private var numDeletionVectorRowsReadDiskCache: Long = 0L
  private var numDeletionVectorsRead: Long = 0L
  private var numDeletionVectorsReadMemCache: Long = 0L
  private var numDeletionVectorsReadDiskCache: Long = 0L
  private var deletionVectorsReadBytes: Long = 0L
  private var deletionVectorsReadBytesMemCache: Long = 0L
  private var deletionVectorsReadBytesDiskCache: Long = 0L
  private var deletionVectorReadTimeNs: Long = 0L
  private var deletionVectorFetchWaitTimeNs: Long = 0L
  private var fetchWaitingTimeNs: Long = 0L
  private var footerCloudStoreReqs: Long = 0L

  /**
   * Holds a single value that setParquetFileReadBy overwrites, not a running total.
   */
  private var parquetFileReadBy: Long = 0L

  /**
   * Mutable sets, so adding a path that is already present leaves the set unchanged.
   */
  private val corruptFilePaths = mutable.Set.empty[String]
  private val missingFilePaths = mutable.Set.empty[String]

  /**
   * Each inc override adds the delta to its own var; the order of these overrides differs from the
   * field order but has no effect.
   */
  override def incHitBytes(v: Long): Unit = hitBytes += v
  override def incHitBytesUncompressed(v: Long): Unit = hitBytesUncompressed += v
  override def incMissBytes(v: Long): Unit = missBytes += v
  override def incMissBytesUncompressed(v: Long): Unit = missBytesUncompressed += v
  override def incWriteBytes(v: Long): Unit = writeBytes += v
  override def incWriteBytesUncompressed(v: Long): Unit = writeBytesUncompressed += v
  override def incTrueMissBytes(v: Long): Unit = trueMissBytes += v
  override def incTrueMissBytesUncompressed(v: Long): Unit = trueMissBytesUncompressed += v
  override def incPartialMissBytes(v: Long): Unit = partialMissBytes += v
  override def incPartialMissBytesUncompressed(v: Long): Unit = partialMissBytesUncompressed += v
  override def incRescheduledMissBytes(v: Long): Unit = rescheduledMissBytes += v
  override def incRescheduledMissBytesUncompressed(v: Long): Unit = rescheduledMissBytesUncompressed += v
  override def incWriteBytesStoredCompressed(v: Long): Unit = writeBytesStoredCompressed += v
  override def incWriteBytesStoredUncompressed(v: Long): Unit = writeBytesStoredUncompressed += v
  override def incNumLocalScanTasks(v: Long): Unit = numLocalScanTasks += v
  override def incNumNonLocalScanTasks(v: Long): Unit = numNonLocalScanTasks += v
  override def incSkippedFiles(v: Long): Unit = skippedFiles += v
  override def incReadFiles(v: Long): Unit = readFiles += v
  override def incMissingFiles(v: Long): Unit = missingFiles += v
  override def incCorruptFiles(v: Long): Unit = corruptFiles += v
  override def incRowGroups(v: Long): Unit = rowGroups += v
  override def incRowGroupsRead(v: Long): Unit = rowGroupsRead += v
  override def incSkippingTime(v: Long): Unit = skippingTime += v
  override def incAsyncFileStatusFetchWaitingTimeMs(v: Long): Unit = asyncFileStatusFetchWaitingTimeMs += v

  override def incNumDeletionVectorRowsRead(v: Long): Unit = numDeletionVectorRowsRead += v
  override def incNumDeletionVectorRowsReadMemCache(v: Long): Unit = numDeletionVectorRowsReadMemCache += v
  override def incNumDeletionVectorRowsReadDiskCache(v: Long): Unit = numDeletionVectorRowsReadDiskCache += v
  override def incNumDeletionVectorsRead(v: Long): Unit = numDeletionVectorsRead += v
  override def incNumDeletionVectorsReadMemCache(v: Long): Unit = numDeletionVectorsReadMemCache += v
  override def incNumDeletionVectorsReadDiskCache(v: Long): Unit = numDeletionVectorsReadDiskCache += v
  override def incDeletionVectorsReadBytes(v: Long): Unit = deletionVectorsReadBytes += v
  override def incDeletionVectorsReadBytesMemCache(v: Long): Unit = deletionVectorsReadBytesMemCache += v
  override def incDeletionVectorsReadBytesDiskCache(v: Long): Unit = deletionVectorsReadBytesDiskCache += v
  override def incDeletionVectorReadTimeNs(v: Long): Unit = deletionVectorReadTimeNs += v
  override def incDeletionVectorFetchWaitTimeNs(v: Long): Unit = deletionVectorFetchWaitTimeNs += v
  override def incFetchWaitingTimeNs(v: Long): Unit = fetchWaitingTimeNs += v
  override def incFooterCloudStoreReqs(v: Long): Unit = footerCloudStoreReqs += v

  /**
   * The last call wins; earlier values are lost.
   */
  override def setParquetFileReadBy(v: Long): Unit = {
    parquetFileReadBy = v
  }

  /**
   * mutable.Set.add reports whether the path was new, and that result is discarded here.
   */
  override def addCorruptFilePaths(v: String): Unit = corruptFilePaths.add(v)
  override def addMissingFilePaths(v: String): Unit = missingFilePaths.add(v)

  /**
   * These getters declare no return type; Scala infers Long from the vars, and they satisfy the
   * abstract Long getters.
   */
  def getHitBytes = hitBytes
  def getHitBytesUncompressed = hitBytesUncompressed
  def getMissBytes = missBytes
  def getMissBytesUncompressed = missBytesUncompressed
  def getTrueMissBytes = trueMissBytes
  def getTrueMissBytesUncompressed = trueMissBytesUncompressed
  def getPartialMissBytes = partialMissBytes
  def getPartialMissBytesUncompressed = partialMissBytesUncompressed
  def getRescheduledMissBytes = rescheduledMissBytes
  def getRescheduledMissBytesUncompressed = rescheduledMissBytesUncompressed
  def getWriteBytes = writeBytes
  def getWriteBytesUncompressed = writeBytesUncompressed
  def getWriteBytesStoredCompressed = writeBytesStoredCompressed
  def getWriteBytesStoredUncompressed = writeBytesStoredUncompressed
  def getNumLocalScanTasks = numLocalScanTasks
  def getNumNonLocalScanTasks = numNonLocalScanTasks
  def getSkippedFiles = skippedFiles
  def getReadFiles = readFiles
  def getMissingFiles = missingFiles
  def getCorruptFiles = corruptFiles
  def getRowGroups = rowGroups
  def getRowGroupsRead = rowGroupsRead
  def getSkippingTime = skippingTime
  def getAsyncFileStatusFetchWaitingTimeMs = asyncFileStatusFetchWaitingTimeMs

  /**
   * From here on the getters declare Long explicitly, with the same behaviour as those above.
   */
  def getNumDeletionVectorRowsRead: Long = numDeletionVectorRowsRead
  def getNumDeletionVectorRowsReadMemCache: Long = numDeletionVectorRowsReadMemCache
  def getNumDeletionVectorRowsReadDiskCache: Long = numDeletionVectorRowsReadDiskCache
  def getNumDeletionVectorsRead: Long = numDeletionVectorsRead
  def getNumDeletionVectorsReadMemCache: Long = numDeletionVectorsReadMemCache
  def getNumDeletionVectorsReadDiskCache: Long = numDeletionVectorsReadDiskCache
  def getDeletionVectorsReadBytes: Long = deletionVectorsReadBytes
  def getDeletionVectorsReadBytesMemCache: Long = deletionVectorsReadBytesMemCache
  def getDeletionVectorsReadBytesDiskCache: Long = deletionVectorsReadBytesDiskCache
  def getDeletionVectorReadTimeNs: Long = deletionVectorReadTimeNs
  def getDeletionVectorFetchWaitTimeNs: Long = deletionVectorFetchWaitTimeNs
  def getFetchWaitingTimeNs: Long = fetchWaitingTimeNs
  def getFooterCloudStoreReqs: Long = footerCloudStoreReqs

  def getParquetFileReadBy: Long = parquetFileReadBy

  /**
   * toSet builds an immutable snapshot, so paths added later do not appear in a set already
   * returned.
   */
  def getCorruptFilePaths: Set[String] = corruptFilePaths.toSet
  def getMissingFilePaths: Set[String] = missingFilePaths.toSet
}

/**
 * Manages the FileScanMetrics for the current ThreadLocal copy of FileScanMetrics.
 */
object ThreadLocalFileScanMetrics {
  /**
   * Has no initial value, so get returns null on a thread until setMetrics runs there. Each thread
   * sees only the instance it set itself, and nothing in this object removes it.
   */
  private val threadMetrics = new ThreadLocal[FileScanMetrics]

  /**
   * Replaces any instance already bound to the calling thread and returns the argument, so the
   * caller can keep a reference for reading or merging later.
   */
  def setMetrics(metrics: FileScanMetrics) = {
    threadMetrics.set(metrics)
    metrics
  }

  /**
   * Binds a fresh LocalFileScanMetrics with all counters at zero and returns it, discarding
   * whatever the thread held before.
   */
  def setNewLocalMetrics() = {
    val metrics = new LocalFileScanMetrics()
    setMetrics(metrics)
  }

  /**
   * Option wraps the null from an unset ThreadLocal as None, which is what makes every helper
   * below a no-op on such a thread.
   */
  def getThreadLocalInputMetrics = Option(threadMetrics.get)

  /**
   * Each helper forwards its delta to the same-named method of the thread's instance through
   * foreach, so a missing instance drops the update silently instead of failing.
   */
  def incThreadHitBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incHitBytes(v))
  def incThreadHitBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incHitBytesUncompressed(v))
  def incThreadMissBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incMissBytes(v))
  def incThreadMissBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incMissBytesUncompressed(v))
  def incThreadTrueMissBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incTrueMissBytes(v))
  def incThreadTrueMissBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incTrueMissBytesUncompressed(v))
  def incThreadPartialMissBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incPartialMissBytes(v))
  def incThreadPartialMissBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incPartialMissBytesUncompressed(v))
  def incThreadRescheduledMissBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incRescheduledMissBytes(v))
  def incThreadRescheduledMissBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incRescheduledMissBytesUncompressed(v))
  def incThreadWriteBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incWriteBytes(v))
  def incThreadWriteBytesUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incWriteBytesUncompressed(v))
  def incThreadWriteBytesStoredCompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incWriteBytesStoredCompressed(v))
  def incThreadWriteBytesStoredUncompressed(v: Long) = getThreadLocalInputMetrics.foreach(_.incWriteBytesStoredUncompressed(v))
  def incThreadNumLocalScanTasks(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumLocalScanTasks(v))
  def incThreadNumNonLocalScanTasks(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumNonLocalScanTasks(v))
  /**
   * These two reach the base-class counters, so they work the same whichever subclass is bound.
   */
  def incThreadReadUncompressedBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incReadUncompressedBytes(v))
  def incThreadReadUncompressedFilteredBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incReadUncompressedFilteredBytes(v))
  def incThreadSkippedFiles(v: Long) = getThreadLocalInputMetrics.foreach(_.incSkippedFiles(v))
  def incThreadReadFiles(v: Long) = getThreadLocalInputMetrics.foreach(_.incReadFiles(v))
  def incThreadMissingFiles(v: Long) = getThreadLocalInputMetrics.foreach(_.incMissingFiles(v))
  def incThreadCorruptFiles(v: Long) = getThreadLocalInputMetrics.foreach(_.incCorruptFiles(v))
  def incThreadRowGroups(v: Long) = getThreadLocalInputMetrics.foreach(_.incRowGroups(v))
  def incThreadRowGroupsRead(v: Long) = getThreadLocalInputMetrics.foreach(_.incRowGroupsRead(v))
  def incThreadSkippingTime(v: Long) = getThreadLocalInputMetrics.foreach(_.incSkippingTime(v))
  def incThreadAsyncFileStatusFetchWaitingTimeMs(v: Long) = getThreadLocalInputMetrics.foreach(_.incAsyncFileStatusFetchWaitingTimeMs(v))

  /**
   * Deletion-vector helpers. Other FileScanMetrics updates, such as incFetchWaitingTimeNs,
   * incFooterCloudStoreReqs, setParquetFileReadBy and the path adds, have no helper here and need
   * the instance from getThreadLocalInputMetrics.
   */
  def incThreadNumDeletionVectorRowsRead(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorRowsRead(v))
  def incThreadNumDeletionVectorRowsReadMemCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorRowsReadMemCache(v))
  def incThreadNumDeletionVectorRowsReadDiskCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorRowsReadDiskCache(v))
  def incThreadNumDeletionVectorsRead(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorsRead(v))
  def incThreadNumDeletionVectorsReadMemCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorsReadMemCache(v))
  def incThreadNumDeletionVectorsReadDiskCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incNumDeletionVectorsReadDiskCache(v))
  def incThreadDeletionVectorsReadBytes(v: Long) = getThreadLocalInputMetrics.foreach(_.incDeletionVectorsReadBytes(v))
  def incThreadDeletionVectorsReadBytesMemCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incDeletionVectorsReadBytesMemCache(v))
  def incThreadDeletionVectorsReadBytesDiskCache(v: Long) = getThreadLocalInputMetrics.foreach(_.incDeletionVectorsReadBytesDiskCache(v))
  def incThreadDeletionVectorReadTimeNs(v: Long) = getThreadLocalInputMetrics.foreach(_.incDeletionVectorReadTimeNs(v))
  def incThreadDeletionVectorFetchWaitTimeNs(v: Long) = getThreadLocalInputMetrics.foreach(_.incDeletionVectorFetchWaitTimeNs(v))

  /**
   * Adds the argument into the thread's instance with FileScanMetrics.merge; the argument is left
   * unchanged, and nothing happens when the thread has no instance.
   */
  def merge(other: FileScanMetrics) = getThreadLocalInputMetrics.foreach(_.merge(other))
}

/**
 * Wraps two SQLMetrics that hold a low and a high estimate derived from the bytes a scan read.
 */
class RepeatedReadsMetrics(
    repeatedReadsEstimateLoMetric: SQLMetric,
    repeatedReadsEstimateHiMetric: SQLMetric) extends Serializable {
  /**
   * Scales the total bytes read by two ratios and stores the results. Because both metrics are set
   * rather than incremented, each call replaces the previous estimates.
   */
  def update(
    expectedRepeatedReadsRatioLo: Double,
    expectedRepeatedReadsRatioHi: Double,
    filesystemBytesRead: Long,
    cacheBytesRead: Long): Unit = {
    // Filesystem and cache bytes count together; Long addition wraps if the sum passes
    // Long.MaxValue.
    val bytesRead = filesystemBytesRead + cacheBytesRead
    // The product is truncated toward zero by toLong. For example, 600 filesystem bytes plus 400
    // cache bytes make 1000; with ratios 0.2 and 0.5 the metrics become 200 and 500, and a ratio
    // of 0.3333 gives 333.
    repeatedReadsEstimateLoMetric.set((bytesRead * expectedRepeatedReadsRatioLo).toLong)
    repeatedReadsEstimateHiMetric.set((bytesRead * expectedRepeatedReadsRatioHi).toLong)
  }
}

/**
 * The three sampled and total read metrics are always present. The cloud storage metrics are
 * optional and filled only when both the metric exists and the source accumulator is non-zero.
 */
class FileSystemMetrics(
    filesystemTimeReadSampledMetric: SQLMetric,
    filesystemBytesReadSampledMetric: SQLMetric,
    filesystemBytesReadMetric: SQLMetric,
    // Cloud storage additional metrics
    cloudStorageRequestBytesCount: Option[SQLMetric],
    cloudStorageResponseBytesCount: Option[SQLMetric],
    cloudStorageRequestCount: Option[SQLMetric],
    cloudStorageRequestDuration: Option[SQLMetric],
    cloudStorageRequestRetryCount: Option[SQLMetric],
    cloudStorageRequestRetryDelay: Option[SQLMetric]) extends Serializable {

  /**
   * Copies values from the task's InputMetrics and the given CloudStorageMetrics into the
   * SQLMetrics with set. Each metric therefore holds the figures from the latest call, not a sum
   * over calls.
   */
  def update(metrics: InputMetrics,
             cloudStorageMetrics: CloudStorageMetrics): Unit = {
    // Converts nanoseconds to milliseconds with integer division, which truncates: 2,500,000 ns
    // becomes 2 ms, and anything under 1,000,000 ns becomes 0.
    filesystemTimeReadSampledMetric.set(metrics.sampledTimeReadNano / 1000000)
    filesystemBytesReadSampledMetric.set(metrics.sampledBytesRead)
    filesystemBytesReadMetric.set(metrics.bytesRead)

    // Each cloud storage value goes through setOptionalMetric, which skips both absent metrics and
    // zero accumulators.
    setOptionalMetric(cloudStorageRequestBytesCount,
                      cloudStorageMetrics.requestBytesCount)
    setOptionalMetric(cloudStorageResponseBytesCount,
                      cloudStorageMetrics.responseBytesCount)
    setOptionalMetric(cloudStorageRequestCount, cloudStorageMetrics.requestCount)
    setOptionalMetric(cloudStorageRequestDuration,
                      cloudStorageMetrics.requestMsDuration)
    setOptionalMetric(cloudStorageRequestRetryCount, cloudStorageMetrics.retryCount)
    setOptionalMetric(cloudStorageRequestRetryDelay,
                      cloudStorageMetrics.retryDelayMsDuration)
  }

  // Additional cloud storage metrics are only recorded if they have not been aggregated to zero.
  private def setOptionalMetric(metric: Option[SQLMetric], value: LongAccumulator): Unit = {
    // When the accumulator reports isZero, the target metric keeps whatever it already held
    // instead of being overwritten with 0.
    if (!value.isZero) {
      // Copies the accumulator's sum into the metric when one was supplied; foreach makes None a
      // no-op.
      metric.foreach(_.set(value.sum))
    }
  }
}

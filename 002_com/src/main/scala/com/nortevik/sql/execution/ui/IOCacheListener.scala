/*
 * Collects cache statistics for a Spark application by listening to scheduler events. Each
 * finished task's metrics are turned into an IoCacheTaskStats. That value is added to a running
 * IoCacheLifetimeStats for the cluster, and it is folded into an IoCachePerNodeStats for the
 * task's host when the task reports nonzero cache sizes. Executor add and remove events record
 * each executor's host and start time, and removal resets that host's entry. Driver accumulator
 * updates feed the largest locality manager disk usage into the lifetime stats. All stats types
 * are immutable case classes, so every update swaps in a new value produced by copy.
 */
package com.nortevik.sql.execution.ui

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.concurrent

import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.executor.TaskMetrics
import org.apache.spark.executor.TaskMetricsEdge._
import org.apache.spark.SparkContext
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.scheduler._
import org.apache.spark.scheduler.LiveListenerBusEdge.LiveListenerBusEdgeOps
import org.apache.spark.scheduler.TaskSchedulerInternalEdge._
import org.apache.spark.sql.execution.ui.SparkListenerDriverAccumUpdates
import org.apache.spark.util.{AccumulatorContextEdge => AccumulatorContext}
import org.apache.spark.SparkContextEdge._

class IOCacheListener(private val sparkContext: SparkContext) extends SparkListener {
  // Maps host names to IoCachePerNodeStats
  private[this] val hostnameToParquetCacheStats: concurrent.Map[String, IoCachePerNodeStats] =
    // Concurrent map so UI getters can read it while listener callbacks write. Entries are
    // replaced whole, never changed in place.
    new ConcurrentHashMap[String, IoCachePerNodeStats]().asScala

  /**
   * Keyed by executor id, holding the executor's host and its start time in milliseconds from the
   * added event. Several executors may share a host.
   */
  private[this] val execIdToHostnameStartupTime: concurrent.Map[String, (String, Long)] =
    new ConcurrentHashMap[String, (String, Long)]().asScala

  // Flag which determines the list of hosts we present to the user to only the set of
  // live workers or all workers
  private var showDeadExecutors = false

  // Getter to return the per node cache statistics, sorted by host name
  def getIoCachePerNodeStats(): Seq[IoCachePerNodeStats] = {
    // The hosts that currently have live executors, as reported by the task scheduler. The var is
    // reassigned only when dead hosts are to be included.
    var executors = sparkContext.taskScheduler
      .asInstanceOf[TaskSchedulerInternal].getHostsWithExecutorsAlive()
    if (showDeadExecutors) {
      // Adds every host that ever got a stats entry, including hosts whose executors were removed;
      // their entries were reset to empty in onExecutorRemoved.
      executors = executors.union(hostnameToParquetCacheStats.keySet)
    }
    // A host with no entry yet gets an all-zero row that carries the configured maxima, so its
    // percentages come out as 0 instead of dividing by zero.
    executors.toSeq.sorted.map(hostname =>
      hostnameToParquetCacheStats.getOrElse(hostname,
        IoCachePerNodeStats.empty(hostname, nodeParquetMaxDiskUsage, nodeParquetMaxMetadataSize)))
  }

  /**
   * Only changes which hosts getIoCachePerNodeStats returns; no stats are dropped or reset.
   */
  def setShowDeadExecutors(value: Boolean): Unit = {
    showDeadExecutors = value
  }

  // Getter to return the cache lifetime statistics
  def getIoCacheLifetimeStats(): IoCacheLifetimeStats = synchronized {
    // The value is immutable and replaced under the same monitor in onTaskEnd and onOtherEvent, so
    // callers get a consistent snapshot.
    ioCacheLifetimeStats
  }

  /*
   * Construct a IoCacheTaskStats using metrics obtained from a
   * task's metrics.
   */
  def collectTaskStats(taskMetrics: TaskMetrics): IoCacheTaskStats = {
    // Each counter starts at 0, so a task whose metrics carry no matching accumulators yields an
    // all-zero result apart from totalReads.
    var cacheHitsUncompressed: Long = 0
    var cacheHitsCompressed: Long = 0
    var cacheMissesUncompressed: Long = 0
    var cacheMissesCompressed: Long = 0
    var cacheTrueMissesUncompressed: Long = 0
    var cacheTrueMissesCompressed: Long = 0
    var cachePartialMissesUncompressed: Long = 0
    var cachePartialMissesCompressed: Long = 0
    var cacheRescheduledMissesUncompressed: Long = 0
    var cacheRescheduledMissesCompressed: Long = 0
    var cacheWritesUncompressed: Long = 0
    var cacheWritesCompressed: Long = 0
    var cacheWritesStoredUncompressed: Long = 0
    var cacheWritesStoredCompressed: Long = 0
    var numLocalScanTasks: Long = 0
    var numNonLocalScanTasks: Long = 0
    var estRepeatedReadsLo: Long = 0
    var estRepeatedReadsHi: Long = 0
    // Taken from the task's input metrics rather than from a named accumulator.
    val totalReads: Long = taskMetrics.inputMetrics.bytesRead

    taskMetrics.accumulators().foreach(accu => {
      // Zero-valued and unregistered accumulators are skipped, so they never add to the counters.
      if (!accu.isZero && accu.isRegistered) {
        // Uses the accumulator's own name, then the name registered for its id. If neither exists,
        // the empty string matches no branch and the value is ignored.
        val name = accu.name.orElse(AccumulatorContext.get(accu.id).flatMap(_.name)).getOrElse("")
        accu.value match {
          // Only Long values are counted; accumulators of other types fall through to the empty
          // case below.
          case v: Long =>
            // Order matters because these are prefix tests: "cache hits size" is a prefix of
            // "cache hits size (uncompressed)". If the shorter test came first, an uncompressed
            // value of 500 would be counted as compressed.
            if (name.startsWith("cache hits size (uncompressed)")) {
              cacheHitsUncompressed += v
            } else if (name.startsWith("cache hits size")) {
              cacheHitsCompressed += v
            } else if (name.startsWith("cache misses size (uncompressed)")) {
              cacheMissesUncompressed += v
            } else if (name.startsWith("cache misses size")) {
              cacheMissesCompressed += v
            } else if (name.startsWith("cache true misses size (uncompressed)")) {
              cacheTrueMissesUncompressed += v
            } else if (name.startsWith("cache true misses size")) {
              cacheTrueMissesCompressed += v
            } else if (name.startsWith("cache partial misses size (uncompressed)")) {
              cachePartialMissesUncompressed += v
            } else if (name.startsWith("cache partial misses size")) {
              cachePartialMissesCompressed += v
            } else if (name.startsWith("cache rescheduled misses size (uncompressed)")) {
              cacheRescheduledMissesUncompressed += v
            } else if (name.startsWith("cache rescheduled misses size")) {
              cacheRescheduledMissesCompressed += v
            } else if (name.startsWith("cache writes stored uncompressed size")) {
              cacheWritesStoredUncompressed += v
            } else if (name.startsWith("cache writes stored compressed size")) {
              cacheWritesStoredCompressed += v
            } else if (name.startsWith("cache writes size (uncompressed)")) {
              // The bare "cache writes size" test comes further down, after this longer prefix,
              // for the same reason as the hits pair.
              cacheWritesUncompressed += v
            }else if (name.startsWith("number of local scan tasks")) {
              // Two accumulator names feed the same counter: this one and "tasks with local
              // locality" below. A task reporting 1 under each gives numLocalScanTasks = 2.
              numLocalScanTasks += v
            } else if (name.startsWith("tasks with local locality")) {
              numLocalScanTasks += v
            } else if (name.startsWith("number of non-local (rescheduled) scan tasks")) {
              numNonLocalScanTasks += v
            } else if (name.startsWith("tasks with non-local rescheduled locality")) {
              numNonLocalScanTasks += v
            } else if (name.startsWith("cache writes size")) {
              cacheWritesCompressed += v
            } else if (name.startsWith("estimated repeated reads low size")) {
              estRepeatedReadsLo += v
            } else if (name.startsWith("estimated repeated reads high size")) {
              estRepeatedReadsHi += v
            } else if (name.startsWith("repeated reads estimated low size")) {
              estRepeatedReadsLo += v
            } else if (name.startsWith("repeated reads estimated high size")) {
              estRepeatedReadsHi += v
            }
          case _ =>
        }
      }
    })
    // Field order must match the IoCacheTaskStats constructor. Every argument is a Long, so a swap
    // would still compile.
    IoCacheTaskStats(
      cacheHitsUncompressed,
      cacheHitsCompressed,
      cacheMissesUncompressed,
      cacheMissesCompressed,
      cacheTrueMissesUncompressed,
      cacheTrueMissesCompressed,
      cachePartialMissesUncompressed,
      cachePartialMissesCompressed,
      cacheRescheduledMissesUncompressed,
      cacheRescheduledMissesCompressed,
      cacheWritesUncompressed,
      cacheWritesCompressed,
      cacheWritesStoredUncompressed,
      cacheWritesStoredCompressed,
      numLocalScanTasks,
      numNonLocalScanTasks,
      totalReads,
      estRepeatedReadsLo,
      estRepeatedReadsHi)
  }

  /**
   * Each executor gives one entry keyed by its host. When a host runs several executors, toMap
   * keeps one of them, and which one depends on the map's iteration order.
   */
  def getHostnamesToDiskUsageAndLifetime: Map[String, (Long, Long)] = {
    val currentTime = System.currentTimeMillis()

    execIdToHostnameStartupTime.values.map {
      case (hostname, startupDateTime) =>
        // Hosts with no cache stats use a shared all-zero placeholder, so their disk usage reads
        // as 0.
        val diskUsage = hostnameToParquetCacheStats.getOrElse(hostname,
          IOCacheListener.unregisteredHostIoCacheStats).diskUsage
        // Both values are epoch milliseconds. An executor added at 1000 and read at 61000 gives a
        // lifetime of 60000 ms.
        val lifetimeMs = currentTime - startupDateTime
        (hostname, (diskUsage, lifetimeMs))
    }.toMap
  }

  /**
   * Builds the same host-keyed map as getHostnamesToDiskUsageAndLifetime, with the same rule for
   * duplicate hosts, but reports the deletion vector memory and disk cache sizes.
   */
  def getHostnamesToDvCacheUsageNodeStats: Map[String, DVCacheUsageNodeStats] = {
    val currentTime = System.currentTimeMillis()
    execIdToHostnameStartupTime.values.map {
      case (hostname, startupDateTime) =>
        val lifetimeMs = currentTime - startupDateTime
        val hostStats = hostnameToParquetCacheStats.getOrElse(hostname,
          IOCacheListener.unregisteredHostIoCacheStats)
        val dvCacheUsageNodeStats = DVCacheUsageNodeStats(hostStats.dvMemCacheUsage,
          hostStats.dvDiskCacheUsage, lifetimeMs)
        (hostname, dvCacheUsageNodeStats)
    }.toMap
  }

  override def onExecutorAdded(executorAdded: SparkListenerExecutorAdded): Unit = {
    val hostname = executorAdded.executorInfo.executorHost
    // A repeated executor id overwrites the earlier host and start time.
    execIdToHostnameStartupTime.put(executorAdded.executorId, (hostname, executorAdded.time))
  }

  /**
   * Executors never seen in onExecutorAdded are ignored.
   */
  override def onExecutorRemoved(executorRemoved: SparkListenerExecutorRemoved): Unit = {
    val execId = executorRemoved.executorId
    if (execIdToHostnameStartupTime.contains(execId)) {
      val hostname = execIdToHostnameStartupTime(execId)._1
      execIdToHostnameStartupTime.remove(execId)

      // The host's entry is replaced by an empty one that keeps its maxima, so its sizes and
      // counters restart from zero. The key stays, so the host can still be listed when dead
      // executors are shown.
      if (hostnameToParquetCacheStats.contains(hostname)) {
        val removedExecutorStats = hostnameToParquetCacheStats(hostname)
        hostnameToParquetCacheStats.update(hostname,
          IoCachePerNodeStats.empty(hostname,
            removedExecutorStats.maxDiskUsage, removedExecutorStats.maxMetadataSize))
      }
    }
  }

  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    // When the event carries no metrics, nothing is recorded, not even lifetime stats.
    if (taskEnd.taskMetrics != null) {
      val hostname = taskEnd.taskInfo.host
      val diskUsage = taskEnd.taskMetrics.parquetCacheDiskUsage
      val metadataSize = taskEnd.taskMetrics.parquetCacheMetadataSize
      val dvMemCacheUsage = taskEnd.taskMetrics.dvMemCacheSize
      val dvDiskCacheUsage = taskEnd.taskMetrics.dvDiskCacheSize
      // Computed before taking the lock, so the work of scanning accumulators is not done while
      // holding the monitor.
      val taskStats = collectTaskStats(taskEnd.taskMetrics)
      synchronized {
        // Per-node entries change only when the task reports some cache size. addTaskStats
        // overwrites the sizes with the task's values, so an all-zero task would otherwise reset
        // the host's sizes to 0. Such a task's counters still reach the lifetime stats.
        if (diskUsage + metadataSize + dvMemCacheUsage + dvDiskCacheUsage > 0) {
          // The first qualifying task on a host creates its entry, using the configured per-node
          // maxima.
          val previousPerNodeStats = hostnameToParquetCacheStats.getOrElse(hostname,
            IoCachePerNodeStats.empty(hostname, nodeParquetMaxDiskUsage, nodeParquetMaxMetadataSize))

          hostnameToParquetCacheStats.put(hostname,
            previousPerNodeStats.addTaskStats(diskUsage, metadataSize,
              dvMemCacheUsage, dvDiskCacheUsage, taskStats))
        }
        // Lifetime totals take every task with metrics, whatever its reported sizes.
        ioCacheLifetimeStats = ioCacheLifetimeStats.addTaskStats(taskStats)
      }
    }
  }

  override def onOtherEvent(event: SparkListenerEvent): Unit = {
    event match {
      // Only driver-side accumulator updates are examined; every other event is ignored.
      case e: SparkListenerDriverAccumUpdates =>
        var localityMgrDiskUsage: Long = 0L
        // Keeps the largest value among accumulators whose registered name contains the phrase.
        // Updates of 10, 40 and 25 give 40.
        e.accumUpdates.foreach { case (id, value) =>
          val name = AccumulatorContext.get(id).flatMap(_.name).getOrElse("")
          if (name.contains("cache locality manager disk usage")) {
            if (value > localityMgrDiskUsage) {
              localityMgrDiskUsage = value
            }
          }
        }
        // A result of 0 means nothing matched, and the stored value is left alone.
        if (localityMgrDiskUsage > 0) {
          synchronized {
            ioCacheLifetimeStats =
              // updateLocalityMgrDiskUsage keeps the larger of the stored and new values, so this
              // field only grows across events.
              ioCacheLifetimeStats.updateLocalityMgrDiskUsage(localityMgrDiskUsage)
          }
        }
      case _ =>
    }
  }

  // How much space is allocated for the parquet cache on each individual node. This is assumed
  // to be equal across all nodes.
  private lazy val nodeParquetMaxDiskUsage =
    // Read from the static configuration on first use. Being lazy, it is safe to declare after the
    // methods that use it.
    sparkContext.getConf.get(DatabricksStaticSQLConf.PARQUET_CACHE_MAX_DISK_USAGE)

  // Maximum metadata size for parquet cache on a single node.
  private lazy val nodeParquetMaxMetadataSize =
    sparkContext.getConf.get(DatabricksSQLConf.IO_CACHE_PARQUET_MAX_METADATA_SIZE)

  /**
   * Starts empty at construction and is only replaced inside synchronized blocks.
   */
  private[this] var ioCacheLifetimeStats: IoCacheLifetimeStats = IoCacheLifetimeStats.empty
}

object IOCacheListener {
  /**
   * Shared across calls and replaced whenever a different SparkContext is passed in.
   */
  private var sparkUISingleton: IOCacheListener = null

  def getOrCreateSparkUIInstance(sparkContext: SparkContext): IOCacheListener = {
    // The first call for a context creates the instance; later calls for it return the same one.
    // A context started after the last one stopped gets an instance of its own.
    if (sparkUISingleton == null || (sparkUISingleton.sparkContext ne sparkContext)) {
      sparkUISingleton = new IOCacheListener(sparkContext)
    }
    sparkUISingleton
  }

  def benchmark(sparkContext: SparkContext)(f: => Unit):
      (IoCacheLifetimeStats, Seq[IoCachePerNodeStats]) = {
    // A fresh listener, separate from the UI instance, so the numbers cover only the work in f.
    val listener = new IOCacheListener(sparkContext)
    // Drains events queued before registration so earlier work is not counted.
    sparkContext.listenerBus.waitUntilEmpty()
    sparkContext.addSparkListener(listener)

    f

    // Waits until the events produced by f have been delivered to the listener before it is
    // removed and read.
    sparkContext.listenerBus.waitUntilEmpty()
    sparkContext.removeSparkListener(listener)
    // Per-node stats here list the hosts alive at this moment; setShowDeadExecutors is not called,
    // so removed hosts are left out.
    return (listener.getIoCacheLifetimeStats(), listener.getIoCachePerNodeStats())
  }

  private lazy val unregisteredHostIoCacheStats = {
    // Zero maxima, so any percentage computed from it is 0.
    IoCachePerNodeStats.empty("unregistered_host")
  }
}

trait IoCachePercentHelper {
  // Percentage of numerator in denominator, 0 when the denominator is 0
  def fractionToPercent(numerator: Long, denominator: Long): Int = {
    // Truncates toward zero: 1 of 3 gives 33.33, returned as 33. A zero denominator returns 0
    // instead of dividing.
    if (denominator == 0) 0 else (100.0 * numerator / denominator).toInt
  }
}

/*
 * Cache statistics collected from the metrics of a single task.
 */
case class IoCacheTaskStats(
    cacheHitsUncompressed: Long,
    cacheHitsCompressed: Long,
    cacheMissesUncompressed: Long,
    cacheMissesCompressed: Long,
    cacheTrueMissesUncompressed: Long,
    cacheTrueMissesCompressed: Long,
    cachePartialMissesUncompressed: Long,
    cachePartialMissesCompressed: Long,
    cacheRescheduledMissesUncompressed: Long,
    cacheRescheduledMissesCompressed: Long,
    cacheWritesUncompressed: Long,
    cacheWritesCompressed: Long,
    cacheWritesStoredUncompressed: Long,
    cacheWritesStoredCompressed: Long,
    numLocalScanTasks: Long,
    numNonLocalScanTasks: Long,
    totalReads: Long,
    estRepeatedReadsLo: Long,
    estRepeatedReadsHi: Long)

// Cache statistics accumulated over the lifetime of the listener
case class IoCacheLifetimeStats(
    cacheHitsUncompressed: Long,
    cacheHitsCompressed: Long,
    cacheMissesUncompressed: Long,
    cacheMissesCompressed: Long,
    cacheTrueMissesUncompressed: Long,
    cacheTrueMissesCompressed: Long,
    cachePartialMissesUncompressed: Long,
    cachePartialMissesCompressed: Long,
    cacheRescheduledMissesUncompressed: Long,
    cacheRescheduledMissesCompressed: Long,
    cacheWritesUncompressed: Long,
    cacheWritesCompressed: Long,
    cacheWritesStoredUncompressed: Long,
    cacheWritesStoredCompressed: Long,
    numLocalScanTasks: Long,
    numNonLocalScanTasks: Long,
    totalReads: Long,
    estRepeatedReadsLo: Long,
    estRepeatedReadsHi: Long,
    localityMgrDiskUsage: Long) extends IoCachePercentHelper {

  /**
   * Sums every task field into the running totals. localityMgrDiskUsage is copied over unchanged,
   * because only updateLocalityMgrDiskUsage changes it.
   */
  def addTaskStats(other: IoCacheTaskStats): IoCacheLifetimeStats = {
    copy(
      cacheHitsUncompressed = cacheHitsUncompressed + other.cacheHitsUncompressed,
      cacheHitsCompressed = cacheHitsCompressed + other.cacheHitsCompressed,
      cacheMissesUncompressed = cacheMissesUncompressed + other.cacheMissesUncompressed,
      cacheMissesCompressed = cacheMissesCompressed + other.cacheMissesCompressed,
      cacheTrueMissesUncompressed = cacheTrueMissesUncompressed + other.cacheTrueMissesUncompressed,
      cacheTrueMissesCompressed = cacheTrueMissesCompressed + other.cacheTrueMissesCompressed,
      cachePartialMissesUncompressed =
        cachePartialMissesUncompressed + other.cachePartialMissesUncompressed,
      cachePartialMissesCompressed = cachePartialMissesCompressed + other.cachePartialMissesCompressed,
      cacheRescheduledMissesUncompressed =
        cacheRescheduledMissesUncompressed + other.cacheRescheduledMissesUncompressed,
      cacheRescheduledMissesCompressed =
        cacheRescheduledMissesCompressed + other.cacheRescheduledMissesCompressed,
      cacheWritesUncompressed = cacheWritesUncompressed + other.cacheWritesUncompressed,
      cacheWritesCompressed = cacheWritesCompressed + other.cacheWritesCompressed,
      cacheWritesStoredUncompressed = cacheWritesStoredUncompressed + other.cacheWritesStoredUncompressed,
      cacheWritesStoredCompressed = cacheWritesStoredCompressed + other.cacheWritesStoredCompressed,
      numLocalScanTasks = numLocalScanTasks + other.numLocalScanTasks,
      numNonLocalScanTasks = numNonLocalScanTasks + other.numNonLocalScanTasks,
      totalReads = totalReads + other.totalReads,
      estRepeatedReadsLo = estRepeatedReadsLo + other.estRepeatedReadsLo,
      estRepeatedReadsHi = estRepeatedReadsHi + other.estRepeatedReadsHi)
  }

  // Keeps the largest locality manager disk usage seen so far
  def updateLocalityMgrDiskUsage(newLocalityMgrDiskUsage: Long): IoCacheLifetimeStats = {
    // An equal or smaller value returns the same instance unchanged.
    if (newLocalityMgrDiskUsage > localityMgrDiskUsage) {
      copy(localityMgrDiskUsage = newLocalityMgrDiskUsage)
    } else {
      this
    }
  }

  /**
   * Uses the compressed counters only. 300 hits and 100 misses give 300 / 400 = 75.
   */
  def percentCacheHitRatio: Int =
    fractionToPercent(cacheHitsCompressed, cacheHitsCompressed + cacheMissesCompressed)

  def percentEstRepeatedReadsLo: Int =
    // The denominator adds cache hits to totalReads. With estRepeatedReadsLo 50, totalReads 150
    // and hits 50, the result is 50 / 200 = 25.
    fractionToPercent(estRepeatedReadsLo, totalReads + cacheHitsCompressed)

  def percentEstRepeatedReadsHi: Int =
    fractionToPercent(estRepeatedReadsHi, totalReads + cacheHitsCompressed)

  /**
   * Prints the derived hit ratio as well as the stored fields, but not the repeated-read
   * percentages.
   */
  override def toString(): String = {
    s"IoCacheLifetimeStats [ cacheHitsUncompressed=$cacheHitsUncompressed, " +
      s"cacheHitsCompressed=$cacheHitsCompressed, " +
      s"cacheMissesUncompressed=$cacheMissesUncompressed, " +
      s"cacheMissesCompressed=$cacheMissesCompressed, " +
      s"cacheTrueMissesUncompressed=$cacheTrueMissesUncompressed, " +
      s"cacheTrueMissesCompressed=$cacheTrueMissesCompressed, " +
      s"cachePartialMissesUncompressed=$cachePartialMissesUncompressed, " +
      s"cachePartialMissesCompressed=$cachePartialMissesCompressed, " +
      s"cacheRescheduledMissesUncompressed=$cacheRescheduledMissesUncompressed, " +
      s"cacheRescheduledMissesCompressed=$cacheRescheduledMissesCompressed, " +
      s"cacheWritesUncompressed=$cacheWritesUncompressed, " +
      s"cacheWritesCompressed=$cacheWritesCompressed, " +
      s"cacheWritesStoredUncompressed=$cacheWritesStoredUncompressed, " +
      s"cacheWritesStoredCompressed=$cacheWritesStoredCompressed, " +
      s"numLocalScanTasks=$numLocalScanTasks, " +
      s"numNonLocalScanTasks=$numNonLocalScanTasks, " +
      s"percentCacheHitRatio=$percentCacheHitRatio, " +
      s"totalReads=$totalReads, " +
      s"estRepeatedReadsLo=$estRepeatedReadsLo, " +
      s"estRepeatedReadsHi=$estRepeatedReadsHi, " +
      s"localityMgrDiskUsage=$localityMgrDiskUsage ]"
  }
}

object IoCacheLifetimeStats {
  /**
   * Twenty zeros, one per constructor field including localityMgrDiskUsage. A def, so each call
   * builds a new instance.
   */
  def empty: IoCacheLifetimeStats =
    new IoCacheLifetimeStats(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
      0L, 0L)
}

// Cache statistics of a single node (host)
case class IoCachePerNodeStats(
    hostname: String,
    diskUsage: Long,
    maxDiskUsage: Long,
    metadataSize: Long,
    maxMetadataSize: Long,
    cacheHitsCompressed: Long,
    cacheWritesCompressed: Long,
    cacheMissesCompressed: Long,
    cacheTrueMissesCompressed: Long,
    cachePartialMissesCompressed: Long,
    cacheRescheduledMissesCompressed: Long,
    numLocalScanTasks: Long,
    numNonLocalScanTasks: Long,
    dvMemCacheUsage: Long,
    dvDiskCacheUsage: Long) extends IoCachePercentHelper {

  /**
   * With diskUsage 30 and maxDiskUsage 120 this gives 25. A zero maximum gives 0.
   */
  def percentDiskUsage: Int = fractionToPercent(diskUsage, maxDiskUsage)

  def percentMetadataSize: Int = fractionToPercent(metadataSize, maxMetadataSize)

  /**
   * Same formula as the lifetime ratio, applied to this host's accumulated compressed counters.
   */
  def percentCacheHitRatio: Int =
    fractionToPercent(cacheHitsCompressed, cacheHitsCompressed + cacheMissesCompressed)

  // Sizes are replaced by the current values, counters are accumulated
  def addTaskStats(
      currentDiskUsage: Long,
      currentMetadataSize: Long,
      currentDVMemCacheUsage: Long,
      currentDVDiskCacheUsage: Long,
      taskStats: IoCacheTaskStats): IoCachePerNodeStats = {
    // hostname and both maxima are carried over unchanged. Uncompressed and write-stored counters
    // from the task are not kept per node. If the previous diskUsage was 80 and the task reports
    // 60, the result is 60, not 140.
    copy(
      diskUsage = currentDiskUsage,
      metadataSize = currentMetadataSize,
      cacheHitsCompressed = cacheHitsCompressed + taskStats.cacheHitsCompressed,
      cacheWritesCompressed = cacheWritesCompressed + taskStats.cacheWritesCompressed,
      cacheMissesCompressed = cacheMissesCompressed + taskStats.cacheMissesCompressed,
      cacheTrueMissesCompressed = cacheTrueMissesCompressed + taskStats.cacheTrueMissesCompressed,
      cachePartialMissesCompressed =
        cachePartialMissesCompressed + taskStats.cachePartialMissesCompressed,
      cacheRescheduledMissesCompressed =
        cacheRescheduledMissesCompressed + taskStats.cacheRescheduledMissesCompressed,
      numLocalScanTasks = numLocalScanTasks + taskStats.numLocalScanTasks,
      numNonLocalScanTasks = numNonLocalScanTasks + taskStats.numNonLocalScanTasks,
      dvMemCacheUsage = currentDVMemCacheUsage,
      dvDiskCacheUsage = currentDVDiskCacheUsage)
  }

  /**
   * Shows the three derived percentages next to the raw fields. cacheWritesCompressed is not
   * printed.
   */
  override def toString(): String = {
    s"IoCachePerNodeStats [ hostname='$hostname', " +
      s"diskUsage=$diskUsage, " +
      s"maxDiskUsage=$maxDiskUsage, " +
      s"percentDiskUsage=$percentDiskUsage, " +
      s"metadataSize=$metadataSize, " +
      s"maxMetadataSize=$maxMetadataSize, " +
      s"percentMetadataSize=$percentMetadataSize, " +
      s"cacheHitsCompressed=$cacheHitsCompressed, " +
      s"cacheMissesCompressed=$cacheMissesCompressed, " +
      s"cacheTrueMissesCompressed=$cacheTrueMissesCompressed, " +
      s"cachePartialMissesCompressed=$cachePartialMissesCompressed, " +
      s"cacheRescheduledMissesCompressed=$cacheRescheduledMissesCompressed, " +
      s"percentCacheHitRatio=$percentCacheHitRatio, " +
      s"numLocalScanTasks=$numLocalScanTasks, " +
      s"numNonLocalScanTasks=$numNonLocalScanTasks, " +
      s"dvMemCacheUsage=$dvMemCacheUsage, " +
      s"dvDiskCacheUsage=$dvDiskCacheUsage ]"
  }
}

object IoCachePerNodeStats {
  /**
   * Every size and counter starts at zero; only the host name and the two maxima are set.
   */
  def empty(hostname: String, maxDiskUsage: Long, maxMetadataSize: Long): IoCachePerNodeStats = {
    new IoCachePerNodeStats(hostname, 0L, maxDiskUsage, 0L, maxMetadataSize, 0L, 0L, 0L, 0L, 0L, 0L,
      0L, 0L, 0L, 0L)
  }

  /**
   * Zero maxima make percentDiskUsage and percentMetadataSize report 0.
   */
  def empty(hostname: String): IoCachePerNodeStats = empty(hostname, 0L, 0L)

  // Sums the statistics of all nodes into a single "Total" entry
  def getClusterStats(nodeStats: Seq[IoCachePerNodeStats]): IoCachePerNodeStats = {
    // An empty input gives all zeros. Maxima are summed as well, so the cluster disk percentage is
    // total usage over total capacity rather than an average of node percentages.
    val totalDiskUsage = nodeStats.map(_.diskUsage).sum
    val totalMaxDiskUsage = nodeStats.map(_.maxDiskUsage).sum
    val totalMetadataSize = nodeStats.map(_.metadataSize).sum
    val totalMaxMetadataSize = nodeStats.map(_.maxMetadataSize).sum
    val totalCacheHitsCompressed = nodeStats.map(_.cacheHitsCompressed).sum
    val totalCacheWritesCompressed = nodeStats.map(_.cacheWritesCompressed).sum
    val totalCacheMissesCompressed = nodeStats.map(_.cacheMissesCompressed).sum
    val totalCacheTrueMissesCompressed = nodeStats.map(_.cacheTrueMissesCompressed).sum
    val totalCachePartialMissesCompressed = nodeStats.map(_.cachePartialMissesCompressed).sum
    val totalCacheRescheduledMissesCompressed =
      nodeStats.map(_.cacheRescheduledMissesCompressed).sum
    val totalLocalScanTasks = nodeStats.map(_.numLocalScanTasks).sum
    val totalNonLocalScanTasks = nodeStats.map(_.numNonLocalScanTasks).sum
    val totalDVMemCacheUsage = nodeStats.map(_.dvMemCacheUsage).sum
    val totalDVDiskCacheUsage = nodeStats.map(_.dvDiskCacheUsage).sum
    // The row is named "Total" so it can be shown next to per-host rows. Its hit ratio is computed
    // from the summed counters, not averaged.
    new IoCachePerNodeStats(
      "Total",
      totalDiskUsage,
      totalMaxDiskUsage,
      totalMetadataSize,
      totalMaxMetadataSize,
      totalCacheHitsCompressed,
      totalCacheWritesCompressed,
      totalCacheMissesCompressed,
      totalCacheTrueMissesCompressed,
      totalCachePartialMissesCompressed,
      totalCacheRescheduledMissesCompressed,
      totalLocalScanTasks,
      totalNonLocalScanTasks,
      totalDVMemCacheUsage,
      totalDVDiskCacheUsage)
  }
}

// Deletion vector cache usage of a node together with the executor's lifetime
case class DVCacheUsageNodeStats(memCacheUsage: Long, diskCacheUsage: Long, lifetimeMs: Long)

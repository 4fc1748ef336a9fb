/*
 * Summarises how a query used the Parquet IO cache. The companion's apply reads two cache flags
 * from the session config and visits the plan nodes through planWithMetrics.foreach. For a fixed
 * set of metric names it sums each node's per-task values into local counters, then packs the
 * totals into a ParquetCachingUsage. It returns None when none of five key counters is positive.
 * Every field is an Option annotated with JsonDeserialize contentAs, so Jackson restores the boxed
 * Boolean or Long element type; apply sets every counter to Some, while the two flags stay None
 * when their config key is unset.
 */
package com.nortevik.sql.logging

import com.nortevik.sql.DatabricksSQLConf._
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.execution.QueryExecution

/**
 * A representation of Parquet IO Cache usage. It contains counters for:
 * - Number of bytes that were/could have been read from the (Parquet) IO cache
 * - Number of bytes that were written into the (Parquet) IO cache
 * - Number of bytes that were read from the underlying File System
 *
 * We currently track the caching statistics for both compressed and decompressed caching.
 */
case class ParquetCachingUsage(
    @JsonDeserialize(contentAs = classOf[Boolean])
    cacheEnabled: Option[Boolean],
    @JsonDeserialize(contentAs = classOf[Boolean])
    compressedCacheEnabled: Option[Boolean],
    @JsonDeserialize(contentAs = classOf[Long])
    estBytesRepeatedReadLo: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    estBytesRepeatedRead: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesRead: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesReadUncompressed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesWritten: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesWrittenUncompressed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesWrittenStoredCompressed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesWrittenStoredUncompressed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numLocalScanTasks: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numNonLocalScanTasks: Option[Long],
    // the amount of cache misses; or the number of bytes we had to fetch from remote
    @JsonDeserialize(contentAs = classOf[Long])
    bytesMissed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesMissedUncompressed: Option[Long],
    // for a complete miss, we need to read all requested data from the remote:
    @JsonDeserialize(contentAs = classOf[Long])
    bytesTrulyMissed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesTrulyMissedUncompressed: Option[Long],
    // for a partial miss, we need to read all requested data from remote + read cached bytes
    @JsonDeserialize(contentAs = classOf[Long])
    bytesPartiallyMissed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesPartiallyMissedUncompressed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesRescheduledMissed: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    bytesRescheduledMissedUncompressed: Option[Long],
    // Total number of bytes read: client caching + remote read
    @JsonDeserialize(contentAs = classOf[Long])
    totalBytesRead: Option[Long])

object ParquetCachingUsage {
  /**
   * Returns None for a plan whose metrics show no cache or filesystem activity, otherwise Some
   * with all nineteen counters filled.
   */
  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics): Option[ParquetCachingUsage] = {
    // An unset key gives None rather than false; a value other than true or false (in any case)
    // makes String.toBoolean throw, so apply fails instead of returning None.
    val cacheEnabled = qe.sparkSession.conf.getOption(IO_CACHE_ENABLED.key).map(_.toBoolean)
    val compressedCacheEnabled = qe.sparkSession.conf.getOption(IO_COMPRESSED_CACHE_ENABLED.key)
      .map(_.toBoolean)

    // Running totals across the visited nodes, each starting at zero so that a metric absent on
    // every node still appears as Some(0) in the result. The Hi estimate ends up in the field
    // estBytesRepeatedRead, while the Lo estimate keeps its own field.
    var estBytesRepeatedReadLo: Long = 0
    var estBytesRepeatedReadHi: Long = 0
    var cacheBytesRead: Long = 0
    var cacheBytesReadUncompressed: Long = 0
    var cacheBytesWritten: Long = 0
    var cacheBytesWrittenUncompressed: Long = 0
    var cacheBytesWrittenStoredCompressed: Long = 0
    var cacheBytesWrittenStoredUncompressed: Long = 0
    var cacheNumLocalScanTasks: Long = 0
    var cacheNumNonLocalScanTasks: Long = 0
    var cacheBytesMissed: Long = 0
    var cacheBytesMissedUncompressed: Long = 0
    var cacheTrueMissedBytes: Long = 0
    var cacheTrueMissedBytesUncompressed: Long = 0
    var cachePartialMissedBytes: Long = 0
    var cachePartialMissedBytesUncompressed: Long = 0
    var cacheRescheduledMissedBytes: Long = 0
    var cacheRescheduledMissedBytesUncompressed: Long = 0
    // Not stored as a field of its own; it only feeds totalBytesRead and the activity check below.
    var filesystemBytesRead: Long = 0

    // Every metric is handled the same way: look it up by name, drop task values that are zero or
    // negative, and sum the rest; a node lacking the metric adds 0. For example, task values 100,
    // -1, 0 and 50 add 150. The sums are plain Long additions, so they wrap on overflow rather
    // than failing.
    planWithMetrics.foreach { node =>
      estBytesRepeatedReadLo += node.metrics.get("estRepeatedReadsLo")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      estBytesRepeatedReadHi += node.metrics.get("estRepeatedReadsHi")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesRead += node.metrics.get("cacheHits")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesReadUncompressed += node.metrics.get("cacheHitsUncompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesWritten += node.metrics.get("cacheWrites")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesWrittenUncompressed += node.metrics.get("cacheWritesUncompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesWrittenStoredCompressed += node.metrics.get("cacheWritesStoredCompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesWrittenStoredUncompressed += node.metrics.get("cacheWritesStoredUncompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      // Scan-task metrics go through the same summation, so these two totals are task counts, not
      // bytes.
      cacheNumLocalScanTasks += node.metrics.get("numLocalScanTasks")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheNumNonLocalScanTasks += node.metrics.get("numNonLocalScanTasks")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesMissed += node.metrics.get("cacheMisses")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheBytesMissedUncompressed += node.metrics.get("cacheMissesUncompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      // True, partial and rescheduled misses are collected separately from cacheMisses; nothing
      // here checks that they add up to it.
      cacheTrueMissedBytes += node.metrics.get("cacheTrueMisses")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheTrueMissedBytesUncompressed += node.metrics.get("cacheTrueMissesUncompressed")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cachePartialMissedBytes += node.metrics.get("cachePartialMisses")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cachePartialMissedBytesUncompressed +=
        node.metrics.get("cachePartialMissesUncompressed")
          .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheRescheduledMissedBytes += node.metrics.get("cacheRescheduledMisses")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      cacheRescheduledMissedBytesUncompressed +=
        node.metrics.get("cacheRescheduledMissesUncompressed")
          .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
      filesystemBytesRead += node.metrics.get("filesystemBytesRead")
        .map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
    }

    // Only these five totals decide the outcome; the uncompressed, stored, scan-task, Lo-estimate
    // and miss-breakdown counters are ignored here. For example, a plan with 500 in
    // cacheHitsUncompressed and all five totals at 0 yields None. Because non-positive task values
    // were filtered out, a total can only be below zero after overflow, so the <= 0 test in
    // practice means zero.
    if (estBytesRepeatedReadHi <= 0 &&
      cacheBytesRead <= 0 && cacheBytesWritten <= 0 && cacheBytesMissed <= 0 &&
      filesystemBytesRead <= 0) {
      // parquet cache was likely not used
      return None
    }

    // totalBytesRead adds cache hits to filesystem reads: with 300 cache bytes and 700 filesystem
    // bytes it is 1000. Named arguments tie each local to its field even where the local and field
    // names differ.
    Some(ParquetCachingUsage(
      cacheEnabled,
      compressedCacheEnabled,
      estBytesRepeatedReadLo = Some(estBytesRepeatedReadLo),
      estBytesRepeatedRead = Some(estBytesRepeatedReadHi),
      bytesRead = Some(cacheBytesRead),
      bytesReadUncompressed = Some(cacheBytesReadUncompressed),
      bytesWritten = Some(cacheBytesWritten),
      bytesWrittenUncompressed = Some(cacheBytesWrittenUncompressed),
      bytesWrittenStoredCompressed = Some(cacheBytesWrittenStoredCompressed),
      bytesWrittenStoredUncompressed = Some(cacheBytesWrittenStoredUncompressed),
      numLocalScanTasks = Some(cacheNumLocalScanTasks),
      numNonLocalScanTasks = Some(cacheNumNonLocalScanTasks),
      bytesMissed = Some(cacheBytesMissed),
      bytesMissedUncompressed = Some(cacheBytesMissedUncompressed),
      bytesTrulyMissed = Some(cacheTrueMissedBytes),
      bytesTrulyMissedUncompressed = Some(cacheTrueMissedBytesUncompressed),
      bytesPartiallyMissed = Some(cachePartialMissedBytes),
      bytesPartiallyMissedUncompressed = Some(cachePartialMissedBytesUncompressed),
      bytesRescheduledMissed = Some(cacheRescheduledMissedBytes),
      bytesRescheduledMissedUncompressed =
        Some(cacheRescheduledMissedBytesUncompressed),
      totalBytesRead = Some(cacheBytesRead + filesystemBytesRead)))
    }
}

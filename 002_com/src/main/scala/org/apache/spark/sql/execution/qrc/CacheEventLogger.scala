package org.apache.spark.sql.execution.qrc

import org.apache.spark.internal.Logging

import com.nortevik.spark.util.{MetricDefinitions, TagDefinition, TagDefinitions, UsageLogging}

/**
 * Usage logging of the result cache: each event of a cache operation is recorded as a
 * `resultCache` event tagged with the operation, the execution and, when known, the statement
 * (job group) that caused it.
 */
trait CacheEventLogger extends Logging with UsageLogging {

  /** Runs `f`, and records how long it took under the operation name `opType`. */
  def recordLatency[T](executionId: String, jobGroupId: String, opType: String)(f: => T): T = {
    val start = System.nanoTime()
    try {
      f
    } finally {
      val latencyMs = (System.nanoTime() - start) / 1000000
      recordEvent(opType, executionId, jobGroupId, Seq(CacheEventLogger.TAG_LATENCY -> latencyMs))
    }
  }

  /** Records an event of the operation `opType` with the given tags. */
  def recordEvent(opType: String, executionId: String, tags: Seq[(TagDefinition, Any)]): Unit = {
    recordEvent(MetricDefinitions.EVENT_RESULT_CACHE, Map(
      TagDefinitions.TAG_OP_TYPE -> opType,
      TagDefinitions.TAG_RESULT_CACHE_EXECUTION_ID -> executionId) ++
      tags.map { case (tag, value) => tag -> String.valueOf(value) })
  }

  /** Records an event of the operation `opType` of the statement `jobGroupId`. */
  def recordEvent(
      opType: String,
      executionId: String,
      jobGroupId: String,
      tags: Seq[(TagDefinition, Any)]): Unit = {
    recordEvent(opType, executionId, (TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jobGroupId) +: tags)
  }
}

object CacheEventLogger {
  private val TAG_LATENCY = TagDefinition("resultCacheLatencyMs")
}

package com.nortevik.sql

import java.util.concurrent.atomic.AtomicLong

import com.codahale.metrics.RatioGauge

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, UsageLogging}
import com.nortevik.sql.util.JsonUtils

/**
 * Usage logging of the cost estimations that query rejection runs, one event per estimation task.
 * It also keeps the figures that tell whether cost estimation has used up its quota: the time
 * since logging started, the number of estimations that finished after their caller had timed
 * out, and the share of that time spent on such estimations.
 */
object QueryRejectionUsageLogging extends UsageLogging {

  private val startTime = System.currentTimeMillis()

  private val timeouts = new AtomicLong(0)

  private val timeoutCostingTimeMs = new AtomicLong(0)

  /** Milliseconds since logging started. */
  def timeElapsed: Long = System.currentTimeMillis() - startTime

  /** Number of estimations that finished after their caller had timed out. */
  def timeoutCount: Long = timeouts.get()

  /** Time spent on estimations whose caller had timed out, over the time elapsed. */
  val timeoutCostingOverheadRatio: RatioGauge = new RatioGauge {
    override def getRatio: RatioGauge.Ratio =
      RatioGauge.Ratio.of(timeoutCostingTimeMs.get().toDouble, timeElapsed.toDouble)
  }

  /**
   * Logs one finished estimation task. `cancelled` tells that the caller had already timed out
   * and fallen back to LongQuery; `activeThreads` and `queuedTasks` give the pool's state.
   */
  def logQueryCostEstimationTask(
      result: RuntimeCategoryResult,
      cancelled: Boolean,
      activeThreads: Int,
      queuedTasks: Int): Unit = {
    val durationMs = result.endTime - result.startTime
    if (cancelled) {
      timeouts.incrementAndGet()
      timeoutCostingTimeMs.addAndGet(durationMs)
    }
    val blob = Map(
      "statementId" -> result.statementId,
      "runtimeCategory" -> result.runtimeCategory.map(_.toString).orNull,
      "rationale" -> result.rationale.toString,
      "hasError" -> result.hasError,
      "scanSizeMb" -> result.scanSize,
      "durationMs" -> durationMs,
      "timedOut" -> cancelled,
      "activeThreads" -> activeThreads,
      "queuedTasks" -> queuedTasks)
    recordEvent(
      MetricDefinitions.EVENT_QUERY_COST_ESTIMATION_TASK,
      additionalTags = Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> result.jobGroup),
      blob = JsonUtils.toJson(blob))
  }
}

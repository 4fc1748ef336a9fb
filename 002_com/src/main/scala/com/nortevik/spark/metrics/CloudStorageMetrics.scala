package com.nortevik.spark.metrics

import org.apache.spark.util.LongAccumulator

/**
 * Counters of the requests that a task makes to cloud storage: bytes sent and received, number
 * of requests, their total duration, and the retries with their total delay.
 */
class CloudStorageMetrics extends Serializable {
  val requestBytesCount = new LongAccumulator
  val responseBytesCount = new LongAccumulator
  val requestCount = new LongAccumulator
  val requestMsDuration = new LongAccumulator
  val retryCount = new LongAccumulator
  val retryDelayMsDuration = new LongAccumulator
}

package com.nortevik.utils

import scala.util.control.NonFatal

import org.apache.spark.internal.Logging

object RetryUtils extends Logging {

  /**
   * Run a piece of code and retry it when it hits a non-fatal error. The function will wait with
   * an exponential backoff before each retry. If it still fails after `maxRetries` retries, it
   * will throw the exception.
   *
   * @param maxRetries the max number of retries before throwing the exception.
   * @param maxRetryInterval the max interval between retries.
   * @param shouldRetry a method to indicate should retry for the NonFatal exception.
   * @param initialRetryInterval an initial retry interval only used between the first and second
   *                             attempts. The subsequent intervals grow exponentially, doubling
   *                             each time, until reaching `maxRetryInterval`.
   * @param func a function that executes a piece of code
   */
  def runWithExponentialBackoffRetry[T](
      maxRetries: Int,
      maxRetryInterval: Long,
      shouldRetry: Throwable => Boolean,
      initialRetryInterval: Long = 100)(func: => T): T = {
    runWithExponentialBackoffRetryInternal(
      0, initialRetryInterval, maxRetries, maxRetryInterval, shouldRetry)(func)
  }

  private def runWithExponentialBackoffRetryInternal[T](
      numRetries: Int,
      retryInterval: Long,
      maxRetries: Int,
      maxRetryInterval: Long,
      shouldRetry: Throwable => Boolean)(func: => T): T = {
    try {
      return func
    } catch {
      // Retries only while both hold, so maxRetries = 0 runs func once and at most maxRetries + 1
      // attempts are made. Errors that shouldRetry rejects, and fatal ones such as
      // InterruptedException, propagate at once.
      case NonFatal(e) if shouldRetry(e) && numRetries < maxRetries =>
        logWarning(s"Sleeping $retryInterval ms to retry because of error: ${e.getMessage}", e)
        Thread.sleep(retryInterval)
        // exponential backoff
        val nextRetryInterval = Math.min(maxRetryInterval, retryInterval * 2)
        // With the default initial 100 ms and maxRetryInterval 1000, the sleeps run 100, 200, 400,
        // 800, then 1000 for every later retry.
        runWithExponentialBackoffRetryInternal(
          numRetries + 1, nextRetryInterval, maxRetries, maxRetryInterval, shouldRetry)(func)
    }
  }
}

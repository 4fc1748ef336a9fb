package com.nortevik.spark.util

import java.util.concurrent.ThreadPoolExecutor

import org.apache.spark.SparkContext
import org.apache.spark.scheduler.LiveListenerBusEdge

/**
 * Captures the usage records made while a block runs, so callers can read back what was logged.
 * Records made by listeners count once the listener bus has handled the events the block posted.
 */
object TestUsageLogging {

  /**
   * Runs `f` and returns the usage records made while it ran, from any thread, including those
   * made by listeners for the events that `f` posted.
   */
  def captureUsage(sparkContext: SparkContext)(f: => Unit): Seq[UsageRecord] = {
    UsageLogging.capture(() => LiveListenerBusEdge.waitUntilEmpty(sparkContext))(f)
  }

  /**
   * Like `captureUsage(sparkContext)`, and also waits until `threadPool` has run every task handed
   * to it, so records made on the pool's threads are collected.
   */
  def captureUsage(sparkContext: SparkContext, threadPool: ThreadPoolExecutor)(
      f: => Unit): Seq[UsageRecord] = {
    UsageLogging.capture { () =>
      LiveListenerBusEdge.waitUntilEmpty(sparkContext)
      while (!threadPool.getQueue.isEmpty || threadPool.getActiveCount > 0) {
        Thread.sleep(10)
      }
    }(f)
  }
}

package com.nortevik.spark.util

import java.util.concurrent.TimeUnit

import org.apache.spark.internal.Logging

/**
 * Profiles frames of driver code: the time a named block takes is logged at DEBUG.
 */
object FrameProfiler extends Logging {

  /**
   * Runs `body` as the frame `frameName` of `className` and returns its result.
   */
  def record[T](className: String, frameName: String)(body: => T): T = {
    val startNs = System.nanoTime()
    try {
      body
    } finally {
      logDebug(s"Frame $className.$frameName took " +
        s"${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)} ms")
    }
  }
}

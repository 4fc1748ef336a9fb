package com.nortevik.spark.util

import java.util.concurrent.TimeUnit

import scala.collection.mutable

import org.apache.spark.internal.Logging

/**
 * Profiles frames of executor code that marks a frame's start and end with separate calls, e.g.
 * around a lock. The time between the two calls on one thread is logged at DEBUG.
 */
object ExecutorFrameProfiler extends Logging {

  private val startTimes = new ThreadLocal[mutable.Map[(String, String), Long]] {
    override def initialValue(): mutable.Map[(String, String), Long] = mutable.Map.empty
  }

  /** Marks the start of the frame `frameName` of `className` on this thread. */
  def recordStart(className: String, frameName: String): Unit = {
    startTimes.get().put((className, frameName), System.nanoTime())
  }

  /** Marks the end of the frame `frameName` of `className` on this thread. */
  def recordEnd(className: String, frameName: String): Unit = {
    startTimes.get().remove((className, frameName)).foreach { startNs =>
      logDebug(s"Frame $className.$frameName took " +
        s"${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)} ms")
    }
  }
}

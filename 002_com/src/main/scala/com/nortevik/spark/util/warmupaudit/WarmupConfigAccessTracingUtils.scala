package com.nortevik.spark.util.warmupaudit

import java.util.concurrent.ConcurrentHashMap

/**
 * The tracing of the configuration accesses made while the cluster warms up: whether it is on,
 * and the tracer of each traced object, by the object's id.
 */
object WarmupConfigAccessTracingUtils {

  /** Whether configuration accesses are traced during warm-up. */
  @volatile var tracingEnabled: Boolean = false

  /** The tracer of each traced object, by the object's id. */
  val tracerMap: ConcurrentHashMap[String, ObjectAccessTracer] =
    new ConcurrentHashMap[String, ObjectAccessTracer]()

  /** Drops every tracer and the calls it kept. */
  def clearTracers(): Unit = tracerMap.clear()
}

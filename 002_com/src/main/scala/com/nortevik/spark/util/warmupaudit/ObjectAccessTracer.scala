package com.nortevik.spark.util.warmupaudit

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import org.apache.spark.util.CallSiteEdge.CallSite

/**
 * Keeps the calls made on one traced object (a Hadoop, Spark or SQL configuration) in the order
 * they were made; `creationSite` is where the object was created.
 */
class ObjectAccessTracer(val creationSite: CallSite) {

  private val invocationHistory = new ConcurrentLinkedQueue[TracingRecord]()

  /** Adds a call made on the traced object. */
  def recordInvocation(record: TracingRecord): Unit = invocationHistory.add(record)

  /** The calls made on the traced object so far. */
  def getInvocationHistory: Seq[TracingRecord] = invocationHistory.asScala.toList
}

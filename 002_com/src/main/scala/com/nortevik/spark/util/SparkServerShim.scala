package com.nortevik.spark.util

import org.apache.spark.util.AccumulatorV2

/**
 * What the Spark Service server offers to code that runs jobs for its client sessions.
 */
trait SparkServerShim {

  /** The class loader of the client session `sessionUUID`, if it has one. */
  def getIsolatedClassLoader(sessionUUID: String): Option[ClassLoader]

  /** The server id of the accumulator that the client knows as `clientId`. */
  def mapAccumulatorId(clientId: Long): Long

  /** Registers an accumulator created for a client session. */
  def registerAccumulator(acc: AccumulatorV2[_, _]): Unit

  /** Drops the state kept for client sessions. */
  def reset(): Unit
}

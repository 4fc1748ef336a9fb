package com.nortevik.spark.util

import java.util.concurrent.atomic.AtomicReference

import scala.util.DynamicVariable

import org.apache.spark.SPARK_VERSION

/**
 * State of the Spark Service server, which runs the Spark calls of remote clients.
 */
object SparkServerContext {

  /** True while the current thread runs a call of a remote client. */
  val inRemoteExecute = new DynamicVariable[Boolean](false)

  /** The server once it has started; null before. */
  val serverShim = new AtomicReference[SparkServerShim]()

  /** The version of this server, checked by clients against their compatible versions. */
  val serverVersion: String = SPARK_VERSION

  /** The git hash this server was built from. */
  val serverGitHash: String = DatabricksRuntimeContext.serverGitHash
}

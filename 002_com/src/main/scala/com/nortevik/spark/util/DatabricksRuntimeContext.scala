package com.nortevik.spark.util

import org.apache.spark.SPARK_REVISION

/**
 * Facts about the runtime build.
 */
object DatabricksRuntimeContext {

  /** What the facts read when the build does not say. */
  val fallbackValue = "unknown"

  /** The git hash the runtime's Spark was built from, or [[fallbackValue]]. */
  val serverGitHash: String = Option(SPARK_REVISION).filter(_.nonEmpty).getOrElse(fallbackValue)
}

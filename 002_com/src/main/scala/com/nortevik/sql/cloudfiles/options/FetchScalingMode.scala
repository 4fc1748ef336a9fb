package com.nortevik.sql.cloudfiles.options

/**
 * Supported values of the fetch scaling option.
 */
object FetchScalingMode {
  val AUTO = "auto"
  val FIXED = "fixed"
  val LATENCY = "latency"
  val THROUGHPUT = "throughput"
  /**
   * This list defines the accepted values; the default "fixed" equals FIXED.
   */
  val ALL_OPTIONS =
    Seq(AUTO, FIXED, LATENCY, THROUGHPUT)
}

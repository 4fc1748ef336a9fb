package com.nortevik.spark.util

import scala.collection.JavaConverters._

/**
 * Records the usage events that the native engine reports, named by strings.
 */
class PhotonUsageLogger

object PhotonUsageLogger extends UsageLogging {

  /**
   * Records one event of `metric` with `tags`. Private events are recorded the same way.
   */
  def recordPhotonEventImpl(
      metric: String,
      tags: java.util.Map[String, String],
      blob: String,
      isPrivate: Boolean): Unit = {
    val additionalTags = tags.asScala.map { case (k, v) => TagDefinition(k) -> v }.toMap
    recordEvent(new MetricDefinition(metric), additionalTags, blob)
  }
}

package com.nortevik.spark.util

/**
 * A metric or event recorded through [[UsageLogging]]. The name is the one logged with each
 * record, e.g. "fileScan".
 */
class MetricDefinition(val name: String) extends Serializable {
  override def toString: String = name
}

/**
 * A metric whose records are product usage, recorded through `recordProductUsage`.
 */
class CentralizableMetric(name: String) extends MetricDefinition(name)

package com.nortevik.spark.util

import org.apache.spark.internal.Logging

/**
 * Spark's logging together with usage logging.
 */
trait DatabricksLogging extends UsageLogging with Logging

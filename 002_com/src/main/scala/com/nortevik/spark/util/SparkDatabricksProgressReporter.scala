package com.nortevik.spark.util

import org.apache.spark.internal.Logging

/**
 * Reports what a long step is doing, so users see progress while it runs. The status is logged at
 * INFO when the step starts and when it ends.
 */
object SparkDatabricksProgressReporter extends Logging {

  /**
   * Runs `body` under the status `statusCode`, described to users by `defaultMessage`.
   */
  def withStatusCode[T](statusCode: String, defaultMessage: String)(body: => T): T = {
    logInfo(s"[$statusCode] $defaultMessage")
    try {
      body
    } finally {
      logInfo(s"[$statusCode] done")
    }
  }
}

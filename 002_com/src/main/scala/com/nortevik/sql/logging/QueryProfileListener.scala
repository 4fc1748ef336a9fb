package com.nortevik.sql.logging

import com.nortevik.sql.DatabricksSQLConf._
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.execution.ui.SparkListenerQueryProfileParamsReady

class QueryProfileListener extends SparkListener with Logging {

  // Logs the query profile once its build params have been reported.
  def onQueryProfileParamsReady(e: SparkListenerQueryProfileParamsReady): Unit = {
    // If the qpl logging is disabled, don't log
    if (e.params.event.conf.getConf(QUERY_PROFILE_USAGE_LOG_QPL_ENABLED)) {
      // The flag is read from the conf carried in the event's params.
      SQLUsageLogging.tryLogQueryProfileWrapper(e.params)
    }
  }

  /**
   * Spark delivers custom events only through onOtherEvent; anything but the params-ready event is
   * dropped here.
   */
  override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
    case e: SparkListenerQueryProfileParamsReady => onQueryProfileParamsReady(e)
    case _ => // Ignore
  }
}

object QueryProfileListener {
  val QUEUE_NAME = "query-profile-logging-queue"
}

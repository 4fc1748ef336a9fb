package com.nortevik.sql.debugger

import org.apache.spark.SparkContext
import org.apache.spark.scheduler.SparkListener

/**
 * The query watchdog, registered once per shared state on its SparkContext. Its conf,
 * [[com.nortevik.sql.DatabricksSQLConf.Watchdog]], only switches it on and names no limit past
 * which a query counts as runaway, so the listener has nothing to cancel and reacts to no event.
 */
class QueryWatchdogListener(sc: SparkContext) extends SparkListener

/*
 * Keeps one shared Dispatcher behind a lock, either set explicitly or fetched lazily.
 */
package com.nortevik.sql.execution.safespark

import com.nortevik.spark.safespark.Dispatcher

import org.apache.spark.SparkEnv
import org.apache.spark.SparkEnvEdge._

object DispatcherAccessor {
  private var dispatcher: Dispatcher = null

  def setDispatcher(newDispatcher: Dispatcher): Unit = synchronized {
    dispatcher = newDispatcher
  }

  def getDispatcher(): Dispatcher = synchronized {
    // Falls back to SparkEnv only while unset, so a dispatcher that was set stays in place.
    if (dispatcher == null) {
      dispatcher = SparkEnv.get.dispatcher
    }
    dispatcher
  }
}

package com.nortevik.sql.util

import java.util.concurrent.ExecutorService

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * The thread pool that resolves the tables of a query in parallel, made on first use and shared
 * by all sessions. Its daemon threads are made as needed and end when idle.
 */
object ResolutionExecutorService {
  private var executorService: ExecutorService = _

  def getOrCreateResolutionExecutorService(conf: SQLConf): ExecutorService = synchronized {
    if (executorService == null) {
      executorService = ThreadUtils.newDaemonCachedThreadPool("table-resolution")
    }
    executorService
  }
}

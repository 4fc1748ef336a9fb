/*
 * Lazily builds one shared daemon thread pool for log-file deletion, whose rejection handler logs
 * a warning rather than throwing.
 */
package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.{RejectedExecutionHandler, ThreadPoolExecutor}

import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

object MetadataCleanupEdge {
  /**
   * Being lazy, the pool and its threads are created only on first access.
   */
  private lazy val logFileDeletionThreadPool: ThreadPoolExecutor = {
    val tpe = ThreadUtils.newDaemonCachedThreadPool("delta-log-deletion", 64)
    val reh = new RejectedExecutionHandler with DeltaLogging {
      override def rejectedExecution(r: Runnable, executor: ThreadPoolExecutor): Unit = {
        // The rejected task is dropped without running.
        logWarning("Delta log cleanup rejected from the thread pool.")
      }
    }
    tpe.setRejectedExecutionHandler(reh)
    tpe
  }
}

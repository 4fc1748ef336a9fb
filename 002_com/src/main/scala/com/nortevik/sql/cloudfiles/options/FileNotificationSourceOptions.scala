/*
 * Declares the settings a notification-based file source needs; FileNotificationSourceOptions
 * extends the message-fetching settings with buffer, cleanup, file-age, overwrite and prefix
 * settings.
 */
package com.nortevik.sql.cloudfiles.options

import org.apache.spark.sql.SQLContext

trait MessageFetcherOptions {
  val fetchIntervalSeconds: Long
  val maxNumberOfMessages: Int
  val deletionErrorRetries: Int
  val deletionParallelism: Option[Int]
  val deletionTimeoutMs: Long
  val fetchParallelism: Option[Int]
  /**
   * The only member given a default; implementers may override it.
   */
  def fetchScaling: String = "auto"
  val visibilityTimeout: Long
  val sqlContext: SQLContext
}

trait FileNotificationSourceOptions extends MessageFetcherOptions {
  val writeBufferSize: Int
  val maxFileAgeSec: Option[Long]
  val fileCleanupPeriodMillis: Long
  val fileCleanupBufferSize: Int
  val allowOverwrites: Boolean
  val prefixMap: Map[String, String]
  val triggerOnceQueueFlushTimeoutSeconds: Long
}

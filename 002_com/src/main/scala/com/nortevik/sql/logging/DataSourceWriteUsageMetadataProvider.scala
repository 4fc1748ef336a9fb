package com.nortevik.sql.logging

/**
 * A trait for file format classes to provide extra blob to record in [[DataSourceWriteUsage]].
 */
trait DataSourceWriteUsageMetadataProvider {
  /**
   * Get extra info of file format to record in [[DataSourceWriteUsage]].
   */
  def writeMetadata: Map[String, String]
}

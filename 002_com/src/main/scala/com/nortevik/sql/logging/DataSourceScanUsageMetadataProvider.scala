package com.nortevik.sql.logging

/**
 * A trait for file format classes to provide extra blob to record in [[DataSourceScanUsage]].
 */
trait DataSourceScanUsageMetadataProvider {
  /**
   * Get extra info of file format to record in [[DataSourceScanUsage]].
   */
  def scanMetadata: Map[String, String]
}

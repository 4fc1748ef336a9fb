package com.nortevik.sql.managedcatalog

/** Read file from staging location. */
case object GetStagingOperation extends StagingOperation {
  /**
   * Without this override, the case object would print as GetStagingOperation.
   */
  override def toString: String = "GET"
}

package com.nortevik.sql.managedcatalog

/** Write file to staging location. */
case object PutStagingOperation extends StagingOperation {
  /**
   * Without this override, the case object would print as PutStagingOperation.
   */
  override def toString: String = "PUT"
}

package com.nortevik.sql.managedcatalog

/** Check if a file exists in a staging location */
case object HeadStagingOperation extends StagingOperation {
  /**
   * Without this override, the case object would print as HeadStagingOperation.
   */
  override def toString: String = "HEAD"
}

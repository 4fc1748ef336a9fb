package com.nortevik.sql.managedcatalog

/** Delete file from staging location. */
case object RemoveStagingOperation extends StagingOperation {
  /**
   * The label is REMOVE, although the operation deletes the file.
   */
  override def toString: String = "REMOVE"
}

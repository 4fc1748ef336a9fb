package com.nortevik.sql.managedcatalog

/** This operation represents the set of all staging operations. */
case object AllStagingOperation extends StagingOperation {
  /**
   * ALL stands for every staging operation together, not a single one.
   */
  override def toString: String = "ALL"
}

package com.nortevik.sql.managedcatalog

/** An unknown staging operation */
case object UnknownStagingOperation extends StagingOperation {
  /**
   * UNKNOWN is distinct from the five other staging operation names here.
   */
  override def toString: String = "UNKNOWN"
}

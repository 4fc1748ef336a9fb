package com.nortevik.sql

/**
 * Represents the current strategy being used for query rejection decisions.
 */
object RejectionStrategy extends Enumeration {
  /**
   * This alias lets callers use RejectionStrategy as a type after importing RejectionStrategy._.
   */
  type RejectionStrategy = Value

  /** Indicates that query rejection decisions are made based on the available slots in the cluster */
  val Query: RejectionStrategy.Value = Value

  /** Indicates that query rejection decisions are made based on the available task slots in the cluster */
  val TaskSlot: RejectionStrategy.Value = Value
}

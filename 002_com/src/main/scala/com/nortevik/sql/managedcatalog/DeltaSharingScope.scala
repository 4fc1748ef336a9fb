package com.nortevik.sql.managedcatalog

/**
 * Represents the scope of the delta sharing securables that we get back from the get provider call.
 * This specifies the delta sharing securables that are accessible by the recipient.
 */
trait DeltaSharingScope {
  /**
   * Abstract, so every scope implementation must supply its own name.
   */
  val name: String
}

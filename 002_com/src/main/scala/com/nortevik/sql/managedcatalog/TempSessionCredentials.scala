package com.nortevik.sql.managedcatalog

/**
 * Implementers must set expiration; compare it with milliseconds, not seconds.
 */
trait TempSessionCredentials {
  /** Expiration Epoch time in milliseconds */
  val expiration: Long
}

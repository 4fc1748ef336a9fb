/*
 * Immutable TempSessionCredentials carrying a token string and a Long expiration value.
 */
package com.nortevik.sql.managedcatalog

case class TempGCPCredentials(
  token: String,
  expiration: Long
) extends TempSessionCredentials

/*
 * Immutable value pairing an integer share credentials version with an endpoint string.
 */
package com.nortevik.sql.managedcatalog

case class RecipientProfile(
    shareCredentialsVersion: Int,
    endpoint: String)

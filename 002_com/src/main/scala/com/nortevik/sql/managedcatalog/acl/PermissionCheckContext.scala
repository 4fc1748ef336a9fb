/*
 * Bundles the inputs for a permission check with a two-case result whose && stays Authorized only
 * when both sides are Authorized, otherwise keeping the failing side.
 */
package com.nortevik.sql.managedcatalog.acl

import com.nortevik.sql.managedcatalog.{ManagedCatalog, ManagedCatalogSessionCatalog}

/**
 * [INTERNAL ONLY]
 *
 * The context for checking all permissions related to an object.
 */
case class PermissionCheckContext(
    isReadOnly: Boolean,
    mc: ManagedCatalog,
    mcsc: ManagedCatalogSessionCatalog)

/**
 * [INTERNAL ONLY]
 */
sealed trait PermissionCheckResult {
  def &&(other: PermissionCheckResult): PermissionCheckResult
}

/**
 * [INTERNAL ONLY]
 */
case object Authorized extends PermissionCheckResult {
  override def &&(other: PermissionCheckResult): PermissionCheckResult = other match {
    case Authorized => this
    case _: Unauthorized => other
  }
}

/**
 * [INTERNAL ONLY]
 */
case class Unauthorized(message: String) extends PermissionCheckResult {
  override def &&(other: PermissionCheckResult): PermissionCheckResult = other match {
    case Authorized => this
    // When both checks fail, the messages are joined with a newline, so Unauthorized("a") &&
    // Unauthorized("b") gives Unauthorized("a\nb").
    case Unauthorized(message2) => Unauthorized(message + '\n' + message2)
  }
}

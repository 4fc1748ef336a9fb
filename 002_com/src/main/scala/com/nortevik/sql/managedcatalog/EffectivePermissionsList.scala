/*
 * Immutable case class that wraps a sequence of EffectivePrivilegeAssignment values.
 */
package com.nortevik.sql.managedcatalog

case class EffectivePermissionsList(privilegeAssignments: Seq[EffectivePrivilegeAssignment])

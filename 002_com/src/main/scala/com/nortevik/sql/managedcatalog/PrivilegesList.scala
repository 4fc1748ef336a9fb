package com.nortevik.sql.managedcatalog

/**
 * The privileges granted on one securable, per principal.
 */
case class PrivilegesList(privilegeAssignments: Seq[PrivilegeAssignment])

/**
 * The privileges granted to one principal.
 */
case class PrivilegeAssignment(principal: String, privileges: Seq[Privilege])

/**
 * Privileges to add to and remove from one principal.
 */
case class PrivilegesChange(principal: String, add: Set[Privilege], remove: Set[Privilege])

/**
 * The changes to apply to the privileges on one securable.
 */
case class PrivilegesDiff(changes: Seq[PrivilegesChange])

/**
 * The privileges granted on each of several securables.
 */
case class SecurablePermissionsList(permissions: Map[Securable, PrivilegesList])

/**
 * The privileges one principal holds on a securable, directly or through an enclosing one.
 */
case class EffectivePrivilegeAssignment(principal: String, privileges: Seq[EffectivePrivilege])

/**
 * A privilege in force, and the securable it is inherited from when it is not granted directly.
 */
case class EffectivePrivilege(
    privilege: Privilege,
    inheritedFromType: Option[String] = None,
    inheritedFromName: Option[String] = None)

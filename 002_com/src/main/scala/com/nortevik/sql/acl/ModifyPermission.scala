package com.nortevik.sql.acl

/**
 * A change sent to the access control service through [[AclClient.modify]].
 */
trait ModifyPermission

/** A securable was created: the service records its owner. */
case class CreateSecurable(securable: Securable) extends ModifyPermission

/** A securable was dropped: the service forgets its permissions and owner. */
case class DropSecurable(securable: Securable) extends ModifyPermission

/** The principal is granted the permission. */
case class GrantPermission(permission: Permission) extends ModifyPermission

/** A grant or denial of the permission is withdrawn from the principal. */
case class RevokePermission(permission: Permission) extends ModifyPermission

/** The principal is denied the permission, whatever else grants it. */
case class DenyPermission(permission: Permission) extends ModifyPermission

/** The securable gets a new owner. */
case class ChangeOwner(securable: Securable, owner: NamedPrincipal) extends ModifyPermission

package com.nortevik.sql.acl

/**
 * A change sent to the access control service through [[AclClient.modify]].
 */
trait ModifyPermission

/** A securable was created: the service records its owner. */
case class CreateSecurable(securable: Securable) extends ModifyPermission

/** A securable was dropped: the service forgets its permissions and owner. */
case class DropSecurable(securable: Securable) extends ModifyPermission

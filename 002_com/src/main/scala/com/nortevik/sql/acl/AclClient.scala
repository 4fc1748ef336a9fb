package com.nortevik.sql.acl

/**
 * Client of the table access control service: the changes made to the permissions and owners of
 * securables are sent through it.
 */
trait AclClient {

  /** Applies the modifications, in order. */
  def modify(modifications: Seq[ModifyPermission]): Unit

  /** The checker of the current user's permissions on the given securables. */
  def getPermissionChecker(securables: Set[Securable]): PermissionChecker

  /** The permissions granted to the current user. */
  def getPermissions(): Seq[Permission]
}

/**
 * An [[AclClient]] that does nothing; subclasses override the calls they handle.
 */
abstract class AbstractNoOpAclClient extends AclClient {

  override def modify(modifications: Seq[ModifyPermission]): Unit = {}

  override def getPermissionChecker(securables: Set[Securable]): PermissionChecker =
    PermissionChecker(isAdmin = false)

  override def getPermissions(): Seq[Permission] = Nil
}

/**
 * The client used when table access control is off and no owner is assigned.
 */
object NoOpAclClient extends AbstractNoOpAclClient

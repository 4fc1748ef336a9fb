package com.nortevik.sql.acl.fs

/**
 * Helper constants and regex for DelegatingFileSystem
 */
trait DelegatingFileSystemHelper {
  // Configuration used to pass a resource ID, which can be used to either get
  // permission on the resource or inject vended credentials.
  val DFS_RESOURCE_ID = "fs.mc.resourceId"

  // Configuration used to pass a resource type (e.g. "p" for path).
  // Used in conjunction with DFS_RESOURCE_ID.
  val DFS_RESOURCE_TYPE = "fs.mc.resourceType"

  // Configuration used to indicate whether the operation is initiated for read (value = "read").
  val DFS_OPERATION = "fs.mc.operation"

  // Configuration's values for DFS_OPERATION
  val DFS_OPERATION_READ = "read"
  /**
   * Only the value of `DFS_OPERATION` differs between the read and write delegate configurations.
   */
  val DFS_OPERATION_WRITE = "write"

  // Configuration used to instruct whether the client should enforce the permissions.
  val DFS_IS_PERMISSION_ENFORCING_CLIENT = "fs.mc.permission.enforcing.client"

  // A regex used to match qualified paths
  private[fs] val pattern =
    "([0-9a-zA-Z-]+)://([a-z])-([0-9a-fA-F-]+)\\+([a-z]?)\\+([0-9a-fA-F-]*)\\+(.*)".r
}

/**
 * Gives access to the constants without mixing in the trait.
 */
object DelegatingFileSystemHelper extends DelegatingFileSystemHelper

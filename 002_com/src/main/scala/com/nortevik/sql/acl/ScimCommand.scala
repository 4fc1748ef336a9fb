package com.nortevik.sql.acl

import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * A command that reads or changes users and groups through the SCIM service rather than the
 * permissions on a securable.
 */
trait ScimCommand extends LeafRunnableCommand

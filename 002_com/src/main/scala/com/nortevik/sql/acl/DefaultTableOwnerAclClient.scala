package com.nortevik.sql.acl

import scala.util.control.NonFatal

import org.apache.spark.internal.Logging

/**
 * Acl client that forwards only CreateSecurable and DropSecurable modifications to the
 * wrapped client; all other modifications are dropped.
 *
 * The client also swallows non-fatal errors from the wrapped client and logs them as warnings.
 */
class DefaultTableOwnerAclClient(client: AclClient) extends AbstractNoOpAclClient with Logging {

  override def modify(modifications: Seq[ModifyPermission]): Unit = {
    val filteredModifications = modifications.filter {
      case _: CreateSecurable | _: DropSecurable => true
      case _ => false
    }
    try {
      // Called even when nothing passed the filter.
      client.modify(filteredModifications)
    } catch {
      // Non-fatal errors are only logged, so a failed owner update never fails the caller; fatal
      // errors still propagate.
      case NonFatal(e) =>
        logWarning("failed to update the table owner when create/drop table.", e)
    }
  }
}

/*
 * Defines SQL actions that are checked against permissions. check is the entry point. In a
 * read-only session it rejects any action not marked ReadOnlyAction; otherwise it runs
 * assertAuthorized and maps an UnauthorizedAccessException to Unauthorized. ModifyTable probes
 * access by requesting read-write table credentials. UnsupportedOperation always throws a prebuilt
 * error.
 */
package com.nortevik.sql.managedcatalog.acl

import com.nortevik.sql.managedcatalog.{ManagedCatalogErrors, TableSecurable}

import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

/**
 * Sealed trait representing an action.
 */
sealed trait SQLAction {
  def check(ctx: PermissionCheckContext): PermissionCheckResult = {
    try {
      if (ctx.isReadOnly && !this.isInstanceOf[ReadOnlyAction]) {
        Unauthorized(s"${this.getClass.getSimpleName} is not supported in read-only session mode.")
      } else {
        assertAuthorized(ctx)
        Authorized
      }
    } catch {
      // Only this exception type becomes Unauthorized; any other exception from assertAuthorized
      // escapes check.
      case UnauthorizedAccessException(reason) =>
        Unauthorized(reason)
    }
  }

  /**
   * Implementations signal denial by throwing. A normal return means the action is authorized.
   */
  @throws[UnauthorizedAccessException]
  def assertAuthorized(ctx: PermissionCheckContext): Unit
}

/**
 * Permission check actions that are considered to be read-only actions.
 */
sealed trait ReadOnlyAction { this: SQLAction => }

case class UnauthorizedAccessException(reason: String) extends Exception {
  /**
   * The reason doubles as the exception message.
   */
  override def getMessage: String = reason
}

case class ModifyTable(table: TableSecurable) extends SQLAction {
  override def assertAuthorized(ctx: PermissionCheckContext): Unit = {
    val catalogTable =
      ctx.mcsc.getTableMetadata(table.identifier)
    // View-like tables skip the credential request, so they pass with no check here.
    if (!catalogTable.isViewLike) {
      // The returned credentials are discarded; the outcome rests only on whether this call
      // returns or throws. tableId.get throws if the table has no id.
      ctx.mc.generateTemporaryTableCredentials(catalogTable.tableId.get,
        com.nortevik.sql.managedcatalog.ReadWriteTableOperation)
    }
  }
}

case class UnsupportedOperation(operation: String, usePluralInMessage: Boolean = false)
  extends SQLAction with ReadOnlyAction {
  /**
   * Built once at construction, so every call rethrows the same instance.
   */
  val exception: Throwable =
    ManagedCatalogErrors.operationNotSupportedException(operation, usePluralInMessage)

  /**
   * As a ReadOnlyAction it passes the read-only gate and fails here instead. check reports
   * Unauthorized only if this exception is an UnauthorizedAccessException.
   */
  override def assertAuthorized(ctx: PermissionCheckContext): Unit = {
    throw exception
  }
}

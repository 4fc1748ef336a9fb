package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.{AnalysisException, Row, SparkSession}

/**
 * The SYNC command for table. This command implements syncing a table from a built-in
 * catalog to Unity Catalog.
 *
 * For parameter descriptions see [[SyncCommandBase]] comments.
 */
case class SyncTableToUnityCatalogCommand(
    srcIdentifier: TableIdentifier,
    destIdentifier: TableIdentifier,
    dryRun: Boolean,
    ownerOpt: Option[String] = None)
  extends SyncCommandBase(ownerOpt, dryRun)
{
  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    // Validation runs before the usage metrics block, so a rejected catalog throws before anything
    // is logged and before any sync task is built.
    validateSrcAndDestCatalogs(mcsc)

    SyncCommand.logSyncUsageMetrics(
      dryRun,
      getIdentifierForLogging(mcsc),
      SyncCommand.TABLE_COMMAND_TYPE,
      sparkSession) {
      // Only one table is synced, so the result always holds exactly one row.
      List(makeSyncCommandTask(
        srcIdentifier,
        destIdentifier,
        getCurrentUser(sparkSession),
        rename = false,
        sparkSession).runAndHandleError())
    }
  }

  /**
   * @return A fully qualified source identifier if a source table is not a temp view.
   *         Otherwise, return the source identifier as is.
   */
  private def getIdentifierForLogging(mcsc: ManagedCatalogSessionCatalog): String = {
    // Temporary tables are logged exactly as written instead of being qualified like catalog
    // tables.
    if (!mcsc.isTemporaryTable(srcIdentifier)) {
      mcsc.qualifyIdentifier(srcIdentifier).unquotedString
    } else {
      srcIdentifier.unquotedString
    }
  }

  /**
   * @throws AnalysisException if the source catalog is not a built-in catalog or
   *                           dest catalog is a built-in catalog.
   */
  private def validateSrcAndDestCatalogs(mcsc: ManagedCatalogSessionCatalog): Unit = {
    // Temporary tables skip the catalog check. An identifier without a catalog is judged against
    // the session's current catalog.
    if (!mcsc.isTemporaryTable(srcIdentifier)) {
      // check source identifier is in non-UC catalog
      val srcCatalog = srcIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog)
      if (!mcsc.isBuiltinCatalog(srcCatalog)) {
        throw new AnalysisException(
          errorClass = SyncCommand.INVALID_SOURCE_CATALOG,
          messageParameters = Map("catalog" -> srcCatalog))
      }
    }
    if (!mcsc.isTemporaryTable(destIdentifier)) {
      // check dest identifier is in UC catalog
      val destCatalog = destIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog)
      if (mcsc.isBuiltinCatalog(destCatalog)) {
        throw new AnalysisException(
          errorClass = SyncCommand.INVALID_DEST_CATALOG,
          messageParameters = Map("catalog" -> destCatalog))
      }
    }
  }
}

/*
 * Syncs each table of a builtin-catalog schema into a schema of a non-builtin catalog. run
 * validates both catalogs, lists the source tables and builds one sync task per table as parallel
 * futures under a creation timeout. It then runs the tasks in batches sized to the thread pool,
 * reports progress per batch and logs usage metrics around the run. The pool is shut down on every
 * exit path.
 */
package com.nortevik.sql.managedcatalog.command

import scala.concurrent._
import scala.concurrent.duration._

import com.nortevik.spark.util.SparkDatabricksProgressReporter
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.managedcatalog.command.SyncCommand._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{AnalysisException, Row, SparkSession}
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier}
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * A command for users to sync schema to UnityCatalog.
 *
 * @param srcIdentifier SchemaIdentifier of the source schema.
 * @param destIdentifier SchemaIdentifier of the Destination schema.
 * @param dryRun whether the sync is only a dry run.
 * @param ownerOpt An optional owner we want to set.
 */
case class SyncSchemaToUnityCatalogCommand(
                                            srcIdentifier: SchemaIdentifier,
                                            destIdentifier: SchemaIdentifier,
                                            dryRun: Boolean,
                                            ownerOpt: Option[String] = None)
  extends SyncCommandBase(ownerOpt, dryRun) {

  /**
   * Uses the current catalog when the source has none, lists the tables matching "*" in the source
   * schema, and qualifies each identifier.
   */
  def getSrcTblIdentifiers(sparkSession: SparkSession): Seq[TableIdentifier] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    val srcCatalog = srcIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog)

    mcsc.listTables(srcCatalog, srcIdentifier.schema, "*", true)
      .map(tableIdent => mcsc.qualifyLegacyIdentifier(tableIdent))
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    validateSrcAndDestCatalogs(mcsc)
    // get source table's seq[tableIdentifier]
    val srcTblIdentifiers = getSrcTblIdentifiers(sparkSession)
    val currentUser = getCurrentUser(sparkSession)
    val destCatalog = destIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog)

    val poolSize = sparkSession.sessionState.conf.getConf(UNITY_CATALOG_SYNC_COMMAND_POOL_SIZE)
    val timeoutInSecs =
      sparkSession.sessionState.conf.getConf(UNITY_CATALOG_SYNC_COMMAND_TASK_CREATION_TIMEOUT_S)
    // poolSize threads serve both task creation and task execution, and the same value sets the
    // batch size below.
    val taskExecutionContext = ExecutionContext.fromExecutorService(
      ThreadUtils.newDaemonFixedThreadPool(poolSize, "Sync-Command-"))
    try {
      val futures =
        SparkDatabricksProgressReporter.withStatusCode("SYNC_TABLE_BATCH", "Creating tasks for sync") {
          srcTblIdentifiers.map { srcTblIdent =>
            Future {
              val destTblIdent =
                TableIdentifier(srcTblIdent.table, Some(destIdentifier.schema), Some(destCatalog))
              makeSyncCommandTask(srcTblIdent, destTblIdent, currentUser, true, sparkSession)
            }(taskExecutionContext)
          }
        }
      // Future.sequence keeps the order of the input. If any creation future fails, or all of them
      // together exceed timeoutInSecs, this call fails and no task runs.
      val tasks = ThreadUtils.awaitResult(Future.sequence(futures)(
        implicitly, taskExecutionContext), timeoutInSecs.seconds)
      val total = tasks.size
      var counter: Integer = 0
      logSyncUsageMetrics(dryRun, mcsc.qualifyIdentifier(srcIdentifier).unquotedString,
        SCHEMA_COMMAND_TYPE, sparkSession) {
        // Each group of up to poolSize tasks goes to runTasksInParallel under its own status.
        // counter adds up the group sizes, so 25 tasks with a pool size of 10 report 10/25, 20/25
        // and 25/25.
        tasks.grouped(poolSize).flatMap { rb =>
          counter += rb.size
          SparkDatabricksProgressReporter.withStatusCode(
            "SYNC_TABLE_BATCH", s"Syncing tables $counter/$total") {
            runTasksInParallel(sparkSession, rb)(taskExecutionContext)
          }
        }.toSeq
      }
    } finally {
      // shutdownNow interrupts threads that are still working, so a failure or timeout leaves no
      // pool threads behind.
      taskExecutionContext.shutdownNow()
    }
  }

  /**
   * The source must resolve to a builtin catalog and the destination must not. The source catalog
   * comes from qualifyIdentifier, and .get throws if it is empty.
   */
  private def validateSrcAndDestCatalogs(mcsc: ManagedCatalogSessionCatalog): Unit = {
    val srcCatalog = mcsc.qualifyIdentifier(srcIdentifier).catalog.get
    if (!mcsc.isBuiltinCatalog(srcCatalog)) {
      throw new AnalysisException(INVALID_SOURCE_CATALOG, Map("catalog" -> srcCatalog))
    }

    val destCatalog = destIdentifier.catalog.getOrElse(mcsc.getCurrentCatalog)
    if (mcsc.isBuiltinCatalog(destCatalog)) {
      throw new AnalysisException(INVALID_DEST_CATALOG, Map("catalog" -> destCatalog))
    }
  }
}

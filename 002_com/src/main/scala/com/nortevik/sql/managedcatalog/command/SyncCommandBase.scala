package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.ScimClient
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.unity.UCSManager
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{NoSuchCatalogException, NoSuchDatabaseException, NoSuchTableException}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{IgnoreCachedData, LogicalPlan}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.DurationLong
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.{Failure, Success}

/**
 * This class provides the basic functionality like retrieving destination table identifier,
 * checking the existence of the tables/commands.
 */
abstract class SyncCommandBase(
    ownerOpt: Option[String],
    dryRun: Boolean)
  extends LogicalPlan with LeafRunnableCommand with IgnoreCachedData with Logging {

  import com.nortevik.spark.util.CommandContext
  /**
   * Every row built by the tasks and SyncCommand helpers must follow this eight-column,
   * non-nullable string schema, in this order.
   */
  override def output: Seq[Attribute] = SyncCommand.getOutputAttrs

  protected def getBatchTimeoutInSecs(sparkSession: SparkSession): Long = {
    sparkSession.sessionState.conf.getConf(DatabricksSQLConf.UNITY_CATALOG_SYNC_COMMAND_TASK_TIMEOUT_S)
  }

  /**
   * None when there is no command context, no "user" attribution, or the user is recorded as
   * "unknown"; the caller then falls back to a SCIM lookup.
   */
  private def currentUserNameFromContext(): Option[String] = CommandContext.getContextObject().flatMap { context =>
    for {
      userName <- context.attributionContext.get("user")
      if userName != "unknown"
    } yield userName
  }

  protected def getCurrentUser(sparkSession: SparkSession): String = {
    // Lazy, so the SCIM client is only built and queried when the command context yields no user
    // name.
    lazy val userInfo = ScimClient.buildClient(sparkSession).getUserInfo
    currentUserNameFromContext().getOrElse(userInfo.userName)
  }

  /**
   * Each lookup runs in its own UCSManager scope, which is closed once the metadata is returned.
   */
  private def getTableInNewScope(mcsc: ManagedCatalogSessionCatalog,
                                 tableIdentifier: TableIdentifier): CatalogTable = {
    UCSManager.create().runWithAndClose {
      mcsc.getTableMetadata(tableIdentifier)
    }
  }

  /**
   * Never throws. Any planning failure, including a missing source table, becomes a NoOpSyncTask
   * with the mapped status code and message, so one bad table does not abort the whole batch. The
   * object type is "unknown" because the source may never have been read.
   */
  protected def makeSyncCommandTask(
      srcTblIdent: TableIdentifier,
      destTblIdent: TableIdentifier,
      currentUser: String,
      rename: Boolean,
      sparkSession: SparkSession): SyncCommandTask = {

    try {
      makeSyncCommandTaskInternal(
        srcTblIdent, destTblIdent, currentUser, rename, sparkSession)
    } catch {
      case e: Throwable =>
        val (status, message) = SyncCommand.getStatusAndMessage(e)
        new NoOpSyncTask(
          status, srcTblIdent, destTblIdent,
          "unknown", currentUser, sparkSession,
          message.getOrElse(""))
    }
  }


  protected def makeSyncCommandTaskInternal(
      srcTblIdent: TableIdentifier,
      destTblIdent: TableIdentifier,
      currentUser: String,
      rename: Boolean,
      sparkSession: SparkSession): SyncCommandTask = {
    // defer qualification of identifiers
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    // Checked on the unqualified identifier. The resulting row comes from getTempTableRow, because
    // getRow rejects identifiers without catalog and database.
    if (mcsc.isTempView(srcTblIdent)) {
      // for temp views return early since we don't need any more metadata.
      return new NoOpSyncTask(SyncStatusCodes.TEMP_TABLE_NOT_SUPPORTED, srcTblIdent, destTblIdent,
        CatalogTableType.VIEW.name, currentUser, sparkSession,
        SyncStatusCodes.getMessage(SyncStatusCodes.TEMP_TABLE_NOT_SUPPORTED))
    }
    val qualifiedSrc = mcsc.qualifyIdentifier(srcTblIdent)
    val qualifiedDest = mcsc.qualifyIdentifier(destTblIdent)

    // For each source table, we can have the following states:
    // 1. The source table has not been synced:
    // In which case we need to look at the destination table corresponding
    // to the destTable. If the destination table does not exists then
    // we create one. If destination table exists and has the same location then
    // we update the destination table. If destination table exists but has
    // a different location then we raise an error.

    // 2. The source table has already been synced:
    // When the srcTable has already been synced then it should have a property
    // named `upgraded_to` that should contain the value of the destination
    // table identifier `catalog.schema.table`. In this case the last synced
    // table will be updated.

    // The tables retrieved here are passed along to the command task so that
    // it does not need to look them up again.
    val srcTbl = getTableInNewScope(mcsc, qualifiedSrc)

    // upgraded_to holds "catalog.schema.table"; for example "main.sales.orders" splits into
    // catalog main, schema sales and table orders.
    srcTbl.properties.get(SyncCommand.PROP_KEY_SYNC_DESTINATION_TABLE) match {
      // Any other segment count, such as "sales.orders" or a name containing extra dots, yields
      // INVALID_DEST_TABLE_NAME rather than a guessed split.
      case Some(syncedTblIdentStr) => syncedTblIdentStr.split('.') match {
        case Array(cat, sch, tbl) =>
          val syncedTblIdent = TableIdentifier(tbl, Some(sch), Some(cat))
          // If the previously synced table no longer exists, the destination is created as if it
          // had never been synced. Other errors propagate to makeSyncCommandTask.
          try {
            val lastSyncedTbl = getTableInNewScope(mcsc, syncedTblIdent)
            new UpdateTableSyncTask(qualifiedSrc, qualifiedDest, srcTbl, lastSyncedTbl, dryRun,
              ownerOpt, currentUser, rename, sparkSession)
          } catch {
            // recover only if the table doesn't exist
            case _ @ (_:NoSuchCatalogException | _:NoSuchDatabaseException | _:NoSuchTableException) =>
              new CreateTableSyncTask(qualifiedSrc, qualifiedDest, srcTbl, dryRun, ownerOpt, currentUser,
                sparkSession)
          }

        case _ => new NoOpSyncTask(SyncStatusCodes.INVALID_DEST_TABLE_NAME,
          qualifiedSrc, qualifiedDest, srcTbl.tableType.name,
          currentUser, sparkSession,
          SyncStatusCodes.getMessage(SyncStatusCodes.INVALID_DEST_TABLE_NAME,
            Array(syncedTblIdentStr)))
      }

      case None =>
        val destExists = UCSManager.create().runWithAndClose {
          mcsc.tableExists(qualifiedDest)
        }
        if (destExists) {
          val destTbl = getTableInNewScope(mcsc, qualifiedDest)
          // A destination at the same location is adopted and updated in place. A destination at a
          // different location is reported, never overwritten.
          if (SyncCommand.tableLocationsAreSame(sparkSession,
              srcTbl.storage.locationUri, destTbl.storage.locationUri,
              sparkSession.sessionState.newHadoopConf())
          ) {
            new UpdateTableSyncTask(qualifiedSrc, qualifiedDest, srcTbl, destTbl,
              dryRun, ownerOpt, currentUser, rename, sparkSession)
          } else {
            new NoOpSyncTask(SyncStatusCodes.TABLE_ALREADY_EXISTS,
              qualifiedSrc, qualifiedDest, srcTbl.tableType.name,
              currentUser, sparkSession,
              message = SyncStatusCodes.getMessage(SyncStatusCodes.TABLE_ALREADY_EXISTS,
                Array(qualifiedDest.toString)))
          }
        } else {
          new CreateTableSyncTask(qualifiedSrc, qualifiedDest, srcTbl, dryRun, ownerOpt, currentUser,
            sparkSession)
        }
    }
  }

  protected def getTaskTimeOut(sparkSession: SparkSession): Long = {
    sparkSession.sessionState.conf
      .getConf(DatabricksSQLConf.UNITY_CATALOG_SYNC_COMMAND_TASK_TIMEOUT_S)
  }

  /**
   * Starts every task at once on the given executor and waits up to the configured timeout for the
   * whole batch, not per task. The rows come back in the same order as tasks.
   */
  protected def runTasksInParallel(sparkSession: SparkSession,
                                   tasks: Seq[SyncCommandTask])
                                  (implicit taskExecutionContext: ExecutionContextExecutorService): Seq[Row] = {
    val timeoutInSecs = getTaskTimeOut(sparkSession)
    // zip tasks with their futures so that a task can still be reported
    // if its future does not complete.
    var taskFutures: Seq[(SyncCommandTask, Future[Row])] = Nil

    try {
      // Assigned before awaiting, so the timeout handler can still see every future.
      taskFutures = tasks.zip(tasks.map(t => Future(t.runAndHandleError())))
      // Collect command results.
      ThreadUtils.awaitResult(Future.sequence(taskFutures.map(_._2)), timeoutInSecs.seconds)
    } catch {
      // a task timed out, return the results of the tasks that completed
      case _: TimeoutException =>
        // Unfinished futures are not cancelled and keep running after these rows are returned.
        taskFutures.map { tf =>
          tf._2.value match {
            case Some(Success(rowValue)) if rowValue != null => // task completed
              rowValue
            // A Failure here is an exception that escaped runAndHandleError.
            case Some(Failure(exception)) => // task completed but failed
              SyncCommand.getUnhandledExceptionRow(
                tf._1, Option(exception.getMessage).getOrElse(""))
            // task didn't complete in time.
            case None => SyncCommand.getTimeoutRow(tf._1)
          }

        }
    }
  }

}

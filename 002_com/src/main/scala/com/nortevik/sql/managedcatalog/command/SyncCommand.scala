package com.nortevik.sql.managedcatalog.command

import com.nortevik.spark.util.{DbfsReflectionUtils, MetricDefinitions, TagDefinitions, UsageLogging}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.{UnityCatalogServiceException}
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.util.JsonUtils
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.commons.codec.digest.DigestUtils
import org.apache.hadoop.conf.Configuration
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{AnalysisException, Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.types.StringType

import java.net.URI
import java.util.Locale
import java.util.concurrent.ExecutionException

object SyncCommand extends UsageLogging with Logging {

  val TABLE_COMMAND_TYPE = "table"
  val SCHEMA_COMMAND_TYPE = "schema"
  val INVALID_SOURCE_CATALOG = "INVALID_SOURCE_CATALOG"
  val INVALID_DEST_CATALOG = "INVALID_DEST_CATALOG"

  /**
   * Keys with this prefix, plus upgraded_to, are removed by filterSyncProperties. That keeps sync
   * bookkeeping from being copied between tables or counted as a source change.
   */
  val PROP_KEY_SYNC_PREFIX = "sync."
  val PROP_KEY_SYNCED_AT: String = PROP_KEY_SYNC_PREFIX + "syncedAt"
  val PROP_KEY_SYNC_INVOKED_BY: String = PROP_KEY_SYNC_PREFIX + "invokedBy"
  val PROP_KEY_SYNC_SOURCE_TABLE: String = PROP_KEY_SYNC_PREFIX + "sourceTable"
  /**
   * Holds "catalog.schema.table" of the last sync target. Exactly three dot-separated parts are
   * accepted.
   */
  val PROP_KEY_SYNC_DESTINATION_TABLE: String = "upgraded_to"

  // the source schema/database of the table being synced
  val COL_SRC_SCHEMA: String  = "source_schema"
  val COL_SRC_NAME: String = "source_name"
  val COL_SRC_TYPE: String = "source_type"
  // target UC fields
  val COL_TARGET_CATALOG: String = "target_catalog"
  val COL_TARGET_SCHEMA: String = "target_schema"
  val COL_TARGET_NAME: String = "target_name"
  // the sync status code as a member of
  // com.nortevik.sql.managedcatalog.command.SyncStatusCodes
  val COL_STATUS_CODE: String = "status_code"
  val COL_DESCRIPTION: String  = "description"

  /**
   * Order matters: the row builders fill values by position, and getOutputColumnIndex looks
   * columns up in this order.
   */
  def getOutputAttrs: Seq[Attribute] = Seq(
    // source table information
    AttributeReference(name = COL_SRC_SCHEMA, dataType = StringType, nullable = false)(),
    AttributeReference(name = COL_SRC_NAME, dataType = StringType, nullable = false)(),
    AttributeReference(name = COL_SRC_TYPE, dataType = StringType, nullable = false)(),
    // target UC table information
    AttributeReference(name = COL_TARGET_CATALOG, dataType = StringType, nullable = false)(),
    AttributeReference(name = COL_TARGET_SCHEMA, dataType = StringType, nullable = false)(),
    AttributeReference(name = COL_TARGET_NAME, dataType = StringType, nullable = false)(),
    // table/schema sync status code and description
    AttributeReference(name = COL_STATUS_CODE, dataType = StringType, nullable = false)(),
    AttributeReference(name = COL_DESCRIPTION, dataType = StringType, nullable = false)()
  )

  /**
   * For example, COL_STATUS_CODE gives 6. An unknown name fails with IllegalArgumentException.
   */
  def getOutputColumnIndex(colName: String): Int = {
    val idx = getOutputAttrs.indexWhere(attribute => attribute.name == colName)
    require(idx != -1, s"$colName not found in the output schema of sync command")
    idx
  }

  private def assertQualified(ident: TableIdentifier): Unit = {
    require(ident.database.isDefined,
      s"Identifier $ident is not fully qualified. Database must be defined")
    require(ident.catalog.isDefined,
      s"Identifier $ident is not fully qualified. Catalog must be defined")
  }

  /**
   * Create result row for a table/view sync operation, all identifiers must be qualified.
   */
  def getRow(
      src: TableIdentifier,
      dest: TableIdentifier,
      objectType: String,
      statusCode: String,
      msg: String): Row = {
    // Identifiers must be qualified before calling. Temp views and unhandled errors use their own
    // builders because theirs may not be.
    assertQualified(src)
    assertQualified(dest)
    // Names and type are lowercased with Locale.ROOT so the output does not depend on the default
    // locale. The status code and message pass through unchanged.
    Row(
      src.database.get.toLowerCase(Locale.ROOT),
      src.table.toLowerCase(Locale.ROOT),
      objectType.toLowerCase(Locale.ROOT),
      dest.catalog.get.toLowerCase(Locale.ROOT),
      dest.database.get.toLowerCase(Locale.ROOT),
      dest.table.toLowerCase(Locale.ROOT),
      statusCode,
      msg)
  }

  def getTimeoutRow(task: SyncCommandTask): Row = {
    // Falls back to "unknown" when the task carries no source table.
    val objectType = task.getSrcTableOpt.map(_.tableType.name).getOrElse("unknown")
    getRow(
      task.getSrcIdentifier,
      task.getDestIdentifier,
      objectType,
      SyncStatusCodes.SYNC_TASK_TIMED_OUT,
      SyncStatusCodes.getMessage(SyncStatusCodes.SYNC_TASK_TIMED_OUT))
  }

  // This function should be used for tasks that have failed with an unexpected exception,
  // that is an exception which does not result in a failure status.
  def getUnhandledExceptionRow(task: SyncCommandTask, message: String): Row = {
    val mcsc = task.getSparkSession.sessionState.managedCatalogSessionCatalog
    val srcIdentifier = task.getSrcIdentifier
    val objectType = task.getSrcTableOpt.map(_.tableType.name).getOrElse("unknown")
    val dest = task.getDestIdentifier
    // Unlike getRow, this accepts unqualified identifiers and fills missing parts from the
    // session's current catalog and database.
    Row(
      srcIdentifier.database.getOrElse(mcsc.getCurrentDatabase),
      srcIdentifier.table.toLowerCase(Locale.ROOT),
      objectType.toLowerCase(Locale.ROOT),
      dest.catalog.getOrElse(mcsc.getCurrentCatalog),
      dest.database.getOrElse(mcsc.getCurrentDatabase),
      dest.table.toLowerCase(Locale.ROOT),
      SyncStatusCodes.SYNC_TASK_UNHANDLED_ERROR,
      message)
  }

  /**
   * The literal string "null" is used, not SQL NULL, because every output column is declared
   * non-nullable.
   */
  def getTempTableRow(task: SyncCommandTask): Row = {
    Row(
      "null", // temp tables have no associated schema
      task.getSrcIdentifier.table.toLowerCase(Locale.ROOT),
      CatalogTableType.VIEW.name.toLowerCase(Locale.ROOT),
      "null", // there is no associated destination catalog
      "null", // nor there is any associated destination schema
      task.getDestIdentifier.table.toLowerCase(Locale.ROOT),
      SyncStatusCodes.TEMP_TABLE_NOT_SUPPORTED,
      SyncStatusCodes.getMessage(SyncStatusCodes.TEMP_TABLE_NOT_SUPPORTED))
  }

  def getStatusAndMessage(exception: Throwable): (String, Option[String]) = {
    val cause = exception match {
      // Unwraps one ExecutionException level so the underlying cause is classified. If the cause
      // is null, the wrapper itself is classified.
      case e: ExecutionException if Option(e.getCause).nonEmpty => e.getCause
      case e => e
    }
    // Case order matters: TableAlreadyExistsException is an AnalysisException, so it must be
    // matched first or it would get an error-class code.
    cause match {
      case e: SyncCommandTaskException if e.statusCode == SyncStatusCodes.VIEWS_NOT_SUPPORTED =>
        (e.statusCode, Some(SyncStatusCodes.getMessage(e.statusCode, Array())))
      case e: TableAlreadyExistsException =>
        (SyncStatusCodes.TABLE_ALREADY_EXISTS, Some(e.getMessage()))
      case e: UnityCatalogServiceException =>
        // prefer the UC error code, fall back to the generic error code
        (e.ucErrorCode.getOrElse(e.errorCode), Some(e.serverMessage))
      // For example, error class "GROUP.SUBCLASS" becomes status "SUBCLASS". Without an error
      // class, UNEXPECTED_ERROR is used.
      case e: AnalysisException =>
        // use the last segment of the error class as the status code
        val status = e.errorClass.getOrElse(SyncStatusCodes.SYNC_TASK_UNHANDLED_ERROR)
          .split("\\.").last
        (status, Some(e.getMessage()))
      case e: UnauthorizedAccessException =>
        (SyncStatusCodes.PERMISSION_DENIED, Some(e.getMessage()))
      case e =>
        // group unhandled errors and log them in the context of this upgrade request
        // to troubleshoot.
        val statusCode = SyncStatusCodes.SYNC_TASK_UNHANDLED_ERROR
        // Logs the original exception, wrapper included, so the full stack trace is kept.
        log.warn(s"Unhandled exception received. Returning: ${statusCode}", exception)
        (statusCode, Option(exception.getMessage()))
    }
  }

  val USAGE_LOG_BLOB_KEY = "syncErrorCodes"

  def logSyncUsageMetrics(
      dryRun: Boolean,
      identifier: String,
      commandType: String,
      sparkSession: SparkSession)
      (thunk: => Seq[Row]): Seq[Row] = {
    // The thunk is by-name, so it is evaluated here exactly once and only its run time is
    // measured.
    val start = System.currentTimeMillis()
    val rows = thunk
    val durationInMs = System.currentTimeMillis() - start
    val statusCodeIndex = getOutputColumnIndex(SyncCommand.COL_STATUS_CODE)
    // For example, statuses SUCCESS, SUCCESS, TIMEOUT give counts {SUCCESS: 2, TIMEOUT: 1},
    // numSuccess 2 and numFailed 1.
    val statusCounts = rows.groupBy(row => row.getString(statusCodeIndex)).mapValues(_.length)
    val numSuccess = statusCounts
      .filter(kv =>
        kv._1 == SyncStatusCodes.DRY_RUN_SUCCESS || kv._1 == SyncStatusCodes.SUCCESS)
      .values.sum
    val numFailed = rows.length - numSuccess
    val disableSrcWrites = sparkSession.sessionState.conf.getConf(
      DatabricksSQLConf.UNITY_CATALOG_SYNC_DISABLE_SRC_TBL_WRITES).toString
    val tags = Map(
      TagDefinitions.TAG_SYNC_DISABLE_SRC_TBL_WRITES -> disableSrcWrites,
      TagDefinitions.TAG_SYNC_SOURCE_HASH -> DigestUtils.md5Hex(identifier),
      TagDefinitions.TAG_SYNC_IS_DRY_RUN -> dryRun.toString,
      TagDefinitions.TAG_SYNC_COMMAND_TYPE -> commandType,
      TagDefinitions.TAG_SYNC_NUM_SUCCESS -> numSuccess.toString,
      TagDefinitions.TAG_SYNC_NUM_FAILED -> numFailed.toString)
    val blobVal = Map(USAGE_LOG_BLOB_KEY -> statusCounts)
    recordUsage(
      MetricDefinitions.METRIC_SYNC_COMMAND_DURATION,
      durationInMs,
      tags,
      JsonUtils.toJson(blobVal))
    rows
  }

  /**
   * True when the destination differs from what syncing the current source would produce. Fields
   * the sync never sets or preserves are aligned first, so only differences such as schema or
   * non-sync properties count.
   */
  def hasSourceTblChanged(srcTable: CatalogTable, destTable: CatalogTable): Boolean = {
    // we don't care about these attributes
    def transformSrc(table: CatalogTable) = table.copy(
      identifier = destTable.identifier,
      storage = table.storage.copy(
        // sync does not set these fields on the destination table.
        // source table may have inputFormat defined if it was written by hive,
        // but synced tables should not include this value.
        inputFormat = None, outputFormat = None, serde = None),
      // transfer the destination table props to the source so that
      // owner and timestamps of the destination table
      // are not detected as changes in the source table.
      // all sync-related properties are ignored as well so that a dryrun
      // may succeed.
      owner = destTable.owner,
      createTime = destTable.createTime,
      lastAccessTime = destTable.lastAccessTime,
      createVersion = destTable.createVersion,
      properties = filterSyncProperties(table.properties),
      ignoredProperties = destTable.ignoredProperties)
    // drop sync properties from the destination table so that they are not
    // detected as differences
    def transformDest(table: CatalogTable) = table.copy(
      properties = filterSyncProperties(table.properties))
    // only care if src has changed from last sync to new sync
    val expectedDest = transformSrc(srcTable)
    val table = transformDest(destTable)
    expectedDest != table
  }

  /**
   * For example, {"sync.syncedAt" -> x, "upgraded_to" -> y, "comment" -> z} becomes {"comment" ->
   * z}. The prefix match is case-sensitive.
   */
  def filterSyncProperties(properties: Map[String, String]): Map[String, String] = {
    properties.filter {
      case (k, _) => !k.startsWith(PROP_KEY_SYNC_PREFIX) &&
        (!k.equals(PROP_KEY_SYNC_DESTINATION_TABLE))
    }
  }

  /**
   * Whether UC and HMS table locations points to the same location.
   */
  def tableLocationsAreSame(
                             sparkSession: SparkSession,
                             srcTblUri: Option[URI],
                             destTblUri: Option[URI],
                             hadoopConf: Configuration): Boolean = {
    val utils = sparkSession.sharedState.unityCatalogUtils

    def getNormalizedPath(uri: Option[URI]): Option[String] = {
      getResolvedLocation(uri, hadoopConf).map { url =>
        utils.normalizePathStringSafely(url.toString)
      }
    }

    // Both paths are dbfs-resolved and normalized before comparing. Two missing locations compare
    // equal.
    getNormalizedPath(srcTblUri) == getNormalizedPath(destTblUri)
  }

  /**
   * Returns the dbfs:/ location path resolved using DbfsReflectionUtils.
   *
   * @param uriOpt      location uri
   * @param hadoopConf  hadoop configuration
   */
  def getResolvedLocation(uriOpt: Option[URI], hadoopConf: Configuration): Option[URI] = {
    // A missing URI stays None.
    uriOpt.flatMap(DbfsReflectionUtils.resolveDbfsPath(_, hadoopConf))
  }
}

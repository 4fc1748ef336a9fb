package com.nortevik.sql.transaction.tahoe

import java.io.FileNotFoundException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

import scala.concurrent.Future
import scala.concurrent.duration._

import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.{DeltaCheckpointAttributes, DeltaCommitAttributes}
import com.nortevik.sql.transaction.tahoe.util.{FileNames, JsonUtils}
import com.nortevik.unity.UCSManager
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}
import org.apache.spark.sql.SparkSessionEdge._

import scala.util.control.NonFatal

/**
 * Provides information around which we can construct a snapshot as of some version without
 * performing an expensive multipart checkpoint read from disk to determine the latest
 * checkpoint.
 *
 * The constructor verifies the versions of the resulting [[logSegment]] and throws an
 * [[IllegalStateException]] if they are not valid. [[isSnapshotHintValid]] additionally checks
 * that the latest commit version file matches the modification time and file length provided,
 * and that no newer commit than [[version]] exists.
 *
 * @param checkpointSummary Last checkpoint version and optionally useful information about it.
 */
class SnapshotHint(
    private val commitSummary: DeltaCommitSummary,
    private val checkpointSummary: Option[DeltaCheckpointSummary],
    private val latestCommitVersionFileStatus: SerializableFileStatus,
    var updatedAt: Long,
    private val validationNeeded: Boolean) extends Logging with DeltaLogging {

  /**
   * None means the result is still unknown and IO is required. Hints that need no validation start
   * as Some(true) and never touch the file system.
   */
  private val hintIsValid: AtomicReference[Option[Boolean]] =
    new AtomicReference(if (validationNeeded) None else Some(true))

  val version: Long = commitSummary.version

  val checkpointMetadata: Option[CheckpointMetaData] =
    checkpointSummary.map(_.checkpointMetadata)

  val checksumOpt: Option[VersionChecksum] = commitSummary.checksumOpt

  private val checkpointVersionOpt: Option[Long] =
    checkpointSummary.map(_.checkpointMetadata.version)

  /** The checkpoint files for the [[logSegment]]. This only accounts for checkpoint files that
   * we need to construct the snapshot at [[version]]. */
  private val checkpointFilesForLogSegment: Seq[FileStatus] = checkpointSummary
    .map(_.checkpointFiles)
    .getOrElse(Nil)
    .map(normalizePath)
    .map(_.toFileStatus)

  /** The delta files for the [[logSegment]]. This only accounts for delta files that
   * we need to construct the snapshot at [[version]]. */
  private val deltaFilesForLogSegment: Seq[FileStatus] = {
    // The latest commit's status is appended to the summary's deltas, and all entries are resolved
    // against logPath so relative paths become full log paths.
    val allDeltas = (commitSummary.deltaFiles :+ latestCommitVersionFileStatus).map(normalizePath)
    // `checkpointVersion` is -1 when there is no checkpoint, so all deltas are kept
    val checkpointVersion = checkpointVersionOpt.getOrElse(-1L)
    // Only deltas newer than the checkpoint belong in the segment. With a checkpoint at 10 and
    // deltas 9 to 12, only 11 and 12 are kept. With no checkpoint the bound is -1, so version 0 is
    // kept too.
    allDeltas.filter(fs => FileNames.deltaVersion(fs.getHadoopPath) > checkpointVersion)
      .map(_.toFileStatus)
  }

  val logSegment = LogSegment(
    logPath = new Path(commitSummary.logPath),
    version = this.version,
    deltas = deltaFilesForLogSegment,
    checkpoint = checkpointFilesForLogSegment,
    checkpointVersionOpt = checkpointVersionOpt,
    lastCommitTimestamp = latestCommitVersionFileStatus.modificationTime
  )

  def normalizePath(fileStatus: SerializableFileStatus): SerializableFileStatus = {
    // Hadoop's Path(parent, child) resolves a relative child under the log directory, while an
    // absolute child keeps its own path.
    fileStatus.copy(new Path(commitSummary.logPath, fileStatus.path).toString)
  }

  // This call must stay after every val above it, because Scala initializes fields in order and an
  // earlier call would see a null logSegment. It needs an active SparkSession and throws if the
  // log segment versions are invalid, so a bad hint never yields an instance.
  verifySnapshotHint()

  /**
   * Check to see if this Snapshot Hint is valid. This method is idempotent, and can be called
   * multiple times in an instance of SnapshotHint. Once a result is known it is returned
   * without further IO.
   *
   * @param deltaLogPath HDFS path for the delta log directory
   * @param conf the Hadoop configuration
   * @return true if the hint is valid, otherwise false
   */
  def isSnapshotHintValid(
      deltaLogPath: Path,
      conf: Configuration,
      spark: SparkSession): Boolean = recordFrameProfile("SnapshotHint", "isSnapshotHintValid") {
    // if we have a non-empty value for `hintIsValid` we just return that value
    if (hintIsValid.get().nonEmpty) return hintIsValid.get().get

    // Compute the values we are going to need for validation before calling
    // `hintIsValid.compareAndSet`, since multiple threads can interleave their
    // compareAndSet calls.
    val latestVersionAsPerSnapshotHint = version
    // If a file exists at version + 1, the table has moved past the hint and the hint is stale.
    val nextVersionDeltaPath = FileNames.deltaFile(deltaLogPath,
      latestVersionAsPerSnapshotHint + 1)
    val currentVersionDeltaPath = FileNames.deltaFile(deltaLogPath,
      latestVersionAsPerSnapshotHint)
    val fs = deltaLogPath.getFileSystem(conf)

    // The time is taken before any IO, so a successful check records a timestamp no later than the
    // observations it relied on.
    val validationStartTime = System.currentTimeMillis()

    def validateLatestVersionFile(): Option[Map[String, Any]] = {
      try {
        // Hadoop normally reports a missing file by throwing FileNotFoundException. That case
        // reaches the NonFatal branch and is recorded as an error message; a null status is the
        // only way to reach latestDeltaNotFound.
        Option(fs.getFileStatus(currentVersionDeltaPath)) match {
          case Some(observedFS) =>
            val modificationTimeVerified = observedFS.getModificationTime ==
              latestCommitVersionFileStatus.modificationTime
            // Both modification time and length must match exactly, or the commit file is treated
            // as rewritten.
            val lengthVerified = observedFS.getLen == latestCommitVersionFileStatus.length
            if (modificationTimeVerified && lengthVerified) {
              None
            } else {
              Some(Map(
                "latestDeltaModificationTimeDifferent" -> !modificationTimeVerified,
                "latestDeltaLengthDifferent" -> !lengthVerified
              ))
            }
          case None =>
            // the latest commit file is not found
            Some(Map("latestDeltaNotFound" -> true))
        }
      } catch {
        case NonFatal(e) =>
          // unexpected error with validating latestVersionFile
          Some(Map("latestDeltaValidationErrorMessage" -> e.getMessage))
      }
    }

    def validateStaleness(): Option[Map[String, Any]] = {
      try {
        val fileStatusForNextCommit = Option(fs.getFileStatus(nextVersionDeltaPath))
        if (fileStatusForNextCommit.isEmpty) {
          // we have confirmed that the hint is the most-recent commit and it is not stale
          return None
        }
        Some(Map(
          "newCommitModificationTime" -> fileStatusForNextCommit.get.getModificationTime,
          "snapshotHintCommitModificationTime" -> latestCommitVersionFileStatus.modificationTime))
      } catch {
        // A missing next commit is the expected outcome and means the hint is current. This case
        // must stay ahead of the general Exception case.
        case _: FileNotFoundException =>
          None
        case e: Exception =>
          // unexpected error has occurred with validating staleness
          logError("Failed to check staleness of SnapshotHint.")
          Some(Map("stalenessValidationErrorMessage" -> e.getMessage))
      }
    }

    /**
     * validateLatestVersionFile() runs on a separate thread pool with the captured UC handle.
     * If it hasn't finished within 100ms, the timeout is recorded as a validation failure.
     * validateStaleness() runs in the calling thread meanwhile.
     */

    val handle = UCSManager.capture()
    // The UC handle is captured on the calling thread before submission, so the pool thread runs
    // the file-status call under that handle and the active session.
    val validateLatestVersionFileFuture = Future {
      spark.withActive(handle.runWithAndClose(validateLatestVersionFile()))
    }(SnapshotManagementEdge.deltaLogThreadPool)

    // This runs on the calling thread while the future runs, so the 100ms wait overlaps with this
    // check instead of following it.
    val stalenessErrorMap = validateStaleness()

    // A timeout counts as a failed validation and is cached by the compareAndSet below. One slow
    // file-status call therefore marks this instance invalid for good. The future is not cancelled
    // and may still finish in the background.
    val latestVersionValidationErrorMap = try {
      ThreadUtils.awaitResult(
        validateLatestVersionFileFuture,
        100.milliseconds)
    } catch {
      case _: TimeoutException =>
        val errorMap =
          Map("latestDeltaValidationErrorMessage" ->
            "timeout while waiting for future")
        Some(errorMap)
      case e: InterruptedException =>
        val errorMap = Map("latestDeltaValidationErrorMessage" -> e.getMessage)
        Some(errorMap)
      case NonFatal(e) =>
        val errorMap = Map("latestDeltaValidationErrorMessage" -> e.getMessage)
        Some(errorMap)
    }

    val isValid = if (stalenessErrorMap.isEmpty && latestVersionValidationErrorMap.isEmpty) {
      true
    } else {
      recordDeltaEvent(
        null,
        opType = SnapshotHint.OpType.VALIDATION_FAILED,
        data = Map(
          "snapshotHintCommitVersion" -> version,
          "snapshotHintUpdatedAt" -> updatedAt,
          "latestDeltaValidationPassed" -> latestVersionValidationErrorMap.isEmpty,
          "stalenessValidationPassed" -> stalenessErrorMap.isEmpty
        ) ++ stalenessErrorMap.getOrElse(Map.empty) ++
          latestVersionValidationErrorMap.getOrElse(Map.empty))

      false
    }

    // Only the first thread to move hintIsValid off None stores its result, and the stored result
    // never changes afterwards. updatedAt advances only when that winning result is true.
    if (hintIsValid.compareAndSet(None, Some(isValid)) && isValid) {
      // only update the 'updatedAt' if we are the first to set hintIsValid
      updatedAt = validationStartTime
    }

    // We return hintIsValid.get().get instead of isValid as multiple threads can call
    // hintIsValid.compareAndSet() above, and we want to make sure that we all return the same
    // value.
    hintIsValid.get().get
  }

  private def verifySnapshotHint(): Unit = {
    // The log segment verification needs an active SparkSession, so construction fails without
    // one.
    val spark = SparkSession.getActiveSession.getOrElse {
      throw DeltaErrors.sparkSessionNotSetException()
    }
    val logSegmentValid = SnapshotManagementEdge.verifyLogSegmentVersions(spark, this.logSegment)
    if (!logSegmentValid) {
      throw new IllegalStateException(s"Invalid LogSegment From Snapshot Hint: $logSegment")
    }
  }

  /** Return true if validating the hint still requires IO with the file system */
  def validationNeedsIO(): Boolean = hintIsValid.get().isEmpty
}

object SnapshotHint extends Logging with DeltaLogging {

  //////////////////////
  // Public Constants //
  //////////////////////

  object OpType {
    val INVALID_HINT = "delta.snapshotHint.invalidJson"
    val VERSION_NOT_SUPPORTED = "delta.snapshotHint.cacheDataVersionNotSupported"
    val CRC_VIA_HINT = "delta.snapshotHint.readChecksum"
    val WRITE_COMMIT = "delta.snapshotHint.writeCommit"
    val WRITE_LAST_CHECKPOINT = "delta.snapshotHint.writeLastCheckpoint"
    val VALIDATION_FAILED = "delta.snapshotHint.validationFailed"
  }

  val COMMIT_ATTRIBUTES_KEY = "delta.commitAttributes"
  val CHECKPOINT_ATTRIBUTES_KEY = "delta.checkpointAttributes"
  val COMMIT_SUMMARY_KEY = "delta.commitSummary"
  val CHECKPOINT_FILES_KEY = "delta.checkpointFiles"
  val SNAPSHOT_HINT_UPDATED_AT_KEY = "delta.snapshotCacheUpdatedAt"
  val CACHE_DATA_VERSION_KEY = "delta.cacheDataVersion"
  val SUPPORTED_CACHE_DATA_VERSION: Long = 0L

  def snapshotHintEnabled(spark: SparkSession, catalogTable: CatalogTable): Boolean = {
    // A null session or a disabled conf turns hints off before the catalog is consulted.
    if (!Option(spark).exists(_.conf.get(DeltaSQLConf.SNAPSHOT_HINT_ENABLED))) {
      return false
    }

    val supportExternalTables =
      Option(spark).exists(_.conf.get(DeltaSQLConf.SNAPSHOT_HINT_SUPPORT_UC_EXTERNAL_TABLES))
    val isManagedTable = catalogTable.tableType == CatalogTableType.MANAGED
    val isExternalTable = catalogTable.tableType == CatalogTableType.EXTERNAL
    val isUCTable = isUnityCatalogTable(spark, catalogTable)

    // UC managed tables always qualify. UC external tables qualify only when the external-table
    // conf is on.
    if (isUCTable && (isManagedTable || (isExternalTable && supportExternalTables))) {
      true
    } else {
      logDebug("Disabling Commit Service snapshot cache " +
        s"as ${catalogTable.location} is not a UC Managed table " +
        s"[Managed: $isManagedTable, Backed by Unity Catalog: $isUCTable]")
      false
    }
  }

  /** Only external Delta tables require additional validation of the cache. */
  private def isExternalTable(catalogTable: CatalogTable): Boolean = {
    catalogTable.tableType == CatalogTableType.EXTERNAL
  }

  private[tahoe] def isUnityCatalogTable(
      spark: SparkSession, catalogTable: CatalogTable): Boolean = {
    spark.sessionState.managedCatalogSessionCatalog.isUnityCatalogTable(Some(catalogTable))
  }

  /** Get the SnapshotHint from metastore's catalog's [[CatalogTable]] instance. */
  def getSnapshotHint(
      spark: SparkSession,
      catalogTable: CatalogTable): Option[SnapshotHint] = recordFrameProfile(
      "SnapshotHint", "getSnapshotHint") {
    if (!snapshotHintEnabled(spark, catalogTable)) return None
    // Only external tables start with validation pending; managed tables start as valid.
    val needsValidation: Boolean = isExternalTable(catalogTable)
    val deltaRuntimePropertiesMap = catalogTable.deltaRuntimeProperties.propertyMap
    try {
      def parse[A](
          properties: Map[String, String],
          key: String,
          parser: String => A,
          errorType: String): Option[A] = {
        try {
          properties.get(key).map(parser)
        } catch {
          case NonFatal(e) =>
            recordInvalidHint(
              errorType,
              s"unable to parse value for key $key: ${properties.getOrElse(key, "")}")
            // The parse failure is recorded and then rethrown. The outer catch turns it into None,
            // so any malformed value disables the hint for this read.
            throw e
        }
      }

      def recordInvalidHint(errorType: String, errorMessage: String): Unit = {
        logInfo(s"Not using delta metadata cache for table ${catalogTable.identifier} as the cache " +
          "is not valid")
        recordDeltaEvent(
          null,
          SnapshotHint.OpType.INVALID_HINT,
          data = Map(
            "errorMessage" -> errorMessage,
            "errorType" -> errorType,
            "tablePath" -> catalogTable.location.getPath,
            "tableIdentifier" -> catalogTable.identifier.toString
          )
        )
      }

      val commitInfo: DeltaCommitAttributes = parse(
        deltaRuntimePropertiesMap, COMMIT_ATTRIBUTES_KEY,
        JsonUtils.fromJson[DeltaCommitAttributes], "invalidCommitInfo"
      ).getOrElse {
        logInfo(s"Missing metadata cache for table ${catalogTable.identifier}")
        // This return sits inside a closure, so it is a non-local return carried by a
        // ControlThrowable. NonFatal does not match that, so the outer catch lets the method
        // return None instead of swallowing it.
        return None
      }

      val checkpointInfoOpt = parse(
        deltaRuntimePropertiesMap, CHECKPOINT_ATTRIBUTES_KEY,
        JsonUtils.fromJson[DeltaCheckpointAttributes], "invalidCheckpointInfo"
      )
      // The highest cache data version across both attributes decides support. For example, commit
      // 0 with checkpoint 1 gives 1, which exceeds the supported 0, so no hint is returned.
      val maxCacheDataVersion =
        (Seq(commitInfo.cacheDataVersion) ++ checkpointInfoOpt.map(_.cacheDataVersion)).max

      if (maxCacheDataVersion > SUPPORTED_CACHE_DATA_VERSION) {
        recordDeltaEvent(
          null,
          opType = SnapshotHint.OpType.VERSION_NOT_SUPPORTED,
          data = Map(
            "maxSupportedReadVersion" -> SUPPORTED_CACHE_DATA_VERSION,
            "commitAttributesCacheDataVersion" -> commitInfo.cacheDataVersion,
            "checkpointAttributesCacheDataVersion" -> checkpointInfoOpt.map(_.cacheDataVersion),
            "tablePath" -> catalogTable.location.getPath,
            "tableIdentifier" -> catalogTable.identifier.toString
          )
        )
        return None
      }

      val commitSummaryOpt = parse(
        commitInfo.properties, COMMIT_SUMMARY_KEY,
        JsonUtils.fromJson[DeltaCommitSummary],
        "invalidCommitSummary"
      )
      val checkpointSummaryOpt = checkpointInfoOpt.map { checkpointInfo =>
        val checkpointMetaData = CheckpointMetaData.deserializeFromJson(
          checkpointInfo.checkpointMetadataJson,
          respectOnlyTypeChangesForCheckpointSchema = false
        )
        val checkpointFiles: Seq[SerializableFileStatus] = parse(
          checkpointInfo.properties, CHECKPOINT_FILES_KEY,
          JsonUtils.fromJson[Seq[SerializableFileStatus]],
          "invalidCheckpointFiles"
        ).getOrElse(Nil)
        // A checkpoint entry without checkpoint files makes the whole hint unusable.
        if (checkpointFiles.isEmpty) {
          recordInvalidHint(
            errorType = "missingCheckpointFiles",
            errorMessage = s"missing checkpoint files in cache"
          )
          // This is a non-local return out of the map closure, like the one above. The outer
          // NonFatal catch does not intercept it.
          return None
        }

        DeltaCheckpointSummary(
          checkpointFiles = checkpointFiles,
          checkpointMetadata = checkpointMetaData
        )
      }
      val lastCommitFileStatusOpt = commitInfo.fileStatus
      val hintUpdatedAtOpt = parse(
        deltaRuntimePropertiesMap, SNAPSHOT_HINT_UPDATED_AT_KEY, _.toLong, "invalidUpdatedAt")

      (commitSummaryOpt, lastCommitFileStatusOpt, hintUpdatedAtOpt) match {
        case (Some(commitSummary), Some(lastCommitFS), Some(hintUpdatedAt)) =>
          try {
            Some(new SnapshotHint(
              commitSummary,
              checkpointSummaryOpt,
              lastCommitFS,
              hintUpdatedAt,
              needsValidation
            ))
          } catch {
            // The constructor throws when no session is active or the log segment versions fail
            // verification. Either case is recorded and yields no hint.
            case NonFatal(e) =>
              recordInvalidHint("snapshotHintConstructorFailed", e.getMessage)
              None
          }
        // When all three fields are absent, no hint is written for the table, so None is returned
        // without recording an invalid-hint event.
        case (None, None, None) => None
        // Any partial combination is recorded as an invalid hint.
        case _ =>
          recordInvalidHint(
            "missingSnapshotHintFields",
            "Missing fields in cache:" +
              s"commitSummaryPresent=${commitSummaryOpt.nonEmpty}," +
              s"lastCommitFileStatusPresent=${lastCommitFileStatusOpt.nonEmpty}," +
              s"hintUpdatedAtOptPresent=${hintUpdatedAtOpt.nonEmpty}")
          None
      }
    } catch {
      case NonFatal(e) =>
        logWarning(s"Unable to parse Snapshot Hint", e)
        None
    }
  }
}

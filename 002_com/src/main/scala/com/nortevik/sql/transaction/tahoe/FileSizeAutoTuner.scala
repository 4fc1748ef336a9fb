package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.TimeUnit.NANOSECONDS

import scala.collection.mutable
import scala.util.control.NonFatal

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.DeltaOperations.Operation
import com.nortevik.sql.transaction.tahoe.actions.{Action, CommitInfo, Metadata}
import com.nortevik.sql.transaction.tahoe.hooks.{AutoCompact, AutoCompactType}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.{FileNames, JsonUtils}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.hadoop.conf.Configuration

import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTableType
import org.apache.spark.sql.streaming.OutputMode
import org.apache.spark.sql.types.{LongType, StructField, StructType}

/**
 * Helper class which allows tuning file sizes automatically based on the per-table statistics.
 */
object FileSizeAutoTuner extends DeltaLogging {

  // Sample instances of the known operations, used to classify commits by operation name.
  private[tahoe] val knownOperations: Seq[Operation] = Seq(
    DeltaOperations.Write(SaveMode.Append),
    DeltaOperations.StreamingUpdate(OutputMode.Append(), "", 0),
    DeltaOperations.Delete(Seq.empty),
    DeltaOperations.Truncate(),
    DeltaOperations.Convert(0, Seq.empty, collectStats = true, None),
    DeltaOperations.Merge(None, None, None, None, Seq.empty, Seq.empty, Seq.empty),
    DeltaOperations.Update(None),
    DeltaOperations.CreateTable(Metadata(), isManaged = true, asSelect = true),
    DeltaOperations.CreateTable(Metadata(), isManaged = true, asSelect = false),
    DeltaOperations.ReplaceTable(Metadata(), isManaged = true, orCreate = true, asSelect = true),
    DeltaOperations.SetTableProperties(Map.empty),
    DeltaOperations.UnsetTableProperties(Seq.empty, ifExists = true),
    DeltaOperations.AddColumns(Seq.empty),
    DeltaOperations.ChangeColumn(Seq.empty, "a", StructField("x", LongType), None),
    DeltaOperations.ReplaceColumns(Seq.empty),
    DeltaOperations.UpgradeProtocol(actions.Protocol()),
    DeltaOperations.ManualUpdate,
    DeltaOperations.UpdateColumnMetadata("", Seq.empty),
    DeltaOperations.UpdateSchema(new StructType(), new StructType()),
    DeltaOperations.AddConstraint("", ""),
    DeltaOperations.DropConstraint("", None),
    DeltaOperations.Fsck(0),
    DeltaOperations.Optimize(Seq.empty, Seq.empty, 0, isAutoCompact = true),
    DeltaOperations.ComputeStats(Seq.empty),
    DeltaOperations.VacuumStart(false, None, 0),
    DeltaOperations.VacuumEnd(""),
    DeltaOperations.ResetZCubeInfo(Seq.empty, Seq.empty),
    DeltaOperations.FileNotificationRetention,
    DeltaOperations.CopyInto(0),
    DeltaOperations.Clone("", 0, true),
    DeltaOperations.Restore(None, None)
  )

  /**
   * Detects whether the table is rewrite-heavy. Going back from the latest version through at
   * most the last `2 * [[DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE]]` delta
   * versions, the table counts as rewrite-heavy once
   * `[[DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE]]` data-changing versions
   * were found and at most a `1 - [[DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_REWRITE_FRACTION]]`
   * share of them are non-rewrite (non-merge) operations.
   *
   * @param spark spark session used
   * @param snapshot snapshot of the table
   * @return autoDetectRewritesResult, a class containing autoDetected result and metrics
   */
  private def autoDetectRewriteHeavy(
      spark: SparkSession,
      snapshot: Snapshot): AutoDetectRewritesResult =
    recordDeltaOperation(snapshot.deltaLog, "delta.fileSizeAutoTuner.autoDetectRewriteHeavy") {

      // Setting the default result as false with empty metrics
      val defaultAutoDetectRewritesResult = AutoDetectRewritesResult(false, 0, 0, 0, 0, 0.0d)
      try {

        val startTimeNs = System.nanoTime()
        if (!spark.conf.get(DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT)) {
          // The early return sits inside the block passed to recordDeltaOperation, so Scala runs
          // it as a non-local return, which is a ControlThrowable. NonFatal does not match it, so
          // it passes through the catch below instead of being logged as an error.
          return defaultAutoDetectRewritesResult
        }

        val historySize = spark.conf.get(
          DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE)
        val rewriteFraction = spark.conf.get(
          DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_REWRITE_FRACTION)
        // The non-rewrite budget, e.g. historySize 10 and rewriteFraction 0.8 give about 2.0,
        // which rounds to 2.
        val maxNoRewriteOps = math.round(historySize * (1 - rewriteFraction))
        // Caps the scan at 2 * historySize versions back, never below version 0, e.g. version 25
        // and historySize 10 scan versions 25 down to 5.
        val earliestVersionToCheck = math.max(0, snapshot.version - historySize * 2)

        var versionToCheck = snapshot.version
        var numDataChangeOps = 0
        var numNonRewriteDataChangeOps = 0
        var numNoDataChangeOps = 0
        var rewriteHeavy: Option[Boolean] = None
        val hadoopConf = snapshot.deltaLog.newDeltaHadoopConf()

        // We check backwards from the most recent version.
        while (rewriteHeavy.isEmpty &&
          versionToCheck >= earliestVersionToCheck &&
          numDataChangeOps <= historySize) {
          // One commit file is read per version; any non-fatal failure here falls to the catch
          // below, discarding the partial counts and giving the not-rewrite-heavy default.
          val dataChangeOpName = getDataChangeOpName(
            snapshot.deltaLog, versionToCheck, hadoopConf)
          dataChangeOpName match {
            case Some(opName) =>
              // Only MERGE counts as a rewrite here; UPDATE, DELETE and every other data-changing
              // operation count against the non-rewrite budget.
              if (opName != DeltaOperations.OP_MERGE) {
                numNonRewriteDataChangeOps += 1
              }
              numDataChangeOps += 1
            // Commits without data change, or with an unidentifiable operation, use up the version
            // window but do not count toward historySize.
            case None =>
              numNoDataChangeOps += 1
          }

          // The non-rewrite budget is checked first, so exceeding it decides false at once, even
          // before historySize data-changing versions are seen. With historySize 10 and budget 2,
          // the third non-merge data-changing version ends the scan with false.
          if (numNonRewriteDataChangeOps > maxNoRewriteOps) {
            rewriteHeavy = Some(false)
          } else if (numDataChangeOps >= historySize &&
            numNonRewriteDataChangeOps <= maxNoRewriteOps) {
            rewriteHeavy = Some(true)
          }
          versionToCheck -= 1
        }

        // If we still aren't sure after checking the last
        // 2 * [[DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE]] commits, we err on the side of
        // caution and treat it as not rewrite heavy.

        val result = AutoDetectRewritesResult(
          rewriteHeavy.getOrElse(false),
          numDataChangeOps - numNonRewriteDataChangeOps,
          numDataChangeOps,
          numNoDataChangeOps,
          historySize,
          rewriteFraction)
        val timeTakenMs = NANOSECONDS.toMillis(System.nanoTime - startTimeNs)
        logInfo(s"Rewrite-heavy auto-detection result in $timeTakenMs ms: ${JsonUtils.toJson(result)}")

        result
      } catch {
        case NonFatal(e) =>
          logWarning(s"Error trying to detect whether table is rewrite-heavy", e)
          defaultAutoDetectRewritesResult
      }
    }

  /**
   * Helper method to get the min file size to tune the auto tuner to
   */
  private[nortevik] def getMinFileSize(spark: SparkSession, deltaLog: DeltaLog): Long = {
    // if uc managed catalog table, use UC managed catalog table min file size
    val sessionCatalog = spark.sessionState.managedCatalogSessionCatalog
    val catalogTableOpt = deltaLog.getCatalogTable
    // Only managed tables in Unity Catalog use the UC minimum; external tables and tables without
    // a catalog entry use the Delta minimum.
    val isUCManaged = sessionCatalog.isUnityCatalogTable(catalogTableOpt) &&
      catalogTableOpt.map(_.tableType == CatalogTableType.MANAGED).getOrElse(false)

    if (isUCManaged) {
      spark.conf.get(DatabricksSQLConf.AUTO_TUNE_UC_MANAGED_TABLE_MIN_FILE_SIZE)
    } else {
      spark.conf.get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES_MIN_SIZE)
    }
  }

  /**
   * Tune file sizes based on the characteristics of the table.
   *
   * @param spark [[SparkSession]] to use
   * @param snapshot [[Snapshot]] of the table
   * @param allowRewriteAutoDetection Whether or not to try and detect whether the table
   *                                  experiences rewrite-type workloads (e.g. merge, update,
   *                                  delete) historically using this delta table's
   *                                  available history information. The feature looks at
   *                                  up to the most recent
   *                                  2 * `[[DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE]]`
   *                                  delta versions available in the history.
   * @return tuning result which contains the tuned confs and a tuning type which can be
   *         none, fixed, autoTuned or rewrites.
   */
  def tune(spark: SparkSession,
    snapshot: Snapshot,
    allowRewriteAutoDetection: Boolean = false,
    txnMetadata: Option[Metadata] = None): TuningResult =
    recordDeltaOperation(snapshot.deltaLog, "delta.fileSizeAutoTuner") {
      val tunedConfs = mutable.Map[String, String]()
      val metadata = txnMetadata.getOrElse(snapshot.metadata)
      // Captured before any tuning so setConfs can tell which keys were already present in the
      // session.
      val allSQLConfsSetInSession = spark.conf.getAll

      // Must run before the branches below, which read the auto compact min and max from
      // tunedConfs with apply and would throw if they were absent.
      populateAutoCompactMinMaxDefaults(spark, snapshot, tunedConfs, metadata)
      require(
        tunedConfs.contains(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE.key),
        s"Tuned conf should have value for ${DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE.key} conf")
      require(
        tunedConfs.contains(DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE.key),
        s"Tuned conf should have value for ${DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE.key} conf")

      val autoCompactionType = AutoCompact.getAutoCompactType(spark.sessionState.conf, metadata)
        .getOrElse(AutoCompactType.Auto)

      val optWriteMultiplier = spark.conf.get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES_BIN_SIZE_MULTIPLIER)

      var tuningType = TuningResult.TUNING_TYPE_NONE
      var autoDetectResult: Option[AutoDetectRewritesResult] = None
      var autoTuneResult: Option[AutoTuneResult] = None

      /**
       * Set the optimize max and min file sizes, auto compact max and min file sizes and the bin
       * size to the tuned values. If tuneOptimizeWrite is true, the tunedConfs override the
       * session level confs. Otherwise, confs already set in the session are left untouched
       * so that the session level values are honored.
       *
       *
       * @param tunedOptimizeMaxFileSize   The value of optimize max file size to be tuned
       * @param tunedOptimizeMinFileSize   The value of optimize min file size to be tuned
       * @param tunedAutoCompactMaxFileSize The value of auto compact max file size to be tuned
       * @param tunedAutoCompactMinFileSize The value of auto compact min file size to be tuned
       * @param tunedBinSize               The value of optimize write bin size to be tuned
       * @param tuneOptimizeWrite          Whether the tuned values override confs that are
       *                                   already set in the session. If false, confs set in
       *                                   the session are not tuned.
       */
      def setConfs(
          tunedOptimizeMaxFileSize: Long,
          tunedOptimizeMinFileSize: Long,
          tunedAutoCompactMaxFileSize: Option[Long],
          tunedAutoCompactMinFileSize: Option[Long],
          tunedBinSize: Option[Long],
          tuneOptimizeWrite: Boolean): Unit = {
        val kvPairs = Seq(
          (DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE, tunedOptimizeMaxFileSize),
          (DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE, tunedOptimizeMinFileSize)) ++
          tunedAutoCompactMaxFileSize.map((DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE, _)) ++
          tunedAutoCompactMinFileSize.map((DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE, _)) ++
          tunedBinSize.map(v => {
            // Bytes become whole MiB, rounded down, and the result can only lower the current bin
            // size, never raise it. For example, 128 MiB times multiplier 2 is 268435456 bytes,
            // giving 256 MiB, and the smaller of that and the session bin size is used.
            val customBinSizeMB = ByteUnit.BYTE.toMiB(v)
            val binSize = math.min(
              spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE),
              customBinSizeMB
            )
            (DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE, binSize)
        })

        kvPairs.foreach { case (conf, value) =>
          // With tuneOptimizeWrite false, any key present in the session at entry keeps its
          // session value. The check uses the snapshot taken at the start, not values tuned
          // earlier in this call.
          if (tuneOptimizeWrite || !allSQLConfsSetInSession.contains(conf.key)) {
            tunedConfs(conf.key) = value.toString
          }
        }
      }
      // Returns whether file sizes should be tuned for rewrites by checking
      // - spark conf
      // - delta conf in table metadata
      // - auto detection

      lazy val shouldTuneForRewrite: Boolean = {
        // Session conf takes precedence over the table property, and history auto-detection runs
        // only when neither is set. Being lazy, this is evaluated only when no fixed target size
        // exists, so the history scan is skipped entirely in that case.
        spark.conf.get(DeltaSQLConf.DELTA_TUNE_FOR_REWRITES).orElse(
          DeltaConfigs.TUNE_FOR_REWRITES.fromMetaData(metadata)
        ).getOrElse(
          if (allowRewriteAutoDetection) {
            // The expensive operation is only run if the high-precedence configs are not set
            // (via spark conf / table property)
            autoDetectResult = Some(autoDetectRewriteHeavy(spark, snapshot))
            autoDetectResult.get.isRewriteHeavy
          } else {
            false
          }
        )
      }
      val targetFileSizeOption = spark.conf.get(DeltaSQLConf.DELTA_TARGET_FILE_SIZE)
        .orElse(DeltaConfigs.TARGET_FILE_SIZE.fromMetaData(metadata))
      val shouldAutoTuneByTableSize = spark.conf.get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES)

      // Branch order sets precedence: a fixed target size, then rewrite tuning, then tuning by
      // table size. If none applies, tuningType stays none, yet tunedConfs still carry the auto
      // compact defaults.
      if (targetFileSizeOption.isDefined) {

        val targetFileSizeBytes = targetFileSizeOption.get
        // Auto compact never targets files larger than its current max, e.g. a 256 MiB target with
        // a 128 MiB max gives 128 MiB max and 64 MiB min.
        var autoCompactMaxFileSizeBytes = Math.min(
          targetFileSizeBytes,
          tunedConfs(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE.key).toLong)
        var autoCompactMinFileSizeBytes = autoCompactMaxFileSizeBytes / 2

        // Legacy auto compaction ignores the current max and uses the target for both bounds.
        if (autoCompactionType == AutoCompactType.Legacy) {
          autoCompactMaxFileSizeBytes = targetFileSizeBytes
          autoCompactMinFileSizeBytes = targetFileSizeBytes
        }

        setConfs(
          targetFileSizeBytes,
          targetFileSizeBytes,
          Some(autoCompactMaxFileSizeBytes),
          Some(autoCompactMinFileSizeBytes),
          Some(targetFileSizeBytes * optWriteMultiplier),
          tuneOptimizeWrite = true)
        tuningType = TuningResult.TUNING_TYPE_FIXED
      } else if (shouldTuneForRewrite) {
        val targetFileSizeBytes = spark.conf.get(DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_FILE_SIZE)
        val autoCompactMaxFileSizeBytes = Math.min(
          targetFileSizeBytes,
          tunedConfs(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE.key).toLong)
        // Both auto compact bounds only shrink toward the rewrite target; tuneOptimizeWrite is
        // false, so session-set values still win.
        val autoCompactMinFileSizeBytes = Math.min(
          targetFileSizeBytes / 2,
          tunedConfs(DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE.key).toLong)

        setConfs(
          tunedOptimizeMaxFileSize = targetFileSizeBytes,
          tunedOptimizeMinFileSize = targetFileSizeBytes / 2,
          tunedAutoCompactMaxFileSize = Some(autoCompactMaxFileSizeBytes),
          tunedAutoCompactMinFileSize = Some(autoCompactMinFileSizeBytes),
          tunedBinSize = Some(targetFileSizeBytes * optWriteMultiplier),
          tuneOptimizeWrite = false)

        tuningType = TuningResult.TUNING_TYPE_REWRITES
      } else if (shouldAutoTuneByTableSize) {
        val tableSizeBytes = snapshot.sizeInBytes
        val targetNumFiles = spark.conf.get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES_NUM_FILES)
        val maxSizeBytes = spark.conf.get(DeltaSQLConf.DELTA_AUTO_TUNE_FILE_SIZES_MAX_SIZE)
        val minSizeBytes = getMinFileSize(spark, snapshot.deltaLog)

        val optimizeFileSizes: AutoTunedOptimizeFileSize =
          calculateAutoTunedOptimizeFileSizes(
            snapshot.sizeInBytes, targetNumFiles, maxSizeBytes, minSizeBytes)
        // Only the optimize file sizes are tuned here; values already set in the session
        // for them take precedence.
        setConfs(
          optimizeFileSizes.max,
          optimizeFileSizes.min,
          None,
          None,
          None,
          tuneOptimizeWrite = false)
        autoTuneResult = Some(AutoTuneResult(tableSizeBytes, targetNumFiles))
        tuningType = TuningResult.TUNING_TYPE_AUTO_TUNED
      }
      val tuningResult = TuningResult(tuningType, tunedConfs.toMap)
      logInfo(s"File size tuning result: ${JsonUtils.toJson(tuningResult)}")
      recordDeltaEvent(snapshot.deltaLog, "delta.fileSizeAutoTuner.stats",
        data = TunerStats(tuningType, tunedConfs.toMap, autoDetectResult, autoTuneResult))
      tuningResult
    }

  /**
   * Set the default auto compact min / max file size based on a combination of default table
   * properties and session configs.
   */
  private def populateAutoCompactMinMaxDefaults(
      spark: SparkSession,
      snapshot: Snapshot,
      tunedConfs: mutable.Map[String, String],
      metadata: Metadata): Unit = {
    val autoCompactionType = AutoCompact.getAutoCompactType(spark.sessionState.conf, metadata)
      .getOrElse(AutoCompactType.Auto)
    val defaultMaxFileSize = autoCompactionType.defaultMaxFileSize
    val maxFileSize = spark.conf
      .get(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE)
      .getOrElse(defaultMaxFileSize)
    val minFileSize = spark.conf
      .get(DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE)
      .getOrElse(maxFileSize / 2)

    // Stored as strings; tune reads them back with toLong.
    tunedConfs.put(DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE.key, minFileSize.toString)
    tunedConfs.put(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE.key, maxFileSize.toString)
  }

  protected[tahoe] case class AutoTunedOptimizeFileSize(max: Long, min: Long)

  def calculateAutoTunedOptimizeFileSizes(
      tableSizeBytes: Long,
      targetNumFiles: Long,
      maxSizeBytes: Long,
      minSizeBytes: Long): AutoTunedOptimizeFileSize = {

    // The target file size will be table_size / num_files clamped between min and max.
    val idealSizeBytes = (tableSizeBytes.toDouble / targetNumFiles.toDouble).toLong
    // The outer min is applied last, so when minSizeBytes exceeds maxSizeBytes the result is
    // maxSizeBytes. For example, 10,000,000,000 bytes over 100 files gives 100,000,000, clamped by
    // a max of 50,000,000 to 50,000,000.
    val optimizeMaxFileSizeBytes = math.min(math.max(minSizeBytes, idealSizeBytes), maxSizeBytes)
    // Ideally we want the min cutoff to be half of the target file size.
    val optimizeMinFileSizeBytes =
      // Half the ideal size, clamped the same way, so min can equal max when the ideal exceeds
      // twice the max. With targetNumFiles 0, the division yields Infinity, which toLong turns
      // into Long.MaxValue, or NaN for an empty table, which becomes 0; both are then clamped.
      math.min(math.max(minSizeBytes, idealSizeBytes / 2), maxSizeBytes)
    AutoTunedOptimizeFileSize(optimizeMaxFileSizeBytes, optimizeMinFileSizeBytes)
  }

  /**
   * Returns the name of the data-changing operation committed in the given version of the
   * table, or None if the commit doesn't change data or its operation can't be identified.
   */
  def getDataChangeOpName(
    deltaLog: DeltaLog,
    version: Long,
    hadoopConf: Configuration): Option[String] = {
    // First separate the known operations into two sets: ones where dataChange=true and ones
    // where dataChange=false.
    val (dataChangeOps, noDataChangeOps) = knownOperations.partition(_.changesData)
    val noDataChangeOpNames = noDataChangeOps.map(_.name).toSet
    val dataChangeOpNames = dataChangeOps.map(_.name).toSet

    // Now we read the actions of the commit and pattern match to detect the operation.
    // The commit info is not necessarily the first action, so its operation name is
    // remembered until a data-changing file action is found.
    val logs = deltaLog.store.readAsIterator(FileNames.deltaFile(deltaLog.logPath, version), hadoopConf)
    try {
      // Actions are parsed lazily, so an early return skips parsing the rest of the commit.
      val actionIter = logs.map(Action.fromJson)
      var opName: String = null
      // The commit info may come after file actions, so a data-changing file action seen before it
      // is passed over. A name not in either known set is remembered and returned only if a later
      // data-changing file action follows.
      while (actionIter.hasNext) actionIter.next() match {
        // Found the commit info. If this is a no-data-change commit we will
        // stop searching the rest of the version (return None).
        // Else store the commit's name (opName)
        case info: CommitInfo =>
          // if the data not change, then return None
          if (noDataChangeOpNames.contains(info.operation)) {
            // The finally block still closes the log iterator on these early returns.
            return None
          } else if (dataChangeOpNames.contains(info.operation)) {
            return Some(info.operation)
          }
          opName = info.operation

        // Found an action that changes data. If we know the name, return it
        case fileAction: com.nortevik.sql.transaction.tahoe.actions.FileAction
          if fileAction.dataChange =>
          if (opName != null) {
            return Some(opName)
          }
        case _ => // continue with next action
      }
      // No commit info, or an unknown operation name without a later data-changing file action,
      // yields None.
      None
    } finally {
      logs.close()
    }
  }

  /**
   * The result of auto tuning file sizes for a table snapshot.
   *
   * @param tuningType The name of the branch that the auto tuning took. This is one of
   *                   none, fixed, autoTuned, rewrites.
   * @param tunedConfs The tuned confs for this table snapshot.
   */
  case class TuningResult(tuningType: String,
    tunedConfs: Map[String, String]) {
    def tunedForRewrites: Boolean = tuningType == TuningResult.TUNING_TYPE_REWRITES

    def getConf[T](sparkSession: SparkSession, entry: ConfigEntry[T]): T = {
      // Tuned values are stored as strings and parsed with the entry's converter; keys that were
      // not tuned fall back to the session value or its default.
      tunedConfs.get(entry.key).map(entry.valueConverter)
        .getOrElse(sparkSession.sessionState.conf.getConf(entry))
    }
  }

  object TuningResult {
    // No fixed target file size was set, the table wasn't tuned for rewrites and auto tuning
    // by table size was disabled, so nothing was tuned.
    val TUNING_TYPE_NONE = "none"
    // A fixed target file size was included in the table properties or session setting.
    val TUNING_TYPE_FIXED = "fixed"
    // The user didn't explicitly set a fixed target file size and the table is tuned for
    // rewrites. So we chose the tuning based on
    // `[[DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_FILE_SIZE]]`.
    val TUNING_TYPE_REWRITES = "rewrites"
    // No fixed target file size was set and the table isn't tuned for rewrites, so we tuned
    // the target file size based on the table size.
    val TUNING_TYPE_AUTO_TUNED = "autoTuned"
  }

  // These case classes are used for logging the stats of the auto tuner.

  /**
   * The result of auto detecting whether the table is rewrite-heavy.
   *
   * @param isRewriteHeavy A boolean value indicating whether the table is rewrite-heavy.
   * @param numRewriteOpsFound Number of rewrite operations found in the history scan.
   * @param numDataChangeOpsFound Number of data change operations found in the history scan.
   * @param numNonDataChangeOpsFound Number of non-data change operations found in the history scan.
   * @param autoDetectNumHistoryOps The target number of rewrite operations to scan for.
   * @param autoDetectRewriteOpsFraction The target fraction of rewrite operations to scan for.
   */
  case class AutoDetectRewritesResult(
    isRewriteHeavy: Boolean,
    numRewriteOpsFound: Long,
    numDataChangeOpsFound: Long,
    numNonDataChangeOpsFound: Long,
    autoDetectNumHistoryOps: Long,
    autoDetectRewriteOpsFraction: Double)

  /**
   * The result from auto tuning file sizes by using the table size.
   */
  case class AutoTuneResult(
    tableSize: Long,
    targetNumFiles: Long)

  /**
   * The final result from auto tuning, including the tuning type, tuned configurations,
   * auto detect rewrite-heavy result, and auto tune file size result.
   *
   * @param tuningType The name of the branch that the auto tuning took. This is one of
   *                   none, fixed, autoTuned, rewrites.
   * @param tunedConfs The tuned confs for this table snapshot.
   * @param autoDetectRewrites The result of auto detecting whether the table is rewrite-heavy.
   * @param autoTuneFileSize The result from auto tuning file sizes by using the table size.
   */
  case class TunerStats(
    tuningType: String,
    tunedConfs: Map[String, String],
    autoDetectRewrites: Option[AutoDetectRewritesResult],
    autoTuneFileSize: Option[AutoTuneResult])
}

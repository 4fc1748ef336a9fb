/*
 * Plans and runs rewrites of a Delta table: plain compaction, time-capped or auto compaction,
 * purge (reorg), and Z-order or multi-dimensional clustering. OptimizeRunner picks a mode, may
 * register the run against concurrent runs on the same table, clones the session with fixed read
 * settings, and calls optimize. optimize selects candidate files and turns them into a lazy
 * iterator of OptimizeBatch values through the companion's bin-packing helpers, then hands that
 * iterator to an OptimizeExecutor. The companion builds candidate file streams from DataFrames,
 * groups files into bins with BinPackingIterator, and groups bins into batches bounded by
 * filesPerBatch and by permits from a FileMetadataMaterializationTracker. The file iterators
 * returned next to the batches hold resources and are closed with Using after execution, while
 * OptimizeStats is mutated in place as the iterators are consumed.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import java.io.Closeable

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, HashSet => MutableHashSet, Queue => MutableQueue}
import scala.util.Using

import com.nortevik.spark.util.FrameProfiler
import com.nortevik.spark.util.TagDefinitions.TAG_MDC_CURVE
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.io.skipping.{KdTreeClustering, MultiDimClusteringEdge}
import com.nortevik.sql.transaction.tahoe.{OptimisticTransaction, Snapshot}
import com.nortevik.sql.transaction.tahoe.DeletionVectorsTableFeature
import com.nortevik.sql.transaction.tahoe.DeltaAnalysisException
import com.nortevik.sql.transaction.tahoe.DeltaColumnMapping
import com.nortevik.sql.transaction.tahoe.DeltaConfigs
import com.nortevik.sql.transaction.tahoe.DeltaErrors
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.DeltaOperations
import com.nortevik.sql.transaction.tahoe.FileMetadataMaterializationTracker
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.commands.{DeltaCommand, InsertionOrderUtils}
import com.nortevik.sql.transaction.tahoe.hooks.AutoCompact
import com.nortevik.sql.transaction.tahoe.implicits._
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import com.nortevik.sql.transaction.tahoe.util.TestBarrier
import com.nortevik.sql.transaction.tahoe.zorder.ZCube
import com.nortevik.sql.transaction.tahoe.zorder.ZCubeInfo
import com.nortevik.sql.transaction.tahoe.zorder.ZCubeMergeStrategy
import com.nortevik.sql.util.ScalaExtensions._
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkContextEdge.SparkContextScopedEdgeOps
import org.apache.spark.SparkResult
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql._
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.DatasetEdge.DatasetCollectEdgeOps
import org.apache.spark.sql.FunctionsEdge.withExpr
import org.apache.spark.sql.SparkSessionEdge.SparkSessionEdgeOps
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.ElementAt
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetToSparkSchemaConverter
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.util.SerializableConfiguration

/**
 * Optimize job which compacts small files into larger files to reduce
 * the number of files and potentially allow more efficient reads.
 *
 * @param sparkSession Spark environment
 * @param origTxn The transaction used to optimize this table
 * @param zOrderBy Columns to Z-order by; empty for compaction
 * @param partitionPredicates List of partition predicates to select subset of files to optimize.
 * @param metrics SQL metrics updated by this run
 * @param optimizeContext Context describing how optimize was triggered
 */
class OptimizeRunner(
    sparkSession: SparkSession,
    origTxn: OptimisticTransaction,
    zOrderBy: Seq[UnresolvedAttribute],
    partitionPredicates: Seq[Expression],
    metrics: Map[String, SQLMetric],
    optimizeContext: OptimizeContext) extends DeltaLogging {
  /**
   * Supplies the optimize specs and per-run conf values: its time-cap flags pick the mode, and
   * getOptimizeSpec builds the spec for each optimize pass.
   */
  val optimizeConfigManager =
    new OptimizeConfigManager(sparkSession, origTxn.snapshot, optimizeContext)

  {
    // Checked at construction, so auto compaction combined with Z-order columns fails with
    // IllegalArgumentException before any file is read.
    require(!optimizeContext.isAutoCompact || zOrderBy.isEmpty,
        "AutoCompaction is not supported with zOrderBy columns")
  }

  /**
   * Read once from the active SQLConf; when true, Z-order runs create zOrderMetrics, add
   * merged-file counts to the SQL metrics and log a usage event after execution.
   */
  val zOrderMetricsEnabled: Boolean =
    SQLConf.get.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_METRICS)

  /**
   * Stays null unless a Z-order run with metrics enabled assigns it in optimize, and it is read
   * only under that same condition.
   */
  var zOrderMetrics: ZOrderMetrics = _

  /**
   * Precedence, checked in order: purge wins even when Z-order columns are given, then auto
   * compaction (time-capped if its flag is on), then compaction when there are no Z-order columns
   * (time-capped if the optimize flag is on), else Z-order. Example: auto compaction with its
   * time-cap flag on yields TimeCappedCompaction whatever the optimize flag says.
   */
  private def determineOptimizeMode(
      timeCapAutoCompactionEnable: Boolean,
      timeCapOptimizeCompactionEnable: Boolean): OptimizeMode = {
    if (optimizeContext.isPurge) {
      OptimizeMode.Purge()
    } else if (optimizeContext.isAutoCompact) {
      if (timeCapAutoCompactionEnable) OptimizeMode.TimeCappedCompaction()
      else OptimizeMode.AutoCompaction()
    } else if (zOrderBy.isEmpty) {
      if (timeCapOptimizeCompactionEnable) {
        OptimizeMode.TimeCappedCompaction()
      } else {
        OptimizeMode.Optimize()
      }
    } else {
      OptimizeMode.ZOrder(zOrderBy)
    }
  }

  /**
   * Returns one OptimizeMetrics per pass that ran: two when a pre-Z-order compaction ran first,
   * one otherwise, and an empty Seq when the run was skipped because of a concurrent OPTIMIZE.
   */
  def runAndReturnMetrics(): Seq[OptimizeMetrics] = {
    val optimizeMode = determineOptimizeMode(
      optimizeConfigManager.isTimeCappedAutoCompactionEnabled,
      optimizeConfigManager.isTimeCappedOptimizeEnabled)
    // Concurrent-run checking applies only when the conf flag is on and the table protocol
    // supports deletion vectors; otherwise the run goes ahead without registration.
    val shouldCheckConcurrentConflicts = {
      val conf = sparkSession.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_CHECK_CONCURRENT_CONFLICTS)
      conf && origTxn.protocol.isFeatureSupported(DeletionVectorsTableFeature)
    }
    if (shouldCheckConcurrentConflicts) {
      runAndReturnMetricsWithConflictChecking(optimizeMode)
    } else {
      runAndReturnMetricsInternal(optimizeMode)
    }
  }

  /**
   * Registers this transaction id and mode under the table's data path; when registration succeeds
   * the run happens, and the registration is removed in finally, so a failing run still frees the
   * table for later runs.
   */
  private def runAndReturnMetricsWithConflictChecking(
      optimizeMode: OptimizeMode): Seq[OptimizeMetrics] = {
    val tablePath = origTxn.deltaLog.dataPath.toString
    val concurrentOptimizeContext = ConcurrentOptimizeContext(origTxn.txnId, optimizeMode)
    ConcurrentOptimizeManager.tryRegisterExecution(tablePath, concurrentOptimizeContext) match {
      case (true, _) =>
        try {
          runAndReturnMetricsInternal(optimizeMode)
        } finally {
          ConcurrentOptimizeManager.deregisterExecution(tablePath, concurrentOptimizeContext)
        }
      // Registration was refused and the conflicting operation ids came back; nothing runs, an
      // event and a warning record the conflict, and Nil is returned instead of an error.
      case (false, conflictTxnIds) =>
        // Another OPTIMIZE is running on this table, skip this one.
        recordDeltaEvent(
          origTxn.deltaLog,
          "delta.optimize.skipped",
          data = Map(
            "optimizeMode" -> optimizeMode.toString,
            "conflictOperations" -> conflictTxnIds.map(_.toString)
          )
        )
        logWarning(s"Skipping OPTIMIZE ${optimizeMode} on Delta table " +
          s"${origTxn.deltaLog.dataPath}: Another OPTIMIZE is running. Conflict operations are " +
          s"${conflictTxnIds.mkString(", ")}.")
        Nil
    }
  }

  /**
   * Runs the optional pre-Z-order compaction and then the main pass on the cloned session,
   * collecting each pass's metrics in order.
   */
  private def runAndReturnMetricsInternal(optimizeMode: OptimizeMode): Seq[OptimizeMetrics] =
   CheckPermissions.trusted_2 {
    val fileMaterializationLimit =
      optimizeConfigManager.getConf(DeltaSQLConf.DELTA_OPTIMIZE_FILE_MATERIALIZATION_LIMIT)
    val fileMergeStrategy =
      optimizeConfigManager.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MERGE_STRATEGY)
    val preZOrderCompactionEnabled =
      optimizeConfigManager.getConf(DeltaSQLConf.DELTA_OPTIMIZE_COMPACT_BEFORE_ZORDER)
    val metricsBuffer = new ArrayBuffer[OptimizeMetrics]()
    val deltaLog = origTxn.deltaLog

    // Pre-compaction happens only for a Z-order request with compaction-before-Z-order enabled, a
    // merge strategy other than "existing", and more snapshot files than the materialization
    // limit. Example: with limit 1000, a snapshot of 1500 files qualifies and one of 900 never
    // does.
    val shouldPreOptimize = preZOrderCompactionEnabled &&
      zOrderBy.nonEmpty &&
      origTxn.snapshot.numOfFiles > fileMaterializationLimit &&
      fileMergeStrategy != "existing"

    // Names are passed on only in Z-order mode; every other mode gets Nil, and getZorderCurve
    // returns an empty curve for them.
    val zOrderByColNames: Seq[String] =
      optimizeMode match {
        case OptimizeMode.ZOrder(_) => zOrderBy.map(_.name)
        case _ => Nil
      }

    // Execution configs are set on a cloned session so they don't leak into the caller's session.
    val sparkSessionForExecution = getSparkSessionForExecution(optimizeMode, zOrderByColNames)
    // Makes the clone active for code that looks up the active session implicitly; the finally
    // below restores the caller's session even when a pass throws.
    SparkSession.setActiveSession(sparkSessionForExecution)
    try {
      if (shouldPreOptimize) {
        // Compaction pass in plain Optimize mode over the same predicates, run with origTxn; that
        // is why the main pass below opens a new transaction when this one ran.
        val compactBeforeZOrderMetrics = optimize(
          sparkSessionForExecution,
          origTxn,
          partitionPredicates,
          OptimizeMode.Optimize(),
          optimizeConfigManager.getOptimizeSpec(
            true,
            OptimizeMode.Optimize()),
          zOrderByColNames = Nil,
          curve = getZorderCurve(optimizeMode, zOrderByColNames))
        metricsBuffer.append(compactBeforeZOrderMetrics.toOptimizeMetrics)
      }
      // Test hook before the main compaction.
      TestBarrier.waitIfEnabled(OptimizeRunner.testBarrierBeforeCompaction(optimizeMode))
      FrameProfiler.record("optimize", "compactionEndToEnd") {
        // Main pass in the chosen mode, with its spec built with false as the first argument where
        // the pre-compaction used true.
        val optimizeStats = optimize(
          sparkSessionForExecution,
          // The pre-optimize compaction ran in its own transaction, so start a new one.
          if (shouldPreOptimize) deltaLog.startTransaction() else origTxn,
          partitionPredicates,
          optimizeMode,
          optimizeConfigManager.getOptimizeSpec(
            false,
            optimizeMode),
          zOrderByColNames,
          curve = getZorderCurve(optimizeMode, zOrderByColNames))
        metricsBuffer.append(optimizeStats.toOptimizeMetrics)
      }
    } finally {
      SparkSession.setActiveSession(sparkSession)
    }
    // Holds one entry, or two with the pre-compaction's metrics first.
    metricsBuffer
  }

  /**
   * Applied to the cloned session: with both false, a missing or corrupt data file makes the
   * rewrite's read fail instead of being skipped by the read.
   */
  private val SQLConfigsToOverwrite = Map(
      SQLConf.IGNORE_MISSING_FILES -> false,
      SQLConf.IGNORE_CORRUPT_FILES -> false
    )

  /**
   * Cloning keeps these overrides and the clustering configs away from the caller's session; in
   * Z-order mode MultiDimClusteringEdge also sets curve- and column-specific configs on the clone.
   */
  private def getSparkSessionForExecution(
      optimizeMode: OptimizeMode,
      zOrderByColNames: Seq[String]): SparkSession = {
    val sparkSessionForExecution: SparkSession = sparkSession.cloneSession
    for ((key, overwriteValue) <- SQLConfigsToOverwrite) {
      sparkSessionForExecution.sessionState.conf.setConf(key, overwriteValue)
    }

    optimizeMode condDo { case OptimizeMode.ZOrder(_) =>
      MultiDimClusteringEdge.setSparkConfigsForSession(
        getZorderCurve(optimizeMode, zOrderByColNames),
        zOrderByColNames,
        sparkSessionForExecution)
    }
    sparkSessionForExecution
  }

  /**
   * Z-order mode gets the configured space-filling curve, with the kd-tree fallback from the
   * companion; every other mode gets the empty string.
   */
  private def getZorderCurve(optimizeMode: OptimizeMode, zOrderByColNames: Seq[String]): String =
    optimizeMode match {
      case _: OptimizeMode.ZOrder =>
        OptimizeRunner.getMultiDimensionClusteringCurveType(
          origTxn,
          zOrderByColNames,
          sparkSession.sessionState.conf)
      case _ => ""
    }

  /**
   * Returns the candidate files matching the partition predicates, with stats reduced to the
   * record count, and sets `totalConsideredFiles` in the optimize stats.
   */
  private def prepareCandidateFilesAndStats(
      txn: OptimisticTransaction,
      spark: SparkSession,
      optimizeStats: OptimizeStats,
      optimizeMode: OptimizeMode): Dataset[AddFile] = {
    // Time-capped compaction selects its files inside autoCompactionBatchProducer, so it must
    // never reach this method.
    assert(!optimizeMode.isInstanceOf[OptimizeMode.TimeCappedCompaction])
    // Only numRecords survives from the JSON stats: each stats string is parsed with this
    // one-field schema and written back, so a stats value with numRecords 42 plus min/max values
    // becomes {"numRecords":42}.
    val statsDataType = StructType(
      StructField("numRecords", LongType, nullable = false) :: Nil)
    val df = DeltaLog.filterFileList(
      txn.metadata.partitionSchema,
      txn.snapshot.allFiles.toDF(),
      partitionPredicates)
      .withColumn("stats", to_json(struct(
        from_json(col("stats"), statsDataType).apply("numRecords").as("numRecords"))))
    .as[AddFile]

    // The count runs a Spark job over the filtered file list, and the call site labels that job in
    // the UI.
    spark.sparkContext.withCallSite("Counting candidate files for OPTIMIZE") {
      optimizeStats.totalConsideredFiles = df.count()
    }

    df
  }

  /**
   * One pass: validates the spec, fills OptimizeStats, builds a deferred execute closure for the
   * mode, times only that closure, then records Z-order metrics and posts the driver metrics
   * before returning the stats.
   */
  private def optimize(
      spark: SparkSession,
      txn: OptimisticTransaction,
      partitionPredicates: Seq[Expression],
      optimizeMode: OptimizeMode,
      optimizeSpec: OptimizeSpec,
      zOrderByColNames: Seq[String],
      curve: String): OptimizeStats = {
    recordDeltaOperation(txn.deltaLog, "delta.optimize") {

      // Zero or negative sizes fail here with IllegalArgumentException, before any file is listed.
      require(optimizeSpec.minFileSize > 0, "minFileSize must be > 0")
      require(optimizeSpec.maxFileSize > 0, "maxFileSize must be > 0")

      val optimizeStats = OptimizeStats(optimizeMode = optimizeMode.toString)
      optimizeStats.totalClusterParallelism = spark.sparkContext.defaultParallelism
      optimizeStats.deletionVectorStats = Some(DeletionVectorStats())

      // The indexed-column setting is capped at the schema width, so 32 indexed columns on a
      // 10-column table record 10.
      val numTableColumns = txn.snapshot.metadata.schema.size
      optimizeStats.numTableColumns = numTableColumns
      optimizeStats.numTableColumnsWithStats =
        DeltaConfigs.DATA_SKIPPING_NUM_INDEXED_COLS.fromMetaData(txn.snapshot.metadata)
          .min(numTableColumns)

      // Purge accepts only predicates on partition columns; anything else throws
      // DeltaAnalysisException here.
      if (optimizeMode == OptimizeMode.Purge()) {
        OptimizeRunner.verifyPartitionPredicates(
          sparkSession,
          txn.snapshot.metadata.partitionColumns,
          partitionPredicates)
      }

      val zOrderByCols = optimizeMode match {
        case OptimizeMode.ZOrder(_) => zOrderBy.map(_.name)
        case _ => Nil
      }

      // Purge-only specs record a Reorg, all others an Optimize with the Z-order columns and the
      // auto-compaction flag; both get -1 as their numeric argument.
      val operation = if (optimizeSpec.purgeOnly) {
        DeltaOperations.Reorg(partitionPredicates, -1)
      } else {
        DeltaOperations.Optimize(partitionPredicates, zOrderByCols, -1, optimizeContext.isAutoCompact)
      }

      // Stays -1 if the tracker block throws before the closure finishes.
      var executeTimeTakenMs = -1L
      // Every iterator and the executor built inside share this tracker, so permits acquired
      // during bin packing and the releases in the batch builders count against the same pool.
      FileMetadataMaterializationTracker.withTracker(txn, spark) {
        fileMaterializationTracker =>
        val executor = new OptimizeExecutor(
          spark,
          txn,
          optimizeMode,
          optimizeStats,
          fileMaterializationTracker,
          optimizeSpec.maxOptimizeBatchesInParallel,
          optimizeSpec.targetFileSizeTag)

        // Each branch only prepares iterators and returns a closure; batches are produced lazily
        // while execute() runs, and the candidate counting in the Z-order and default branches
        // happens before the timer starts.
        val execute = optimizeMode match {
          case OptimizeMode.TimeCappedCompaction() =>
            // The candidate files are picked by the auto compaction batch producer.
            optimizeStats.totalConsideredFiles = 0
            // Files are chosen inside the batch producer, which is why totalConsideredFiles is
            // reset to 0 rather than counted first.
            val (closeableFileItr, batches) = OptimizeRunner.autoCompactionBatchProducer(
              operation, txn, spark.sessionState.conf, partitionPredicates, optimizeSpec,
              optimizeStats, fileMaterializationTracker)
            () => { Using.resources(closeableFileItr, batches) { (_, _) =>
              // Using.resources closes batches and then closeableFileItr, also when execute
              // throws.
              executor.execute(batches)
            }}
          case _: OptimizeMode.ZOrder =>
            // Candidates come from the snapshot's full file list filtered by the partition
            // predicates, with stats cut to numRecords.
            val candidateFiles = prepareCandidateFilesAndStats(
              txn, spark, optimizeStats, optimizeMode)
            if (zOrderMetricsEnabled) {
              // Collect Z-order metrics for this run.
              zOrderMetrics = new ZOrderMetrics(zOrderByCols)
            }
            // With incremental clustering on, kd-tree batches replace Z-order bin packing;
            // partition predicates are rejected and the operation must be an Optimize.
            val func = if (
              spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_USE_INCREMENTAL_CLUSTERING)) {
              if (partitionPredicates.nonEmpty) {
                throw new IllegalStateException("Partition predicates are not supported yet.")
              }
              assert(operation.isInstanceOf[DeltaOperations.Optimize])
              val (closeableFileItr, batches) = OptimizeRunner.binPackForIncrementalClustering(
                txn,
                spark.sessionState.conf,
                operation.asInstanceOf[DeltaOperations.Optimize],
                candidateFiles,
                optimizeSpec.maxFileSize)
              () => {
                // The SparkResult from collecting the candidates is closed once the batches have
                // executed.
                Using.resource(closeableFileItr) { _ => executor.execute(batches) }
              }
            } else {
              // Sorts, selects and groups the candidates into ZOrderOptimizeTask batches; see
              // binPackForZOrder.
              val (closeableFileItr, batches) = OptimizeRunner.binPackForZOrder(
                operation,
                curve,
                txn.snapshot.metadata,
                candidateFiles,
                optimizeSpec.isIncremental,
                optimizeSpec.maxFileSize,
                optimizeSpec.filesPerBatch,
                optimizeSpec.maxDeletedRowsRatio,
                spark.sessionState.conf,
                zOrderMetrics,
                optimizeStats,
                fileMaterializationTracker)

              () => {
                Using.resource(closeableFileItr) { _ => executor.execute(batches) }
              }
            }
            func
          case _ =>
            // Called only to set totalConsideredFiles; its Dataset is not used, since
            // binPackForCompaction reads its own candidates from the snapshot.
            prepareCandidateFilesAndStats(
              txn,
              spark,
              optimizeStats,
              optimizeMode)
            // Compaction and purge: files from getFilesToCompactIterator go through
            // BinPackingIterator and then binPackTasksForCompactionOrPurge.
            val (closeableFileItr, batches) = OptimizeRunner.binPackForCompaction(
              operation, txn, spark.sessionState.conf, partitionPredicates, optimizeSpec,
              optimizeStats, fileMaterializationTracker)
            () => {
              Using.resource(closeableFileItr) { _ => executor.execute(batches) }
            }
        }

        // Only the closure is timed; endTimeMs is set when it returns, and executeTimeTakenMs
        // feeds the Z-order usage event.
        val t0 = System.currentTimeMillis()
        execute()
        optimizeStats.endTimeMs = System.currentTimeMillis()
        executeTimeTakenMs = optimizeStats.endTimeMs - t0
      }
      if (optimizeMode.isInstanceOf[OptimizeMode.ZOrder]) {
        if (zOrderMetricsEnabled) {
          // After execution the merge strategy name is recorded and the collected stats are added
          // to the SQL metrics, so the metrics map must hold both keys or the lookup throws
          // NoSuchElementException.
          zOrderMetrics.strategyName =
            OptimizeRunner.getZCubeMergeStrategy(spark.sessionState.conf).name(spark.sessionState.conf)
          val zOrderStats = zOrderMetrics.getZOrderStats()
          metrics("zOrderNumFilesMerged") += zOrderStats.mergedFiles.num
          metrics("zOrderSizeFilesMerged") += zOrderStats.mergedFiles.size
          optimizeStats.zOrderStats = Some(zOrderStats)
          recordDeltaEvent(txn.deltaLog,
            "delta.optimize.zorder.stats",
            data = ZOrderStatsForUsageLogs(
              optimizeStats,
              executeTimeTakenMs,
              curve,
              zOrderBy.size))
        }
      }
      // Posts the driver-side metric values to the SQL execution whose id is in this thread's
      // local properties, so they appear under that query.
      val executionId = spark.sparkContext.getLocalProperty(SQLExecution.EXECUTION_ID_KEY)
      SQLMetrics.postDriverMetricUpdates(spark.sparkContext, executionId, metrics.values.toSeq)
      optimizeStats
    }
  }
}

/**
 * Helpers shared by the runner: predicate checks, purge file selection, candidate file streams,
 * and the bin and batch builders for compaction and Z-order.
 */
object OptimizeRunner extends DeltaCommand {
  /**
   * Barrier name waited on before the main pass; it embeds the mode's toString so a test can hold
   * one specific mode.
   */
  def testBarrierBeforeCompaction(mode: OptimizeMode): String =
    s"barrier.optimize.beforeCompaction.${mode.toString}"

  /**
   * Fails unless every predicate of `partitionPredicates` names only columns of
   * `partitionColumns`.
   */
  def verifyPartitionPredicates(
      spark: SparkSession,
      partitionColumns: Seq[String],
      partitionPredicates: Seq[Expression]): Unit = {
    // The resolver follows the session's case-sensitivity setting. Example: partition columns [p]
    // and predicate p = 1 AND x > 5 throw, naming x; under case-insensitive resolution P = 1
    // passes.
    val resolver = spark.sessionState.conf.resolver
    partitionPredicates.foreach { predicate =>
      predicate.references.map(_.name).find(c => !partitionColumns.exists(resolver(_, c)))
        .foreach { column =>
          throw new DeltaAnalysisException(s"Predicate references non-partition column " +
            s"'$column'. Only the partition columns may be referenced: " +
            s"[${partitionColumns.mkString(", ")}]")
        }
    }
  }

  /**
   * Map lookup that yields null for a missing key instead of failing, so files without a given tag
   * read as null in the filters and sort columns below.
   */
  def try_element_at(column: Column, value: Any): Column = withExpr {
    ElementAt(column.expr, lit(value).expr, failOnError = false)
  }

  /**
   * Whether `fileSchema` holds a column, at any nesting level, that `tableSchema` lacks, as the
   * data of a column dropped from the table does.
   */
  def fileHasExtraColumns(fileSchema: StructType, tableSchema: StructType): Boolean = {
    // Recurses into struct fields, array elements and map keys and values; any other pair of
    // types, including mismatched kinds, counts as no extra column.
    def hasExtra(fileType: DataType, tableType: DataType): Boolean = (fileType, tableType) match {
      case (f: StructType, t: StructType) => fileHasExtraColumns(f, t)
      case (f: ArrayType, t: ArrayType) => hasExtra(f.elementType, t.elementType)
      case (f: MapType, t: MapType) =>
        hasExtra(f.keyType, t.keyType) || hasExtra(f.valueType, t.valueType)
      case _ => false
    }
    // A file field with no same-named table field is extra, since forall over a missing match is
    // true. Example: file a struct<x, y> against table a struct<x> is true; file a array<int>
    // against table a int is false. Names compare exactly with ==.
    fileSchema.fields.exists { field =>
      tableSchema.fields.find(_.name == field.name)
        .forall(tableField => hasExtra(field.dataType, tableField.dataType))
    }
  }

  /**
   * Keeps the input rows of files whose Parquet footer schema holds columns the table's renamed
   * schema lacks. Each Spark partition of the file list reads its footers in one parallel call,
   * and the matching paths are left-semi joined back, so the output has the input's columns.
   */
  def filterFilesWithExtraColumns(
      files: DataFrame,
      snapshot: Snapshot): DataFrame = {
    val spark = files.sparkSession
    // Footer schemas are compared with this column-mapping renamed schema, not with the logical
    // schema.
    val convertedToMappedSchema = DeltaColumnMapping.renameColumns(snapshot.schema)

    // Hadoop conf and Parquet flags are captured on the driver; the serializable wrapper carries
    // the conf into executor tasks.
    val serializedConf = new SerializableConfiguration(spark.sessionState.newHadoopConf())
    val ignoreCorruptFiles = spark.sessionState.conf.ignoreCorruptFiles
    val assumeBinaryIsString = spark.sessionState.conf.isParquetBinaryAsString
    val assumeInt96IsTimestamp = spark.sessionState.conf.isParquetINT96AsTimestamp

    val path = snapshot.deltaLog.dataPath.toString

    // dataChange and stats are overwritten so every row decodes as an AddFile, with null stats.
    val filteredAddFiles =
      files.withColumn("dataChange", lit(true))
        .withColumn("stats", new Column(Literal(null, StringType)))
      .select(struct(col("*")).as[AddFile])
      .mapPartitions { iter =>
        // The whole partition is materialized so all its footers can be read together.
        val batch = iter.toList
        val dataPath = new Path(path)
        // Keys are absolute paths, used below to map footer file paths back to AddFile entries.
        val nameToAddFileMap = generateCandidateFileMap(dataPath, batch)
        val fileStatuses = nameToAddFileMap.map { case (absPath, addFile) =>
          // Built from log metadata only: size and modification time come from the AddFile, with
          // no storage listing.
          new FileStatus(addFile.size, false, 0, 1, addFile.modificationTime,
            new Path(absPath))
        }

        val footers = DeltaFileOperations.readParquetFootersInParallel(
          serializedConf.value,
          fileStatuses.toList,
          ignoreCorruptFiles)

        val converter = new ParquetToSparkSchemaConverter(assumeBinaryIsString,
          assumeInt96IsTimestamp)

        // A file needs rewriting when its footer schema holds a column the table no longer has, as
        // left behind by a dropped column.
        val filesNeedToRewrite = footers.filter { footer =>
          val fileSchema =
            ParquetFileFormat.readSchemaFromFooter(footer, converter)
          fileHasExtraColumns(fileSchema, convertedToMappedSchema)
        }.map(_.getFile.toString)

        // Turns the footer paths back into this partition's AddFile entries.
        filesNeedToRewrite.map(f => getTouchedFile(dataPath, f, nameToAddFileMap)).toIterator
      }.toDF()

    // Semi join on path keeps only the files found above, with their original columns.
    files.join(filteredAddFiles, Seq("path"), "left_semi")
  }

  /**
   * Returns the files to rewrite for a purge, according to the configured purge mode.
   */
  def getFilesForPurge(
    snapshot: Snapshot, filesDf: DataFrame, sqlConf: SQLConf): DataFrame = {
    // Files with a deletion vector, whose soft-deleted rows a purge removes.
    val filesWithDVs = filesDf
      .filter(col("deletionVector").isNotNull)
      .toDF()
    val filesWithDroppedColumns =
      filterFilesWithExtraColumns(filesDf, snapshot)
    // The conf string must name a PurgeMode value, or withName throws NoSuchElementException.
    val purgeMode = DeltaSQLConf.PurgeMode.withName(
      sqlConf.getConf(DeltaSQLConf.DELTA_REORG_PURGE_MODE)
    )

    // ROWS rewrites files with deletion vectors, COLUMNS files with dropped-column data, ALL both;
    // a file in both sets appears twice after the union, so rows are deduplicated on path plus
    // deletion vector id and the helper column is dropped again.
    purgeMode match {
      case DeltaSQLConf.PurgeMode.ROWS =>
        filesWithDVs

      case DeltaSQLConf.PurgeMode.COLUMNS =>
        filesWithDroppedColumns

      case DeltaSQLConf.PurgeMode.ALL =>
        val deletionVectorId = "deletionVectorUniqueId"
        filesWithDVs
          .union(filesWithDroppedColumns)
          .withColumn(deletionVectorId,
            DeletionVectorDescriptor.uniqueIdExpression(col("deletionVector")))
          .dropDuplicates("path", deletionVectorId)
          .drop(deletionVectorId)
    }
  }

  /**
   * Builds the stream of candidate files with record counts for bin packing: candidates are
   * selected and ordered in a DataFrame, files and counts are fetched from the snapshot,
   * incremental runs filter by records and size, numRecords stats are attached, and incremental
   * pre-Z-order compaction applies the Z-cube merge strategy.
   */
  def getFilesIteratorFromDfForCompaction(
      snapshot: Snapshot,
      filesDf: DataFrame,
      sqlConf: SQLConf,
      optimizeSpec: OptimizeSpec,
      operation: DeltaOperations.OptimizeOrReorg,
      optimizeStats: OptimizeStats): Iterator[AddFileWithNumRecords] with Closeable = {
    val fileMaterializationLimit =
      sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_FILE_MATERIALIZATION_LIMIT)
    val preserveInsertionOrder = optimizeSpec.preserveInsertionOrder
    // Select the candidate files.
    val candidateDf = {
      // Pre-Z-order compaction touches only partitions with more files than the materialization
      // limit. Example: limit 1000, partition A with 1500 files and B with 200 keeps only A's
      // files, ordered by size.
      if (optimizeSpec.compactBeforeZOrder) {
        val largePartitions = filesDf
          .groupBy("partition")
          .agg(count(new Column("*")).as("numFiles"))
          .where(col("numFiles") > fileMaterializationLimit)
          .select("partition")
        filesDf.join(largePartitions, "partition")
          .orderBy("partition", "size")
      } else {
        var df = filesDf
        // Files already tagged with a Z-cube id are left out.
        if (optimizeSpec.filterOutZOrderedFiles) {
          df = df
            .where(col("tags").isNull
              || (try_element_at(col("tags"), AddFile.Tags.ZCUBE_ID.name).isNull))
        }

        // With a per-partition minimum, only partitions with enough compactable files stay.
        val requirePartitionFiltering = optimizeSpec.minCompactableFilesPerPartition.nonEmpty
        if (requirePartitionFiltering) {
          // Deleted rows come from the deletion vector's cardinality, 0 without one; a file with
          // no numRecords stat gets ratio 1.0. Example: 100 records, 25 deleted and 400 MB give
          // ratio 0.75, estimated live size 300 MB and deleted ratio 0.25.
          val numDeletedRecords = functions
            .coalesce(col("deletionVector.cardinality"), lit(0L))
          val numPhysicalRecords = snapshot.getBaseStatsColumn.getField("numRecords")
          val logicalToPhysicalRecordsRatio =
            when(numPhysicalRecords.isNull, lit(1.0))
              .otherwise((numPhysicalRecords - numDeletedRecords).cast("double") / numPhysicalRecords)
          val estNonDeletedSize = col("size") * logicalToPhysicalRecordsRatio
          val deletedRowsRatio = lit(1.0) - logicalToPhysicalRecordsRatio

          // select partitions with at least the requested number of compactable files
          val largePartitions = df
            .filter(estNonDeletedSize < optimizeSpec.minFileSize || deletedRowsRatio >= optimizeSpec.maxDeletedRowsRatio)
            .groupBy("partition")
            .agg(
              count(new Column("*")).as("numFiles"),
              sum("size").as('totalDirSize)
            )
            .where(col("numFiles") >= optimizeSpec.minCompactableFilesPerPartition.get)
            .select(col("partition"))
          // The join keeps every file of the selected partitions, large ones included, since the
          // compactable filter only decided which partitions count.
          df = df.join(largePartitions, "partition")
        }

        // Purge narrows the candidates to files with deletion vectors and/or dropped columns, as
        // the purge mode says.
        if (optimizeSpec.purgeOnly) {
          df = getFilesForPurge(snapshot, df, sqlConf)
        }

        // Path breaks ties between equal sizes, so the order is deterministic.
        if (!preserveInsertionOrder && !optimizeSpec.preserveInsertionOrderAllowCompactionAcrossLargeFiles) {
          // When we don't run with preserveInsertionOrder=true, order files by partition and size.
          df.orderBy("partition", "size", "path")
        } else {
          optimizeStats.preserveInsertionOrder = true
          // Sort columns come from InsertionOrderUtils; only insertionTime is reversed, and only
          // when latest-data-first is on.
          val columns = InsertionOrderUtils.addFileSqlSortColumns.map { columnName =>
            // Latest data first when configured.
            if (columnName == "insertionTime" && sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_LATEST_DATA_FIRST)) {
              col(columnName).desc
            } else {
              col(columnName)
            }
          }
          // Take the insertion time from the tags if present, else the modification time in
          // microseconds.
          df = df.withColumn("insertionTime",
            coalesce(try_element_at(col("tags"), AddFile.Tags.INSERTION_TIME.name).cast("BIGINT"),
              col("modificationTime") * 1000))
          // Example: a file without the tag and modificationTime 1700 sorts with insertionTime
          // 1700000; a tag value is cast to BIGINT and used as is.
          df.orderBy(columns: _*)
        }
      }
    }

    // Yields (AddFile, record counts) pairs; this result is what the returned iterator's close
    // closes.
    val result = snapshot.getFilesAndNumRecords(candidateDf)
    // Record and size filtering applies only to incremental runs that don't preserve insertion
    // order; all other runs pass every file through.
    val shouldFilterFilesByNumRecords = optimizeSpec.isIncremental && !preserveInsertionOrder
    val filteredItrFiles0 =
      if (shouldFilterFilesByNumRecords) {

        val shouldFilterLargeFiles = optimizeSpec.isIncremental &&
          !preserveInsertionOrder
        // totalFilesSkipped grows as the stream is consumed. Example with minFileSize 100 MB,
        // maxRecordsPerFile 1000000 and maxDeletedRowsRatio 0.2: 400 MB with 70 of 100 records
        // live gives 280 MB and deleted ratio 0.3, so it is kept; with 90 live it gives 360 MB and
        // 0.1, so it is dropped.
        result.filter { f =>
          // Without a logical count, only raw size and physical count decide, and deleted rows
          // play no part.
          val shouldKeep = if (f._2.numLogicalRecords != null) {
            val logicalToPhysicalRecordsRatio = f._2.numLogicalRecords.toDouble / f._2.numPhysicalRecords.toDouble
            val logicalFileSize = (f._1.size * logicalToPhysicalRecordsRatio).toLong

            val areNumRecordsWithinLimit = f._2.numLogicalRecords < optimizeSpec.maxRecordsPerFile
            val isFileSizeWithinLimit = logicalFileSize < optimizeSpec.minFileSize || !shouldFilterLargeFiles
            val deletedRowsRatioExceedsThreshold = (1.0 - logicalToPhysicalRecordsRatio) >= optimizeSpec.maxDeletedRowsRatio
            // Always keeps files whose deleted rows ratio reaches the threshold. Otherwise, only
            // keeps files with fewer records than the limit.
            deletedRowsRatioExceedsThreshold || (areNumRecordsWithinLimit && isFileSizeWithinLimit)
          } else {
            (f._1.size < optimizeSpec.minFileSize || !shouldFilterLargeFiles) &&
              f._2.numPhysicalRecords < optimizeSpec.maxRecordsPerFile
          }

          if (!shouldKeep) {
            optimizeStats.totalFilesSkipped += 1
          }
          shouldKeep
        }
      } else {
        result
      }

    val objectMapper = new ObjectMapper()
    objectMapper.registerModule(DefaultScalaModule)

    // Files with a physical count get stats {"numRecords": n} written with Jackson; the require
    // fails if stats were already set.
    val filteredItrFiles = filteredItrFiles0.map { case (addFile, numRecords) =>
      if (numRecords.numPhysicalRecords != null) {
        // Store the computed physical record count as the file's stats.
        require(addFile.stats == null, "Stats expected to be set to null.")
        val newStats = objectMapper.writeValueAsString(
          Map("numRecords" -> numRecords.numPhysicalRecords)
        )
        addFile.copy(stats = newStats) -> numRecords
      } else {
        addFile -> numRecords
      }
    }

    // Incremental pre-Z-order compaction runs the stream through the configured Z-cube merge
    // strategy; otherwise files are wrapped unchanged.
    val itr = if (optimizeSpec.compactBeforeZOrder && optimizeSpec.isIncremental) {
      val zCubeMergeStrategy = getZCubeMergeStrategy(sqlConf)
      zCubeMergeStrategy(filteredItrFiles.map {
        case (addFile, numRecords) =>
          AddFileWithNumRecords(addFile, numRecords.numPhysicalRecords, numRecords.numLogicalRecords)
      }, sqlConf)
    } else {
      filteredItrFiles.map {
        case (addFile, numRecords) =>
          AddFileWithNumRecords(
            addFile,
            numPhysicalRecords = numRecords.numPhysicalRecords,
            numLogicalRecords = numRecords.numLogicalRecords
          )
      }
    }
    // Closing the returned iterator closes the underlying file iterator.
    new Iterator[AddFileWithNumRecords] with Closeable {
      // Iterates the final mapped stream but closes the snapshot result underneath it.
      override def hasNext: Boolean = itr.hasNext
      override def next(): AddFileWithNumRecords = itr.next
      override def close(): Unit = result.close()
    }
  }

  /**
   * True when a deletion vector exists but the physical count is unknown, so no ratio can be
   * checked, or when the deleted ratio exceeds the limit; a missing ratio counts as 0. Example:
   * limit 0.1 with 15 of 100 rows deleted gives true.
   */
  def shouldCompactBecauseOfDeletedRows(
      file: AddFile,
      optimizeSpec: OptimizeSpec): Boolean = {
    (file.deletionVector != null && file.numPhysicalRecords.isEmpty) ||
      file.deletedToPhysicalRecordsRatio.getOrElse(0d) > optimizeSpec.maxDeletedRowsRatio
  }

  /**
   * Turns bins into batches of at most filesPerBatch CompactionTasks. taskBuffer and usedBins
   * persist across flatMap calls, so the result is stateful and single-use. Example with
   * filesPerBatch 2 and three bins: the third bin flushes [t1, t2] before buffering t3, and t3 is
   * flushed alone once the source has no more files.
   */
  def binPackTasksForCompactionOrPurge(
      operation: DeltaOperations.OptimizeOrReorg,
      optimizeSpec: OptimizeSpec,
      binPackedFilesIterator: BinPackingIterator,
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker): Iterator[OptimizeBatch] = {
    val taskBuffer = ArrayBuffer[CompactionTask]()
    var usedBins = 0

    binPackedFilesIterator.flatMap { bin =>
      val resultTasks = ArrayBuffer[Seq[CompactionTask]]()

      // Single-file bins are skipped unless purging or the file has enough deleted rows; the
      // permit is released and the file counts as skipped.
      if (bin.size == 1 && !optimizeSpec.purgeOnly
          && !shouldCompactBecauseOfDeletedRows(bin.head, optimizeSpec)) {
        // A bin of 1 means this bin was optimal as selected by BinPackingIterator, so we skip it.
        // However, in purge mode, we still need to generate a CompactionTask to coalesce the
        // deletion vector.
        tracker.releasePermits(1)
        optimizeStats.totalFilesSkipped += 1
      } else if (moreBinsAllowed(optimizeSpec, usedBins)) {
        // Flush the buffered tasks once a batch is full.
        if (taskBuffer.length >= optimizeSpec.filesPerBatch) {
          resultTasks += taskBuffer.toVector
          taskBuffer.clear()
        }
        // Empty bins create no task and don't count toward maxCompactionTasksAllowed.
        if (bin.nonEmpty) {
          usedBins += 1
          taskBuffer.append(
            CompactionTask(
              bin,
              Some(optimizeSpec),
              optimizeSpec.bypassDeltaCacheOnMiss))
        }
      } else {
        // if we're not taking this batch, make sure to release the taken permits
        tracker.releasePermits(bin.size)
      }
      // Flush the current buffer even if it's not full when there are no more files or bins,
      // or when the tracker asks to execute early.
      if ((!binPackedFilesIterator.hasMoreFiles ||
        !moreBinsAllowed(optimizeSpec, usedBins) || tracker.executeBatchEarly)
        && taskBuffer.nonEmpty) {
        // Final flush when the source is exhausted, the task limit is reached or the tracker asks
        // for early execution; one bin can therefore emit up to two batches.
        resultTasks += taskBuffer.toVector
        taskBuffer.clear()
      }
      // Each buffered group becomes an OptimizeBatch with empty tag maps.
      resultTasks.map { tasks =>
        OptimizeBatch(tasks, Map.empty, Map.empty, operation)
      }
    }
  }

  /**
   * No configured limit means unlimited bins; otherwise used bins are compared with
   * maxCompactionTasksAllowed.
   */
  private def moreBinsAllowed(optimizeSpec: OptimizeSpec, usedBins: Int): Boolean = {
    optimizeSpec.maxCompactionTasksAllowed.isEmpty ||
      usedBins < optimizeSpec.maxCompactionTasksAllowed.get
  }

  /**
   * Candidates are the snapshot's files with deduplicated stats, filtered by the partition
   * predicates and given a partition directory string for grouping and ordering.
   */
  private def getFilesToCompactIterator(
      operation: DeltaOperations.OptimizeOrReorg,
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      partitionPredicates: Seq[Expression],
      optimizeSpec: OptimizeSpec,
      optimizeStats: OptimizeStats): Iterator[AddFileWithNumRecords] with Closeable = {
    val partitionSchema = txn.metadata.partitionSchema
    val candidateFiles = DeltaLog.filterFileList(
      txn.metadata.partitionSchema,
      txn.snapshot.withStatsDeduplicated,
      partitionPredicates)
    val filesWithPartitionDf = candidateFiles
      .withColumn("partition", AutoCompact.partitionDirectory(partitionSchema)(col("partitionValues")))
    getFilesIteratorFromDfForCompaction(
      txn.snapshot, filesWithPartitionDf, sqlConf, optimizeSpec, operation, optimizeStats)
  }

  /**
   * Exposes only each element's AddFile; close casts the source to Closeable, so the source must
   * be one, as getFilesToCompactIterator's result is.
   */
  private def convertToAddFileIterator(
      filesToCompactItr: Iterator[AddFileWithNumRecords]): Iterator[AddFile] with Closeable = {
    new Iterator[AddFile] with Closeable {
      override def hasNext: Boolean = filesToCompactItr.hasNext
      override def next(): AddFile = filesToCompactItr.next().addFile
      override def close(): Unit = filesToCompactItr.asInstanceOf[Closeable].close()
    }
  }

  /**
   * Both returned iterators draw on one source: the insertion-order packer consumes it, and the
   * AddFile view exists so the caller can close it.
   */
  private def prepareInsertionOrderPreservedWriteAmplificationReducedIterator(
      operation: DeltaOperations.OptimizeOrReorg,
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      partitionPredicates: Seq[Expression],
      optimizeSpec: OptimizeSpec,
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker)
  : (Iterator[AddFile] with Closeable, Iterator[Seq[AddFile]]) = {
    val filesToCompactItr = getFilesToCompactIterator(
      operation, txn, sqlConf, partitionPredicates, optimizeSpec, optimizeStats)
    val binPackedFilesItr = new InsertionOrderPreservedBinPacker(
      filesToCompactItr.asJava,
      optimizeSpec,
      optimizeStats, tracker)

    val closeableFilesItr = convertToAddFileIterator(filesToCompactItr)
    (closeableFilesItr, binPackedFilesItr)
  }

  /**
   * Same sharing: the BinPackingIterator consumes filesToCompactItr and the returned view is what
   * gets closed; maxFileSize is the bin bound and minFileSize the eligibility bound.
   */
  private def prepareBinPackingIterator(
      operation: DeltaOperations.OptimizeOrReorg,
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      partitionPredicates: Seq[Expression],
      optimizeSpec: OptimizeSpec,
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker)
  : (Iterator[AddFile] with Closeable, BinPackingIterator) = {
    val filesToCompactItr = getFilesToCompactIterator(
      operation, txn, sqlConf, partitionPredicates, optimizeSpec, optimizeStats)
    val binPackedFilesItr = new BinPackingIterator(
      filesToCompactItr,
      optimizeSpec.maxFileSize,
      optimizeSpec.minFileSize,
      optimizeSpec.maxDeletedRowsRatio,
      maxFileBinRecords = Some(optimizeSpec.maxRecordsPerFile),
      reCompactionEligibilityFraction = optimizeSpec.recompactionEligibilityFraction,
      optimizeStats,
      tracker,
      optimizeSpec.purgeOnly)
    val closeableFilesItr = convertToAddFileIterator(filesToCompactItr)
    (closeableFilesItr, binPackedFilesItr)
  }

  /**
   * Produces the batches for time-capped compaction, either with the insertion-order preserving
   * bin packer or with plain bin packing, depending on the optimize spec.
   */
  private def autoCompactionBatchProducer(
      operation: DeltaOperations.OptimizeOrReorg,
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      partitionPredicates: Seq[Expression],
      optimizeSpec: OptimizeSpec,
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker =
      FileMetadataMaterializationTracker.noopTracker)
  : (Iterator[AddFile] with Closeable, OptimizeBatchProducer) = FrameProfiler.record("optimize", "autoCompactionBatchProducer") {
    // The spec chooses between the insertion-order preserving packer and plain bin packing;
    // OptimizeBatchProducer then turns the bins into batches.
    val (closeableFileItr, binPackedFilesIterator) =
      if (optimizeSpec.preserveInsertionOrderAndReduceWriteAmplification) {
      prepareInsertionOrderPreservedWriteAmplificationReducedIterator(
        operation, txn, sqlConf, partitionPredicates, optimizeSpec, optimizeStats, tracker)
    } else {
      prepareBinPackingIterator(
        operation,
        txn,
        sqlConf,
        partitionPredicates,
        optimizeSpec,
        optimizeStats,
        tracker)
    }

    val batches = new OptimizeBatchProducer(
      operation,
      binPackedFilesIterator,
      optimizeSpec,
      optimizeStats,
      tracker)
    (closeableFileItr, batches)
  }

  /**
   * Compaction or purge: BinPackingIterator bins become CompactionTask batches, and the file
   * iterator comes back for closing after execution.
   */
  private def binPackForCompaction(
      operation: DeltaOperations.OptimizeOrReorg,
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      partitionPredicates: Seq[Expression],
      optimizeSpec: OptimizeSpec,
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker =
      FileMetadataMaterializationTracker.noopTracker)
  : (Iterator[AddFile] with Closeable, Iterator[OptimizeBatch]) = FrameProfiler.record("optimize", "binPackForCompaction") {
    val (closeableFilesIter, binPackedFilesIterator) = prepareBinPackingIterator(
      operation,
      txn,
      sqlConf,
      partitionPredicates,
      optimizeSpec,
      optimizeStats,
      tracker)

    val batches = binPackTasksForCompactionOrPurge(
      operation,
      optimizeSpec,
      binPackedFilesIterator,
      optimizeStats,
      tracker)
    (closeableFilesIter, batches)
  }

  /**
   * Utility methods to group seq of elements into bins in a greedy way.
   *
   * @param elements  sequence of elements to be binned
   * @param sizeGetter   method to get the size from `I`
   * @param valueGetter  method to get the value of the element to be put into the bins of type `V`
   * @param maxBinSize maximum weight of any bin
   * @tparam I  type of element in the input `elements`
   * @tparam V  type of value to return for elements grouped into bins
   */
  def binPackBySize[I, V](
      elements: Seq[I],
      sizeGetter: I => Long,
      valueGetter: I => V,
      maxBinSize: Long,
      isSoftMax: Boolean = false): Seq[Seq[V]] = {
    // Greedy packing over elements sorted by ascending size; a bin closes when the next element
    // would push it past maxBinSize or, with isSoftMax, once it has reached maxBinSize. Example:
    // sizes 8, 3, 5 and max 10 sort to 3, 5, 8; 3 and 5 share a bin, 8 would make 16, so the
    // result is [[3, 5], [8]]. An element over the max gets its own bin; empty input yields none.
    val bins = ArrayBuffer[Seq[V]]()
    val currentBin = ArrayBuffer[V]()
    var currentBinSize = 0L
    // Sort the elements before assigning them into bins to reduce fragmentations
    elements.sortBy(sizeGetter).foreach { element =>
      val size = sizeGetter(element)
      val current = currentBinSize
      if ((isSoftMax && current >= maxBinSize)
        || size + current > maxBinSize) {
        if (currentBin.nonEmpty) {
          bins += currentBin.toVector
          currentBin.clear()
        }
        currentBin += valueGetter(element)
        currentBinSize = size
      } else {
        currentBin += valueGetter(element)
        currentBinSize += size
      }
    }
    if (currentBin.nonEmpty) {
      bins += currentBin.toVector
    }
    bins
  }

  /**
   * Either boxed count may be null.
   */
  case class AddFileWithNumRecords(
      addFile: AddFile,
      numPhysicalRecords: java.lang.Long,
      numLogicalRecords: java.lang.Long) {

    /**
     * Example: 1000 bytes with 75 of 100 records live gives 750.
     */
    def estLogicalFileSize: Long = (addFile.size * logicalToPhysicalRecordsRatio).toLong
    /**
     * Either count null (typed patterns don't match null) or a physical count of 0 gives 1.0, so
     * unknown counts mean no deleted rows.
     */
    def logicalToPhysicalRecordsRatio: Double =
      (numLogicalRecords, numPhysicalRecords) match {
        case (numLogicalRecs: java.lang.Long, numPhyRecs: java.lang.Long) if numPhyRecs != 0 =>
          numLogicalRecs.toDouble / numPhyRecs.toDouble

        case _ => 1.0d
      }
    def deletedToPhysicalRecordsRatio: Double =
      1.0 - logicalToPhysicalRecordsRatio
  }

  object AddFileWithNumRecords {
    /**
     * Missing counts become 0, which the ratio treats as unknown (1.0).
     */
    def createFromFile(file: AddFile): AddFileWithNumRecords = {
      val numPhysicalRecords = file.numPhysicalRecords.getOrElse(0L)
      val numLogicalRecords = file.numLogicalRecords.getOrElse(0L)
      AddFileWithNumRecords(file, numPhysicalRecords, numLogicalRecords)
    }
  }

  /**
   * Lazily groups the ordered file stream into bins with OptimizeFileBinBuilder, taking one
   * materialization permit per file before packing it and counting partitions visited; hasNext
   * builds the next bin and next hands it over.
   */
  class BinPackingIterator(
      source: Iterator[AddFileWithNumRecords],
      maxFileBinSizeInBytes: Long,
      maxEligibleFileSizeInBytes: Long,
      maxDeletedRowsRatio: Double,
      maxFileBinRecords: Option[Long],
      reCompactionEligibilityFraction: Option[Double],
      optimizeStats: OptimizeStats,
      tracker: FileMetadataMaterializationTracker,
      purgeOnly: Boolean = false)
    extends Iterator[Seq[AddFile]] {

    private val fileBinBuilder = new OptimizeFileBinBuilder(
      maxFileBinSizeInBytes,
      maxEligibleFileSizeInBytes,
      maxDeletedRowsRatio,
      maxFileBinRecords,
      reCompactionEligibilityFraction,
      false,
      false,
      purgeOnly)

    /**
     * Bin built by hasNext and not yet returned by next; null means none is pending.
     */
    private var lastBin: Seq[AddFile] = _
    private var lastPartitionKeyVisitedForStats: Map[String, String] = _
    /**
     * Buffered so the head file can be inspected and left in place when it doesn't fit.
     */
    private val sourcePeekableItr = source.buffered
    /**
     * Marks that the head file already holds a permit; a file that didn't fit stays at the head
     * for the next bin and must not take a second permit.
     */
    private var acquiredPermit: Boolean = false
    /**
     * Read by the batch builder to flush its buffer once the source is drained.
     */
    def hasMoreFiles: Boolean = sourcePeekableItr.hasNext

    /**
     * Counts partition changes, not distinct partitions: a partition reappearing after another is
     * counted again, and empty partition values are never counted.
     */
    private def updateOptimizeStats(fileWithRecords: AddFileWithNumRecords): Unit = {
      // The files come ordered by partition; count each new non-empty partition.
      val partitionValues = fileWithRecords.addFile.partitionValues
      if (lastPartitionKeyVisitedForStats != partitionValues) {
        if (partitionValues != Map.empty) {
          optimizeStats.numPartitionsOptimized += 1
        }
      }
      lastPartitionKeyVisitedForStats = partitionValues
    }

    private def createBin(): Seq[AddFile] = {
      // A new allocator is created for every bin.
      val taskLevelPermitAllocator = tracker.createTaskLevelPermitAllocator()
      while (sourcePeekableItr.hasNext) {
        val fileWithRecords = sourcePeekableItr.head

        if (!acquiredPermit) {
          taskLevelPermitAllocator.acquirePermit()
          acquiredPermit = true
        }

        // When the file doesn't fit and the builder holds files, those files are emitted and this
        // file stays unconsumed at the head, keeping its permit.
        if (!fileBinBuilder.packFileIfPossible(fileWithRecords) && !fileBinBuilder.isEmpty) {
          // bin is full, emit it
          val fileBin = fileBinBuilder.materialize.map(_.addFile)
          assert(fileBinBuilder.isPristine)
          return fileBin
        }
        updateOptimizeStats(fileWithRecords)
        sourcePeekableItr.next()
        acquiredPermit = false
        // If the builder is still empty after this file, the file is returned as a bin of its own,
        // which the batch builders may then skip.
        if (fileBinBuilder.isEmpty) {
          // the builder holds nothing after this file, so emit the file on its own
          fileBinBuilder.clear()
          assert(fileBinBuilder.isPristine)
          return Seq(fileWithRecords.addFile)
        }
      }
      // Source drained: a partial bin is still emitted, and null tells hasNext there are no more
      // bins.
      if (!fileBinBuilder.isEmpty) {
        // ended with less-than-ideal bin; but still emit the bin.
        fileBinBuilder.materialize.map(_.addFile)
      } else {
        // iterator consumed and no more bins.
        null
      }
    }

    /**
     * Builds at most one bin ahead; repeated calls before next return the same pending bin.
     */
    override def hasNext: Boolean = {
      if (lastBin == null) {
        lastBin = createBin()
      }
      lastBin != null
    }

    /**
     * Returns null when no bin is pending, so callers call hasNext first.
     */
    override def next(): Seq[AddFile] = {
      val nextBin = lastBin
      lastBin = null
      nextBin
    }
  }

  /**
   * An unknown strategy name fails with DeltaErrors.unsupportedStrategyName.
   */
  def getZCubeMergeStrategy(sqlConf: SQLConf): ZCubeMergeStrategy = {
    val zCubeMergeStrategyName = sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MERGE_STRATEGY)
    ZCubeMergeStrategy.getByName(zCubeMergeStrategyName)
      .getOrElse {
        throw DeltaErrors.unsupportedStrategyName(zCubeMergeStrategyName)
      }
  }

  def getMultiDimensionClusteringCurveType(
      txn: OptimisticTransaction,
      clusteringColumns: Seq[String],
      sqlConf: SQLConf): String = {
    // "kdtree" becomes "hilbert" when KdTreeClustering rules it out for these columns; any other
    // value is returned unchanged.
    val curve = sqlConf.getConf(DatabricksSQLConf.MDC_SPACE_FILLING_CURVE)
    curve match {
      case "kdtree" if !KdTreeClustering.shouldUseKdTree(clusteringColumns, txn, sqlConf) =>
        // fall back to hilbert curve when kd-tree clustering can't be used.
        "hilbert"
      case _ =>
        curve
    }
  }

  def binPackForIncrementalClustering(
      txn: OptimisticTransaction,
      sqlConf: SQLConf,
      operation: DeltaOperations.Optimize,
      candidateFiles: Dataset[AddFile],
      maxFileSize: Long): (SparkResult[AddFile], Iterator[OptimizeBatch]) = {
    // The candidates are collected first; the caller closes this SparkResult after execution.
    val result = candidateFiles.collectResult()
    // The kd-tree is read from table metadata when stored there, otherwise built from the table
    // data with about one partition per maxFileSize of candidate bytes. Example: 5 GB over 1 GB
    // gives 5; under 1 GB gives 1.
    val initialKdTreeMetadata = txn.snapshot.metadata.configuration
      .get(com.nortevik.sql.io.skipping.KdTreeMetadataSerializer.CLUSTERING_METADATA_PROP)
      .map(com.nortevik.sql.io.skipping.KdTreeMetadataSerializer.deserialize)
      .getOrElse {
        val relation = txn.deltaLog.createRelation(Nil, Some(txn.snapshot))
        val df = Dataset.ofRows(candidateFiles.sparkSession, LogicalRelation(relation))
        val totalSize = candidateFiles.agg(sum("size")).first().getLong(0)
        val approxNumPartitions = Math.max(1L, totalSize / maxFileSize).toInt
        val dummyMetrics = com.nortevik.sql.io.skipping.KdTreeMetrics()
        com.nortevik.sql.io.skipping.KdTreeClustering
          .createKdTreeForDf(
            df,
            operation.zOrderBy.map(df(_)),
            approxNumPartitions,
            df.count(),
            dummyMetrics)._1
      }

    val classifier = new com.nortevik.sql.io.skipping.SimpleClassifier(
      txn,
      operation.zOrderBy)
    // The classifier prepares the tree for this optimize, and the optimizer turns it into the
    // batches returned.
    val classifiedKdTree = classifier.classifyForOptimize(initialKdTreeMetadata)
    val optimizer = new com.nortevik.sql.io.skipping.SimpleOptimizer(
      txn, sqlConf, operation, maxFileSize)
    (result, optimizer.execute(classifiedKdTree))
  }

  /**
   * Bin pack the candidate files for ZOrderBy. In full mode all candidate files are considered;
   * in incremental mode the configured ZCube merge strategy picks the files, and single-file bins
   * that are not larger than the max file size are skipped.
   */
  def binPackForZOrder(
      operation: DeltaOperations.OptimizeOrReorg,
      curve: String,
      metadata: Metadata,
      candidateFiles: Dataset[AddFile],
      isIncremental: Boolean,
      maxFileSize: Long,
      filesPerBatch: Int,
      maxDeletedRowsRatio: Double,
      sqlConf: SQLConf,
      zOrderMetrics: ZOrderMetrics = null,
      optimizeStats: OptimizeStats = OptimizeStats(),
      tracker: FileMetadataMaterializationTracker = FileMetadataMaterializationTracker.noopTracker)
  : (SparkResult[AddFile], Iterator[OptimizeBatch]) = {
    // Z-order columns are required; the mode string lists the type names of matching schema
    // columns in schema order, e.g. ZOrder(integer, string).
    val zOrderBy = operation.zOrderBy
    require(zOrderBy.nonEmpty)
    optimizeStats.optimizeMode = s"ZOrder(${
      metadata.schema
        .filter(c => zOrderBy.contains(c.name))
        .map(_.dataType.typeName)
        .mkString(", ")
    })"
    val zCubeMergeStrategy = getZCubeMergeStrategy(sqlConf)
    // The larger of the target and minimum cube sizes serves as both the bin size and the
    // eligibility bound below.
    val targetCubeSize =
      math.max(sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_TARGET_CUBE_SIZE),
        sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MIN_CUBE_SIZE))
    val filesWithPartition = candidateFiles
      .withColumn("partition",
        AutoCompact.partitionDirectory(metadata.partitionSchema)(col("partitionValues")))
    // Sorting by partition, then Z-cube id with nulls first, puts untagged files of a partition
    // before its cubes and keeps each cube's files together.
    val orderCols =
      Seq(col("partition"),
          try_element_at(col("tags"), AddFile.Tags.ZCUBE_ID.name))
    // Count the distinct (partition, zCubeId) pairs.
    val countDistinctOrderCols = filesWithPartition
      .sparkSession
      .sparkContext
      .withCallSite("Counting partitions and existing ZORDERed files") {
        // Counting runs a Spark job before the files are collected.
        filesWithPartition.select(orderCols: _*).distinct().count()
      }
    // With a single distinct (partition, zCubeId) pair there is nothing to sort.
    val orderedDf = if (countDistinctOrderCols == 1) {
      // A single distinct pair means any order is as good, so the sort is skipped.
      filesWithPartition
    } else {
      filesWithPartition.orderBy(orderCols.map(_.asc_nulls_first): _*)
    }

    val sortedFiles = orderedDf
      .sparkSession
      .sparkContext
      .withCallSite("Collecting files for ZORDER optimization") {
        // Collected to the driver and returned so the caller closes it.
        orderedDf.as[AddFile].collectResult()
      }
    val sortedFilesIterator = sortedFiles.iterator.asScala
      .map { file =>
        // Every file counts as skipped at first; the -1 for files that come out of the selection
        // below leaves only unselected files counted.
        optimizeStats.totalFilesSkipped += 1
        if (zOrderMetrics != null) {
          zOrderMetrics.inputStats.updateStats(file)
        }
        file
      }
    // Incremental mode passes the stream through ZCube.resetDifferentZCubing and the merge
    // strategy; full mode takes every file.
    val filesToZOrder = (if (isIncremental) {
      // The configured ZCube merge strategy picks the subset of candidate files to
      // incrementally ZOrder.
      zCubeMergeStrategy(
        ZCube.resetDifferentZCubing(sortedFilesIterator, zOrderBy)
          .map(AddFileWithNumRecords.createFromFile),
        sqlConf)
    } else {
      sortedFilesIterator.map(AddFileWithNumRecords.createFromFile)
    }).map { fileWithStats =>
      optimizeStats.totalFilesSkipped -= 1
      fileWithStats
    }

    // Z-order bins use the cube size for both limits and have no record limit.
    val binPackedFilesIterator = new BinPackingIterator(
      filesToZOrder,
      targetCubeSize,
      targetCubeSize,
      maxDeletedRowsRatio,
      maxFileBinRecords = None,
      reCompactionEligibilityFraction = None,
      optimizeStats,
      tracker)
    val taskIterator = binPackedFilesIterator.flatMap { files =>
      // The task's output file count is its size over maxFileSize, at least 1: 2.5 GB over a 1 GB
      // max gives 2, and 300 MB gives 1.
      val totalSize = files.foldLeft(0L) { (a, b) => a + b.estLogicalFileSize.getOrElse(b.size) }
      val approxNumFiles = Math.max(1L, totalSize / maxFileSize).toInt
      // an empty bin gets no partition values
      val task = if (files.isEmpty) {
        ZOrderOptimizeTask(files, Map.empty[String, String], zOrderBy, approxNumFiles, curve)
      } else {
        ZOrderOptimizeTask(files, files.head.partitionValues, zOrderBy, approxNumFiles, curve)
      }
      // Incremental runs keep empty bins, multi-file bins and single files larger than
      // maxFileSize; other single-file bins release their permit and count as skipped.
      if (isIncremental) {
        // skip single-file bins whose file isn't larger than the max file size
        if (task.files.isEmpty || (task.files.size > 1 ||
          (task.files.size == 1 && task.files.head.size > maxFileSize))) {
          Some(task)
        } else {
          tracker.releasePermits(1)
          optimizeStats.totalFilesSkipped += 1
          None
        }
      } else {
        // Full ZOrder should process all bins
        Some(task)
      }
    }.map { zOrderCube =>
      // Output stats cover the files of each task that survives, one cube per task.
      if (zOrderMetrics != null) {
        zOrderCube.files.foreach(file => zOrderMetrics.outputStats.updateStats(file))
        zOrderMetrics.numOutputCubes += 1
      }
      zOrderCube
    }

    // File tags record the curve only when the record-curve conf is on; usage tags always carry
    // it.
    val curveTags =
      if (sqlConf.getConf(DatabricksSQLConf.MDC_RECORD_CURVE)) {
        Map(ZCubeInfo.ZORDER_CURVE -> curve)
      } else {
        Map.empty[String, String]
      }

    val usageTags = Map(TAG_MDC_CURVE -> curve)

    // Tags are rebuilt for each batch from the Z-order columns plus the curve tags.
    def batchTags()
        = ZCubeInfo.toAddFileTags(ZCubeInfo(zOrderBy)) ++ curveTags

    // Unpartitioned tables get one task per batch, with filesPerBatch not applied.
    if (metadata.partitionColumns.isEmpty) {
      // Unpartitioned tables get one task per batch.
      val batches = taskIterator.map { task =>
        OptimizeBatch(Seq(task), batchTags(), usageTags, operation)
      }

      (sortedFiles, batches)
    } else {
      // Partitioned tables: greedy batches with at most one task per partition and at most
      // filesPerBatch output files unless one task alone exceeds it. Example, filesPerBatch 10 and
      // tasks A(p1, 4), B(p1, 3), C(p2, 5), D(p3, 2): A in, B set aside, C in (9), D would make
      // 11, so [A, C] is emitted, B re-queued, and then [D, B] follows.
      val batches = new Iterator[OptimizeBatch] {
        private val discardQueue = new MutableQueue[ZOrderOptimizeTask]()
        private val taskQueue = new MutableQueue[ZOrderOptimizeTask]()
        private val bin = new ArrayBuffer[ZOrderOptimizeTask]()
        private var binSize = 0
        // Partitions already picked for the current bin.
        private val partitionsPicked = new MutableHashSet[Map[String, String]]
        private var currentBatch: OptimizeBatch = _

        private def addToBin(task: ZOrderOptimizeTask): Unit = {
          partitionsPicked.add(task.partition)
          bin += task
          binSize += task.numOutputFiles
        }

        // Emits the bin and resets state; set-aside tasks move to taskQueue, which is drained
        // before the iterator, and an empty bin yields null.
        private def finalizeBatch(): OptimizeBatch = {
          var batch: OptimizeBatch = null
          if (bin.nonEmpty) {
            batch = OptimizeBatch(bin.toVector, batchTags(), usageTags, operation)
            bin.clear()
            partitionsPicked.clear()
            binSize = 0

            if (discardQueue.nonEmpty) {
              taskQueue.enqueue(discardQueue.dequeueAll(_ => true): _*)
            }
          }
          batch
        }

        // Keeps adding tasks until the tracker asks for early execution, returning sooner when
        // tasks run out or the file budget would overflow.
        private def createBatch(): OptimizeBatch = {
          var nextTask: ZOrderOptimizeTask = null
          do {
            if (taskQueue.nonEmpty || taskIterator.hasNext) {
              // we take the next task either from the explicitly enqueued entries or from the
              // iterator. In case we need to discard the task, we add it to a separate queue.
              // Once we finish the selection, we add the files in discardQueue back to taskQueue
              // so we can form a new batch with them.
              nextTask =
                if (taskQueue.nonEmpty) taskQueue.dequeue() else taskIterator.next()
            } else {
              return finalizeBatch()
            }

            // The partition is already in this bin, so the task is set aside and retried after the
            // bin is emitted.
            if (partitionsPicked.contains(nextTask.partition)) {
              // if partition overlaps with another already-selected zCube then skip this task
              discardQueue.enqueue(nextTask)
            } else if (binSize + nextTask.numOutputFiles > filesPerBatch) {
              // The overflowing task opens the next bin once the current one is emitted.
              val batch = finalizeBatch()
              addToBin(nextTask)
              return batch
            } else {
              addToBin(nextTask)
            }
          } while (!tracker.executeBatchEarly)

          // Early execution: emit the bin, else one set-aside task, else the last task on its own.
          if (bin.nonEmpty) {
            finalizeBatch()
          } else if (discardQueue.nonEmpty) {
            // emit one discarded task at a time
            val ret = discardQueue.dequeue()
            OptimizeBatch(Seq(ret), batchTags(), usageTags, operation)
          } else {
            // Nothing was binned; emit the last task on its own.
            OptimizeBatch(Seq(nextTask), batchTags(), usageTags, operation)
          }
        }

        // A null from createBatch with a non-empty bin still flushes that bin, so no task is left
        // behind at the end.
        override def hasNext: Boolean = {
          if (currentBatch == null) {
            currentBatch = createBatch()
            if (currentBatch == null && bin.nonEmpty) {
              currentBatch = finalizeBatch()
            }
          }
          currentBatch != null
        }

        // Returns null when no batch is pending, so callers call hasNext first.
        override def next(): OptimizeBatch = {
          val r = currentBatch
          currentBatch = null
          r
        }
      }

      (sortedFiles, batches)
    }
  }
}

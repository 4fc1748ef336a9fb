/*
 * Walks a finished query's executed Spark plan, including subqueries, cached plans and reused
 * subplans, to find file scans and any filter sitting directly above each one. reportUsage is the
 * entry point: it skips streaming executions that have a parent execution and queries that fail
 * analysis, builds one ScanReport per scan shaped by the kind of file index it reads, and records
 * it as a file-scan product event tagged with the job group id. For Delta-sourced scans it then
 * pushes scan time, sizes, per-partition counts and the snapshot's file size histogram to the
 * metastore client when auto-maintenance tracking applies. Row data source and Hive scans are
 * reported last through a separate path that carries only their type and metrics.
 */
package com.nortevik.sql.transaction.tahoe.metering

import java.util.Locale
import java.util.concurrent.TimeUnit

import scala.collection.mutable
import scala.util.control.NonFatal

import com.nortevik.photon.{PhotonAdapter, PhotonFilterExec, PhotonParquetFileScanExec}
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.transaction.tahoe.PartitionInfo
import com.nortevik.sql.transaction.tahoe.commands.merge.TahoeFileIndexStoringMatchedFiles
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex}
import com.nortevik.sql.transaction.tahoe.perf.ReusedStaticSubplan
import com.nortevik.sql.transaction.tahoe.stats.{DataSize, FileSizeHistogramUtils, PreparedDeltaFileIndex}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.nortevik.sql.util.AnnotationUtils
import org.apache.spark.SparkContext
import org.apache.spark.sql.catalyst.expressions.{And, Expression, ExpressionSet, PredicateHelper}
import org.apache.spark.sql.execution.{ColumnarToRowExec, FileSourceScanLike, FilterExec, InputAdapter, QueryExecution, RowDataSourceScanExec, SQLExecution, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanLikeEdge._
import org.apache.spark.sql.execution.FileSourceScanLikeFinalPartitionsEdge._
import org.apache.spark.sql.execution.FileSourceScanLikeMeteringEdge._
import org.apache.spark.sql.execution.SQLExecutionEdge.SQLExecutionObjectEdgeOps
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.columnar.InMemoryTableScanExec
import org.apache.spark.sql.execution.command.DDLUtils
import org.apache.spark.sql.execution.command.DDLUtilsEdge.DDLUtilsObjectEdgeOps
import org.apache.spark.sql.execution.datasources.{DataSourceStrategyEdge => DataSourceStrategy}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.SparkContextEdge._

/**
 * Records scan operations (query/dml) on a snapshot.
 */
object DeltaMetering extends DeltaLogging with AdaptiveSparkPlanHelper with PredicateHelper {

  /**
   * Collects the Scan nodes from a query plan. As queries may contain `InMemoryTableScanExec`
   * leaves, we recursively extract scans from cached query plans as well.
   */
  def collectScans(plan: SparkPlan): Seq[FileSourceScanLike] = {
    // collectWithSubqueries applies the partial function to every node, subquery plans included,
    // and each match yields a Seq that is flattened afterwards; nodes matching no case contribute
    // nothing. Cached and reused plans are recursed into explicitly because their scans are not
    // children of the outer plan.
    collectWithSubqueries(plan) {
      case f: FileSourceScanLike => Seq(f)
      case i: InMemoryTableScanExec =>
        collectScans(i.relation.cacheBuilder.cachedPlan)
      case r: ReusedStaticSubplan => collectScans(r.reusedPlan)
    }.flatten
  }

  /**
   * One entry per scan that has a filter directly above it (or is its own filter), holding the
   * condition to compare against the scan's data filters. The row count is the metric's value at
   * collection time.
   */
  case class FilterConditionOutputRows(
      filter: SparkPlan, // FilterExec, PhotonFilterExec or PhotonParquetFileScanExec
      condition: Expression,
      numOutputRows: Long
  )

  /**
   * Pairs each file scan with the filter directly above it, across row-based and Photon plan
   * shapes, or with None when there is none. Because collection visits both a filter and the scan
   * beneath it, the same scan can appear more than once, so the results are deduplicated below.
   */
  def collectScansAndFilters(
      plan: SparkPlan): Seq[(FileSourceScanLike, Option[FilterConditionOutputRows])] = {
    val allPairs = collectWithSubqueries(plan) {
      // A row-based filter reaches the scan through ColumnarToRowExec, either directly or through
      // one InputAdapter; any other child shape yields no pair.
      case filter @ FilterExec(_, c2r: ColumnarToRowExec) =>
        c2r.child match {
          case f: FileSourceScanLike =>
            Seq((f, Some(FilterConditionOutputRows(
              filter, filter.condition, filter.metrics("numOutputRows").value))))
          case ia: InputAdapter =>
            ia.child match {
              case f: FileSourceScanLike =>
                Seq((f, Some(FilterConditionOutputRows(
                  filter, filter.condition, filter.metrics("numOutputRows").value))))
              case _ =>
                Seq.empty
            }
          case _ => Seq.empty
        }
      case filter @ PhotonFilterExec(_, _, _, child) =>
        child match {
          case PhotonAdapter(f: FileSourceScanLike) =>
            Seq((f, Some(FilterConditionOutputRows(
              filter, filter.condition, filter.metrics("numOutputRows").value))))
          case f: PhotonParquetFileScanExec =>
            // When the scan also applies its own required data filters, both conditions are joined
            // so that the later comparison covers everything evaluated. Example: scan condition a
            // > 1 and filter b < 2 become And(a > 1, b < 2), which splitConjunctivePredicates
            // splits back into both predicates.
            val combinedCondition = if (f.requiredDataFilters.nonEmpty) {
              And(f.condition, filter.condition)
            } else {
              filter.condition
            }
            Seq((f, Some(FilterConditionOutputRows(
              filter, combinedCondition, filter.metrics("numOutputRows").value))))
          case f: FileSourceScanLike =>
            Seq((f, Some(FilterConditionOutputRows(
              filter, filter.condition, filter.metrics("numOutputRows").value))))
          case _ => Seq.empty
        }
      // A Photon scan with its own required data filters counts as its own filter and uses its own
      // output row metric.
      case f: PhotonParquetFileScanExec if f.requiredDataFilters.nonEmpty =>
        Seq((f, Some(FilterConditionOutputRows(
          f, f.condition, f.metrics("numOutputRows").value))))
      // Also reached for scans already paired under a filter, yielding a duplicate with None that
      // the dedup step discards.
      case f: FileSourceScanLike => Seq((f, None))
      case i: InMemoryTableScanExec => collectScansAndFilters(i.relation.cacheBuilder.cachedPlan)
      case r: ReusedStaticSubplan => collectScansAndFilters(r.reusedPlan)
    }.flatten

    // If there is a collision, return the pair with FilterConditionOutputRows.
    val uniquePairs = mutable.LinkedHashMap[FileSourceScanLike,
      Option[FilterConditionOutputRows]]()
    // An entry is written only while the stored value is absent or None, so a Some is never
    // replaced. Example: (s, None) then (s, Some(f)) keeps Some(f); (s, Some(f1)) then (s,
    // Some(f2)) keeps f1. The linked map keeps scans in the order first seen.
    allPairs.foreach { case (scan, parent) =>
      val prewrittenParentOpt = uniquePairs.get(scan)
      if (!prewrittenParentOpt.exists(_.nonEmpty)) {
        uniquePairs.update(scan, parent)
      }
    }
    uniquePairs.toSeq
  }

  /**
   * Strips only a trailing "Relation" from the simple class name. Example: JDBCRelation gives
   * "JDBC", lowercased to "jdbc".
   */
  def getScanTypeFromBaseRelation(relation: BaseRelation): String = {
    // The Relation suffix is redundant.
    relation.getClass.getSimpleName.replaceAll("Relation$", "").toLowerCase(Locale.ROOT)
  }

  /** Collects scan info on non file scans from a query plan */
  def collectNonFileScanInfo(plan: SparkPlan): Seq[ScanInfo] = {
    // Handles the scans that carry no file index; file scans are handled by collectScansAndFilters
    // instead.
    collectWithSubqueries(plan) {
      case r: RowDataSourceScanExec =>
        Seq(ScanInfo(
          getScanTypeFromBaseRelation(r.relation),
          r.metrics.mapValues(_.value),
          Map(TagDefinitions.TAG_DATA_SOURCE_RELATION_NAME -> r.relation.getClass.getCanonicalName)
        ))

      // Hive table scans are matched by class name.
      case h if h.getClass.getCanonicalName ==
        "org.apache.spark.sql.hive.execution.HiveTableScanExec" =>
        // Hive scans get the fixed type "hive" and no extra tags.
        Seq(ScanInfo("hive", h.metrics.mapValues(_.value), Map.empty))

      // Collect non file scans from cached relations
      case i: InMemoryTableScanExec => collectNonFileScanInfo(i.relation.cacheBuilder.cachedPlan)
      case r: ReusedStaticSubplan => collectNonFileScanInfo(r.reusedPlan)
    }.flatten
  }

  def reportUsageForNonFileScans(
      queryExecution: QueryExecution, jobGroupId: String): Unit = {
    val scanInfo = DeltaMetering.collectNonFileScanInfo(queryExecution.executedPlan)
    for (scan <- scanInfo) {
      // Non-file scans carry only their type and metrics; table id, path and the remaining fields
      // are left null or empty.
      val report = ScanReport(null, null,
        scan.scanType, Seq.empty, Seq.empty, Seq.empty, Map.empty,
        scan.metrics, None, null, null)

      recordProductEvent(
        MetricDefinitions.EVENT_FILE_SCAN,
        Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jobGroupId) ++ scan.additionalTags,
        blob = JsonUtils.toJson(report))
    }
  }

  /**
   * Report the scanned metrics.
   */
  def reportUsage(queryExecution: QueryExecution): Unit = {
    val spark = queryExecution.sparkSession
    // getLocalProperty returns null when no job group is set; that value is passed through
    // unchanged as the tag value.
    val jbGrpId = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)

    if (queryExecution.logical.isStreaming &&
      spark.sparkContext.getLocalProperty(SQLExecution.EXECUTION_ID_PARENT) != null) {
      // Skip streaming executions that run under a parent execution.
      return
    }

    try {
      // If analysis throws a non-fatal error, the method returns before collecting anything, so
      // not even non-file scans are reported.
      queryExecution.assertAnalyzed()
    } catch {
      case NonFatal(e) =>
        logDebug("Not running Delta Metering because the query failed during analysis.", e)
        return
    }
    val fileScansAndFilters = collectScansAndFilters(queryExecution.executedPlan)
    for ((scanExec, parentFilterOpt) <- fileScansAndFilters) {
      // Output rows of the parent filter, reported only when its deterministic condition
      // matches the given data filters exactly.
      def parentFilterOutputRows(dataFilters: ExpressionSet): Option[Long] = {
        // Yields the filter's output rows only when the filter's conjuncts, with attribute
        // references normalized to the scan's output, form the same ExpressionSet as the given
        // data filters and all are deterministic; otherwise, or when there is no parent filter,
        // None. Example: condition a > 1 AND b = 2 against data filters {a > 1, b = 2} gives
        // Some(rows); against {a > 1} alone it gives None.
        parentFilterOpt.map { parentFilter =>
          val normalizedCondition = DataSourceStrategy.normalizeExprs(
            splitConjunctivePredicates(parentFilter.condition), scanExec.output)
          dataFilters == ExpressionSet(normalizedCondition) &&
            normalizedCondition.forall(_.deterministic)
        }.collect { case true => parentFilterOpt.get.numOutputRows }
      }

      // The first matching case wins, so the generic TahoeFileIndex case only takes indexes that
      // the three earlier index kinds did not match.
      scanExec.relation.location match {
        case index: PreparedDeltaFileIndex =>
          val preparedScan = index.preparedScan
          val currentSnapshot = preparedScan.scannedSnapshot

          // Distinct column names referenced by the partition filters. Example: p = 1 and (p > 0
          // AND q = 'x') give p and q; order is not preserved through the Set.
          val usedPartitionColumns = preparedScan.partitionFilters
            .flatMap(expr => expr.references.map(ref => ref.name))
            .toSet
            .toSeq

          // The fullest report: data skipping type, all three filter lists,
          // total/partition/scanned sizes, scan duration merged into the exec metrics, and the
          // small-table and checkpoint cache flags.
          val report = ScanReport(
            currentSnapshot.metadata.id,
            index.path.toString,
            "delta-query",
            preparedScan.dataSkippingType.toString,
            preparedScan.partitionFilters.map(_.sql).toSeq,
            preparedScan.dataFilters.map(_.sql).toSeq,
            preparedScan.unusedFilters.map(_.sql).toSeq,
            Map(
              "total" -> preparedScan.total,
              "partition" -> preparedScan.partition,
              "scanned" -> preparedScan.scanned
            ),
            scanExec.metrics.mapValues(_.value) +
              ("scanDurationMs" -> preparedScan.scanDurationMs),
            index.versionScanned,
            AnnotationUtils.getAnnotationsCountFromSchema(scanExec.requiredSchema),
            usedPartitionColumns,
            usedPartitionColumns.size.toLong,
            currentSnapshot.metadata.partitionColumns,
            currentSnapshot.metadata.partitionColumns.size.toLong,
            FileSizeHistogramUtils.compress(
              scanExec.scanFileSizeHistogram),
            preparedScan.usingSmallTableCache,
            preparedScan.smallTableCacheHit,
            preparedScan.logReplaySkippedViaCRC,
            preparedScan.usingCheckpointStatsCache,
            preparedScan.checkpointStatsCacheRead,
            Map.empty,
            parentFilterOutputRows(preparedScan.dataFilters)
          )

          recordProductEvent(
            MetricDefinitions.EVENT_FILE_SCAN,
            Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jbGrpId) ++
              getCommonTags(index.deltaLog, currentSnapshot.metadata.id),
            blob = JsonUtils.toJson(report)
          )

        // Batch index: no filters are recorded, and the scanned size is the sum of the sizes of
        // the index's addFiles.
        case index: TahoeBatchFileIndex =>
          val report = ScanReport(
            index.metadata.id,
            index.path.toString,
            s"delta-${index.actionType}",
            Nil,
            Nil,
            Nil,
            Map(
              "total" -> DataSize(Some(index.snapshot.sizeInBytes)),
              "scanned" -> DataSize(Some(index.addFiles.map(_.size).sum))
            ),
            scanExec.metrics.mapValues(_.value),
            None,
            FileSizeHistogramUtils.compress(
              scanExec.scanFileSizeHistogram),
            AnnotationUtils.getAnnotationsCountFromSchema(scanExec.requiredSchema)
          )

          recordProductEvent(
            MetricDefinitions.EVENT_FILE_SCAN,
            Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jbGrpId) ++
              getCommonTags(index.deltaLog, index.metadata.id),
            blob = JsonUtils.toJson(report)
          )

        case files: TahoeFileIndexStoringMatchedFiles =>
          val currentSnapshot = files.optimisticTransaction.snapshot
          // None when no matching files have been recorded yet; a recorded but empty list gives
          // Some(0).
          val bytesCompressed = if (files.getLastMatchingFiles.nonEmpty) {
            Some(files.getLastMatchingFiles.get.map(_.size).sum)
          } else {
            None
          }
          val report = ScanReport(
            currentSnapshot.metadata.id,
            files.path.toString,
            "delta-storing-matched-files",
            files.getLastPartitionFilters.map(_.toString),
            files.getLastDataFilters.map(_.toString),
            Nil,
            Map(
              "total" -> DataSize(Some(currentSnapshot.sizeInBytes)),
              "scanned" -> DataSize(bytesCompressed)
            ),
            scanExec.metrics.mapValues(_.value),
            None,
            FileSizeHistogramUtils.compress(
              scanExec.scanFileSizeHistogram),
            AnnotationUtils.getAnnotationsCountFromSchema(scanExec.requiredSchema)
          )

          recordProductEvent(
            MetricDefinitions.EVENT_FILE_SCAN,
            Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jbGrpId) ++
              getCommonTags(files.deltaLog, currentSnapshot.metadata.id),
            blob = JsonUtils.toJson(report)
          )

        case index: TahoeFileIndex =>
          // The snapshot comes from the log rather than the index, so the table id and total size
          // reported are those of that snapshot; only the total size is given.
          val currentSnapshot = index.deltaLog.unsafeVolatileSnapshot
          val report = ScanReport(
            currentSnapshot.metadata.id,
            index.path.toString,
            "delta-unknown",
            Nil,
            Nil,
            Nil,
            Map("total" -> DataSize(Some(currentSnapshot.sizeInBytes))),
            scanExec.metrics.mapValues(_.value),
            None,
            FileSizeHistogramUtils.compress(
              scanExec.scanFileSizeHistogram),
            AnnotationUtils.getAnnotationsCountFromSchema(scanExec.requiredSchema)
          )

          recordProductEvent(
            MetricDefinitions.EVENT_FILE_SCAN,
            Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jbGrpId) ++
              getCommonTags(index.deltaLog, currentSnapshot.metadata.id),
            blob = JsonUtils.toJson(report)
          )
        // Non-Delta file scans
        case _ if scanExec.relation.location.rootPaths.nonEmpty =>
          // Sums file lengths over all selected partitions. Example: partitions holding files of
          // 10 and 20 bytes and of 5 bytes give 35. The report uses only the first root path, no
          // table id, and the event gets no common tags.
          val partitionBytes = scanExec.finalSelectedPartitions.map(_.files.map(_.getLen).sum).sum
          val report = ScanReport(
            null,
            scanExec.relation.location.rootPaths.head.toString,
            scanExec.relation.fileFormat.toString,
            scanExec.partitionFilters.map(_.sql),
            scanExec.dataFilters.map(_.sql),
            Nil,
            Map("partition" -> DataSize(Some(partitionBytes))),
            scanExec.metrics.mapValues(_.value),
            None,
            AnnotationUtils.getAnnotationsCountFromSchema(scanExec.relation.schema),
            FileSizeHistogramUtils.compress(
              scanExec.scanFileSizeHistogram),
            parentFilterOutputRows(ExpressionSet(scanExec.dataFilters)),
            scanExec.relation.options
          )

          recordProductEvent(
            MetricDefinitions.EVENT_FILE_SCAN,
            Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jbGrpId),
            blob = JsonUtils.toJson(report)
          )
        // Scans with no file index case matched and no root paths are not reported.
        case _ =>
      }
      // Runs whichever report case matched, so the metastore update is independent of the event
      // recorded above.
      if (scanExec.isDeltaSource()) {
        updateScanMetricsToMacIfEligible(scanExec)
      }
    }
    reportUsageForNonFileScans(queryExecution, jbGrpId)
  }

  /**
   * The metastore may be configured to keep track of scan metrics for Auto Maintenance features.
   * This method sends scan metrics of the current query to the metastore, if the current table
   * is managed (table ID is set in [[CatalogTable]]).
   * @param scanExec used to get query metrics
   */
  private def updateScanMetricsToMacIfEligible(scanExec: FileSourceScanLike): Unit = {
    // Relies on every Delta-sourced scan reading through a TahoeFileIndex; any other location
    // would make the cast throw.
    val deltaTable = scanExec.relation.location.asInstanceOf[TahoeFileIndex]
    val macClient = scanExec.session.sharedState.macClient
    val deltaLog = deltaTable.deltaLog
    // Three early exits: tracking off, a Delta Sharing provider, or no table id. The get below
    // requires a catalog table whenever tracking is on.
    if (!deltaLog.shouldTrackAutoMaintenance) {
      return
    }
    val table = deltaLog.getCatalogTable.get
    // Do not capture metrics for Delta Sharing scans.
    if (table.provider.exists(DDLUtils.isDeltaSharingTable)) {
      return
    }
    if (table.tableId.isEmpty) {
      return
    }
    val tableId = table.tableId.get
    val metrics = scanExec.metrics
    // Scan time prefers the "scanTime" metric in milliseconds, then "cumulTime" converted from
    // nanoseconds, else 0. Example: cumulTime 2,500,000,000 ns gives 2500 ms.
    val dbrScanTimeMs = metrics.get("scanTime").map(_.value)
    val photonScanTimeMs = metrics.get("cumulTime")
      .map(m => TimeUnit.NANOSECONDS.toMillis(m.value))
    val scanTimeMs = dbrScanTimeMs.getOrElse(photonScanTimeMs.getOrElse(0L))
    val scanFilesSizeBytes = metrics.get("filesSize").map(_.value).getOrElse(0L)
    val partitionSchema = deltaTable.metadata.partitionSchema
    // Keys are a partition's values joined by commas, e.g. values 7 and "us" give "7,us". Each
    // selected partition counts once; equal keys collapse in toMap, the last one kept.
    val partitionScanCounts: Map[String, Long] = scanExec.selectedPartitions.map { x =>
      (x.values.toSeq(partitionSchema).mkString(","), 1L)
    }.toMap
    // Same keys as above, each with its file count and total file bytes for this scan.
    val partitionInfoMap: Map[String, PartitionInfo] = scanExec.selectedPartitions.map { x =>
      (x.values.toSeq(partitionSchema).mkString(","),
        PartitionInfo(
          scanCount = 1L,
          numScannedFiles = x.files.size.toLong,
          scannedSize = x.files.map(_.getLen).sum))
    }.toMap
    macClient.updateScanMetrics(
      tableId,
      table.qualifiedName,
      scanTimeMs,
      scanFilesSizeBytes,
      scanExec.scanFileSizeHistogram,
      partitionSchema.names.toSeq.mkString(","),
      partitionScanCounts,
      partitionInfoMap)
    // Sent only when the snapshot has a file size histogram, compressed and tagged with that
    // snapshot's version.
    val snapshot = deltaLog.unsafeVolatileSnapshot
    snapshot.fileSizeHistogram.foreach { h =>
      macClient.updateFileSizeHistogram(
        tableId,
        table.qualifiedName,
        snapshot.version,
        FileSizeHistogramUtils.compress(h))
    }
  }
}

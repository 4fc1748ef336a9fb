package com.nortevik.sql.transaction.tahoe.stats

import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, SingleAction}
import com.nortevik.sql.transaction.tahoe.files.{TahoeLogFileIndex, TahoeLogFileIndexEdge}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.stats.SmallTableCache.DatasetRefCacheWithWeight
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Column, Dataset, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.analysis.{UnresolvedAttribute, UnresolvedExtractValue}
import org.apache.spark.sql.catalyst.expressions.{And, AttributeReference, Cast, Expression,
  ExpressionSet, Literal, SubqueryExpression}
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/** Gives the files of one table's snapshot that the filters of a scan leave. */
trait DeltaScanGenerator {
  /** The snapshot every scan of the table in the query reads. */
  def snapshotToScan: Snapshot

  /** The scan of the files that `filters` leave. */
  def filesForScan(filters: Seq[Expression]): DeltaScan
}

/**
 * Scans of `snapshotToScan`: the filters that reference only partition columns choose the files
 * by their partition values; the others are left for the reader.
 */
class SnapshotDeltaScanGenerator(val snapshotToScan: Snapshot) extends DeltaScanGenerator {

  override def filesForScan(filters: Seq[Expression]): DeltaScan = {
    val startTime = System.currentTimeMillis()
    val spark = snapshotToScan.spark
    val partitionColumns = snapshotToScan.metadata.partitionColumns.toSet
    val (partitionFilters, dataFilters) = filters.partition { f =>
      f.references.nonEmpty && f.references.forall(a => partitionColumns.contains(a.name)) &&
        !SubqueryExpression.hasSubquery(f)
    }
    val (allFiles, usingSmallTableCache, smallTableCacheHit) = filesOfSnapshot(spark)
    val all = allFiles.collect().toSeq
    val files = if (partitionFilters.isEmpty) {
      all
    } else {
      // Each partition column is read from the file's partition values, cast to its type.
      val timeZone = Some(spark.sessionState.conf.sessionLocalTimeZone)
      val condition = partitionFilters.reduce(And).transform {
        case a: AttributeReference =>
          Cast(UnresolvedExtractValue(UnresolvedAttribute("partitionValues"), Literal(a.name)),
            a.dataType, timeZone)
      }
      allFiles.filter(new Column(condition)).collect().toSeq
    }
    DeltaScan(
      version = snapshotToScan.version,
      files = files,
      total = DataSize(all),
      partition = DataSize(files),
      scanned = DataSize(files))(
      scannedSnapshot = snapshotToScan,
      partitionFilters = ExpressionSet(partitionFilters),
      dataFilters = ExpressionSet(dataFilters),
      scanDurationMs = System.currentTimeMillis() - startTime,
      usingSmallTableCache = usingSmallTableCache,
      smallTableCacheHit = smallTableCacheHit)
  }

  /**
   * The files of the snapshot, and whether they are kept in the [[SmallTableCache]] and were found
   * there, under the snapshot and the form of its files (whether they carry the version that
   * added them). Only the latest snapshot of a table is cached, since a newer one replaces its
   * entry; a table whose files weigh more than the cache holds is not kept.
   */
  private def filesOfSnapshot(spark: SparkSession): (Dataset[AddFile], Boolean, Boolean) = {
    if (snapshotToScan ne snapshotToScan.deltaLog.unsafeVolatileSnapshot) {
      return (snapshotToScan.allFiles, false, false)
    }
    val cache = SmallTableCache.getOrCreateCache(spark.sessionState.conf)
    val key = snapshotToScan -> snapshotToScan.v2DataSkippingEnabled
    val cached = Option(cache.getIfPresent(key))
    // A cached entry may come from another session: its rows are read in this one.
    val files = cached.map(c => DatasetEdge.ofRows(spark, c.dataset.queryExecution.logical))
      .getOrElse {
        val files = snapshotToScan.withStatsDeduplicated
        // The size that Spark estimates for the rows of the files.
        val weight = files.queryExecution.analyzed.stats.sizeInBytes.min(Int.MaxValue).toInt
        cache.put(key, DatasetRefCacheWithWeight(files, weight))
        files
      }
    (files.as[AddFile](SingleAction.addFileEncoder), cache.getIfPresent(key) != null,
      cached.isDefined)
  }
}

/**
 * A scan of a Delta table not yet prepared: the Project/Filter operations over its relation,
 * matched as the plan without the projections, the filters, the relation's file index, the limit
 * (none is pushed) and the relation.
 */
object DeltaTableScan {
  def unapply(plan: LogicalPlan)
      : Option[(LogicalPlan, Seq[Expression], TahoeLogFileIndex, Option[Int], LogicalRelation)] = {
    plan match {
      case PhysicalOperation(_, filters, delta @ LogicalRelation(
          HadoopFsRelation(index: TahoeLogFileIndex, _, _, _, _, _), _, _, _))
          if !index.isInstanceOf[PreparedDeltaFileIndex] =>
        val planWithRemovedProjections =
          if (filters.isEmpty) delta else Filter(filters.reduce(And), delta)
        Some((planWithRemovedProjections, filters, index, None, delta))
      case _ => None
    }
  }
}

/**
 * Prepares the scans of Delta tables before query planning: one snapshot is taken per table for
 * the whole query, and each scan's file index is pinned to the files of that snapshot that its
 * partition filters leave.
 */
trait PrepareDeltaScanBase extends Rule[LogicalPlan] with DeltaLogging {

  protected def spark: SparkSession

  /** The scan generator of each table of the query being prepared, by the table's log path. */
  private val scanGenerators = new ConcurrentHashMap[Path, DeltaScanGenerator]()

  override def apply(plan: LogicalPlan): LogicalPlan = {
    scanGenerators.clear()
    try prepareDeltaScan(plan) finally scanGenerators.clear()
  }

  /** Prepares the scans of `plan` one after the other. */
  protected def prepareDeltaScan(plan: LogicalPlan): LogicalPlan = {
    plan.transformDownWithSubqueries {
      case scan @ DeltaTableScan(_, filters, fileIndex, limit, delta) =>
        val deltaScan = filesForScan(getDeltaScanGenerator(fileIndex), limit, filters, delta)
        optimizeGeneratedColumns(scan, getPreparedIndex(deltaScan, fileIndex), filters, limit, delta)
    }
  }

  /**
   * The generator of the table of `index`, on the snapshot taken the first time it is asked. A
   * time travel read, or a read of a pinned snapshot, scans the snapshot of its index.
   */
  protected def getDeltaScanGenerator(index: TahoeLogFileIndex): DeltaScanGenerator = {
    val deltaLog: DeltaLog = index.deltaLog
    index match {
      case pinned: TahoeLogFileIndexEdge if pinned.isTimeTravelQuery =>
        new SnapshotDeltaScanGenerator(pinned.getSnapshot)
      case _ =>
        scanGenerators.computeIfAbsent(deltaLog.logPath,
          _ => new SnapshotDeltaScanGenerator(deltaLog.update()))
    }
  }

  /** The files of the scan with `filters`. */
  protected def filesForScan(
      scanGenerator: DeltaScanGenerator,
      limitOpt: Option[Int],
      filters: Seq[Expression],
      delta: LogicalRelation): DeltaScan = {
    scanGenerator.filesForScan(filters)
  }

  /** The index of `fileIndex`'s table that lists the files of `deltaScan`. */
  protected def getPreparedIndex(
      preparedScan: DeltaScan,
      fileIndex: TahoeLogFileIndex): PreparedDeltaFileIndex = {
    new PreparedDeltaFileIndex(spark, fileIndex.deltaLog, fileIndex.path, preparedScan)
  }

  /**
   * Puts `preparedIndex` in place of the file index of `delta` in `scan`. The tables of the data
   * source have no generated columns, so no partition filter is derived from them.
   */
  protected def optimizeGeneratedColumns(
      scan: LogicalPlan,
      preparedIndex: PreparedDeltaFileIndex,
      filters: Seq[Expression],
      limit: Option[Int],
      delta: LogicalRelation): LogicalPlan = {
    scan.transformUp {
      case r: LogicalRelation if r eq delta =>
        val fsRelation = r.relation.asInstanceOf[HadoopFsRelation]
        r.copy(relation = fsRelation.copy(location = preparedIndex)(fsRelation.sparkSession))
    }
  }
}

/** The rule of the optimizer that prepares the Delta scans of each query. */
class PrepareDeltaScan(protected val spark: SparkSession)
  extends PrepareDeltaScanBase with PrepareDeltaScanEdge

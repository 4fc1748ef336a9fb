/*
 * Turns a planned Parquet file scan into the input a native reader consumes. protoPlan serializes,
 * once per plan, the read schema, the rebase modes, the reader limits taken from configuration,
 * and the data, statistics and dictionary filters. executeInput, or protoInputData for an explicit
 * file list, serializes the files, split ranges, partition values and row-index filters each task
 * reads. The required data filters are split into lazy-materialization filters and other filters,
 * compiled to native expressions and recorded with the column indices they touch. The same filters
 * make guarded columns non-nullable, drive estimates in computeStats and turn the scan into an
 * empty one when they contain a literal false.
 */
package com.nortevik.photon

import java.net.URI

import scala.jdk.CollectionConverters._

import org.apache.commons.lang3.SerializationUtils
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.{TaskAttemptID, TaskID, TaskType}
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl

import org.apache.spark.TaskContext
import org.apache.spark.executor.TaskMetricsEdge._
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.FileSourceOptions
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution.{FileSourceScanExec, FileSourceScanLike, SparkPlan}
import org.apache.spark.sql.execution.{FileSourceScanLikeEdge => FileSourceScanLike}
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.datasources.{FileFormat, HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge._
import org.apache.spark.sql.execution.datasources.FilePartitionEdge._
import org.apache.spark.sql.execution.datasources.PartitionedFileRowIndexFilterEdge._
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormat, ParquetOptions}
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormatObjectEdge._
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.util.{SerializableConfiguration, UtilsEdge => Utils}
import org.apache.spark.sql.types.StructTypeEdge._

import com.nortevik.io.CloudStoreSpecificConf
import com.nortevik.photon.PhotonParquetFileScanExec.parquetOptionToRebaseMode
import com.nortevik.photon.PhotonMetrics.{ParquetScan => ParquetScanMetrics, DeletionVectors => DVMetrics}
import com.nortevik.photon.proto.Expr
import com.nortevik.photon.proto.{DictionaryFilter, FilePartition, PhotonFileScanInputData, StatisticsFilter}
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.FileScanNode.DataFilter
import com.nortevik.photon.proto.ExecNode.FileScanNode.DataFilterGroup
import com.nortevik.photon.proto.ExecNode.ScanGeneratedMetadataColumns
import com.nortevik.photon.proto.ExecNode.ScanMetadataColumns
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics
import com.nortevik.sql.io.RowIndexFilterProvider
import com.nortevik.sql.io.caching.CachingUtils
import com.nortevik.sql.optimizer.statsEstimation.{FilterEstimation, SamplingEstimation}
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import com.nortevik.sql.transaction.tahoe.{DeltaParquetFileFormat, NoMapping}
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorCacheConfig
import com.nortevik.sql.util.ScalaExtensions._
import com.nortevik.spark.metrics.CloudStorageMetrics
import com.nortevik.spark.metrics.DiskCacheMetrics
import com.nortevik.spark.util.FrameProfiler
import com.google.protobuf.ByteString

/**
 * Photon scan on Parquet files. This is essentially FileSourceScanExec converted to Photon,
 * but which supports only a subset of the features of file scan.
 */
trait SparkOrAetherPhotonParquetFileScanLike
    extends SparkPlan
    with PhotonScan
    with PredicateHelper {

  /**
   * Relation whose columns are mapped to positions by scanOutput; every attribute-to-index map
   * below is built from scanOutput, so filter column indices are positions in it.
   */
  def logicalRelation: LogicalRelation

  def scanOutput: Seq[Attribute]

  /**
   * Partition filters only appear in the node metadata here; file pruning is not done in this
   * trait.
   */
  def partitionFilters: Seq[Expression]
  def dataFilters: Seq[Expression]
  /**
   * Feeds the native data filter, dictionary filters, the statistics filter when pushdown is on,
   * the cardinality estimate and the nullability of output; dataFilters is used only for metadata
   * and for the statistics filter when pushdown is off.
   */
  def requiredDataFilters: Seq[Expression]
  def preserveInputOrderMode: Boolean

  def relation: HadoopFsRelation

  /**
   * Its field positions must line up with the indices of scanOutput, which buildProtoDataFilter
   * checks with require.
   */
  def requiredSchema: StructType

  def tableIdentifier: Option[TableIdentifier]

  /**
   * Sent to the native node as bypass-on-miss; the require below makes construction fail if it is
   * true for a source that is not Delta.
   */
  def bypassDeltaCacheForOptimize: Boolean = false

  // Subclasses can override this to specify the [[FileSourceScanLike]] that reused the file listing
  // results of this [[FileSourceScanLike]].
  def reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None

  // Bypassing the Delta cache is only allowed for Delta sources.
  require(!bypassDeltaCacheForOptimize || isDeltaSource)

  /**
   * Keeps only IsNotNull conjuncts on null-intolerant children whose references all come from
   * scanOutput; any other filter shape, such as IsNotNull inside an Or, is ignored.
   */
  private val notNullPreds: Seq[Expression] = requiredDataFilters.filter {
    // Ensure the predicate actually references the column. This should always be true.
    case IsNotNull(a) => isNullIntolerant(a) && a.references.subsetOf(AttributeSet(scanOutput))
    case _ => false
  }

  /**
   * Distinct expression ids of every attribute referenced by those IsNotNull filters, e.g.
   * IsNotNull(a) and IsNotNull(a + b) give the ids of a and b.
   */
  private val notNullAttributes: Seq[ExprId] =
    notNullPreds.flatMap(_.references).distinct.map(_.exprId)

  // Attributes guarded by an IsNotNull filter are reported as non-nullable.
  val output: Seq[Attribute] = scanOutput.map { a =>
    // For example, a nullable column x with IsNotNull(x) among the required filters is reported as
    // non-nullable, while a column already non-nullable is kept as is.
    if (a.nullable && notNullAttributes.contains(a.exprId)) {
      a.withNullability(false)
    } else {
      a
    }
  }

  /**
   * Pairs each filter with its compiled native expressions; one Spark expression may compile to
   * several, and a filter that cannot be compiled aborts planning with IllegalStateException.
   */
  private def photonizeExprs(
      exprs: Seq[Expression],
      exprCtx: PhotonExprCompiler.ExprContext): Seq[(Expression, Seq[Expr])] = exprs.map { expr =>
    // A failed compilation is turned into None through toOption.
    PhotonExprCompiler.tryToProto(expr, exprCtx).toOption match {
      case Some(protoExprs) => (expr, protoExprs)
      case None => throw new IllegalStateException(s"Expected expression $expr to be Photonizable")
    }
  }

  /**
   * Returns (lazy-materialization filters, other filters), each as pairs of Spark expression and
   * native expressions.
   */
  private def partitionAndPhotonizeFilters()
      : (Seq[(Expression, Seq[Expr])], Seq[(Expression, Seq[Expr])]) = {
    // A literal false already empties the scan in executeInput, so no filter needs compiling.
    if (isFiltered) return (Nil, Nil) // bypass, no need for filter conversion

    // Drops literal true, AND-combines the rest and splits that back into conjuncts with the
    // native splitter; with no filters left reduceOption gives None and the result is empty.
    val filtersToPhotonize = requiredDataFilters
      .filterNot(_ == Literal.TrueLiteral)
      .reduceOption(And)
      .map(PhotonExprCompiler.splitConjunctivePredicatesPhoton)
      .getOrElse(Nil)
      .map(_._1)

    // The split depends on the filters and on conf; filters not chosen for lazy materialization
    // fall into the second group.
    val (lazyMatFilters, otherFilters) =
      PhotonParquetFileScanExec.partitionFiltersForLazyMaterialization(filtersToPhotonize, conf)

    // Expressions are compiled against scanOutput, so column references become positions in it.
    val exprCtx = PhotonExprCompiler.ExprContext.fromAttributes(scanOutput)

    (photonizeExprs(lazyMatFilters, exprCtx), photonizeExprs(otherFilters, exprCtx))
  }

  /**
   * Fills the data filter group of the scan node: column indices split by whether filters use
   * them, columns split by whether lazy filters need them, then the lazy and other filters with
   * their referenced columns.
   */
  private def buildProtoDataFilter(builder: ExecNode.FileScanNode.Builder): Unit = {

    // Both lists are empty when the scan is filtered, when there are no required filters or when
    // all of them are literal true.
    val (lazyMatFilters, otherFilters) = partitionAndPhotonizeFilters()

    if (lazyMatFilters.isEmpty && otherFilters.isEmpty) {
      // Clears any earlier data filters so the node carries none.
      builder.clearDataFilters()
      return
    }

    val dataFilterBuilder = DataFilterGroup.newBuilder()
    // Maps each scanOutput attribute to its position; looking up an attribute not in scanOutput
    // throws.
    val attrMap = AttributeMap(scanOutput.zipWithIndex)

    // Column references, partitioned into:
    // (1) columns that are found in data filters.
    val allFilterAttributeIndices = requiredDataFilters.reduce(And).references.map(attrMap).toSeq
    // requiredDataFilters cannot be empty here because at least one filter was compiled above.
    allFilterAttributeIndices.foreach(dataFilterBuilder.addAllFilterColumnReferences)
    val filterAttributes = allFilterAttributeIndices.toSet
    // (2) columns that are not found in data filters.
    val nonFilterAttributeIndices = requiredSchema.fields.indices filterNot filterAttributes
    nonFilterAttributeIndices.foreach(dataFilterBuilder.addNonFilterColumnReferences)
    // Sorted together the two groups must be exactly 0 until the field count, so every filter
    // column lies in the required schema and no index is counted twice.
    require((allFilterAttributeIndices ++ nonFilterAttributeIndices).sortWith(_ < _) ==
      requiredSchema.fields.indices)

    // Columns after lazy materialization:
    // (1) columns that are used to evaluate lazy filters.
    val lazyMatFilterReferences = lazyMatFilters.map(_._1).reduceOption(And).map { expr =>
      // Nil when there are no lazy filters, so every required column is then fetched after lazy
      // materialization.
      expr.references.map(attrMap).toSeq
    }.getOrElse(Nil)
    // (2) columns that are not used to evaluate lazy filters and are fetched afterwards.
    val lazyMatFilterReferencesSet = lazyMatFilterReferences.toSet
    val columnsToFetchAfterLazyMaterialization =
      // For 3 fields with lazy filters on field 2, this is [0, 1].
      requiredSchema.fields.indices filterNot lazyMatFilterReferencesSet
    columnsToFetchAfterLazyMaterialization.foreach(
      dataFilterBuilder.addColumnsToFetchAfterLazyMaterialization
    )
    // Same cover check as above for the lazy-materialization split.
    require((lazyMatFilterReferences ++ columnsToFetchAfterLazyMaterialization).sortWith(_ < _) ==
      requiredSchema.fields.indices)

    // Filters.
    if (lazyMatFilters.nonEmpty) {
      // A lazy filter that reads no column cannot be evaluated early, so such a plan is rejected.
      require(lazyMatFilterReferences.nonEmpty)
      val lazyMatFilterBuilder = DataFilter.newBuilder()
      // All native expressions of all lazy filters go into one filter, in filter order.
      lazyMatFilters.flatMap(_._2).foreach(lazyMatFilterBuilder.addFilters)
      lazyMatFilterReferences.foreach(lazyMatFilterBuilder.addColumnReferences)
      dataFilterBuilder.setLazyMaterializationFilter(lazyMatFilterBuilder.build())
    } else {
      // Clearing keeps the group from carrying a lazy filter when none was chosen.
      dataFilterBuilder.clearLazyMaterializationFilter()
    }

    if (otherFilters.nonEmpty) {
      // reduce is safe here since otherFilters is non-empty.
      val otherFilterReferences = otherFilters.map(_._1).reduce(And).references.map(attrMap)
      require(otherFilterReferences.nonEmpty)
      val otherFilterBuilder = DataFilter.newBuilder()
      otherFilters.flatMap(_._2).foreach(otherFilterBuilder.addFilters)
      otherFilterReferences.foreach(otherFilterBuilder.addColumnReferences)
      dataFilterBuilder.setOtherFilter(otherFilterBuilder.build())
    } else {
      dataFilterBuilder.clearOtherFilter()
    }

    val dataFilter = dataFilterBuilder.build()
    builder.setDataFilters(dataFilter)
  }

  /**
   * E.g. a relation with table db.t gives "PhotonScan <relation> db.t"; without a table identifier
   * the name ends in a space.
   */
  override val nodeName: String =
    s"PhotonScan $relation ${tableIdentifier.map(_.unquotedString).getOrElse("")}"

  /**
   * Compiles the required filters into (expression, proto) pairs and unzips them into two parallel
   * collections; transient and lazy so it is rebuilt where needed instead of being serialized with
   * the plan.
   */
  @transient lazy val (dictionaryFilterExpressions, dictionaryFilterProto) =
    DictionaryFilterCompiler
      .tryCreate(requiredDataFilters, AttributeMap(scanOutput.zipWithIndex))
      .unzip

  /**
   * Key/value pairs describing the scan; the parent's bucket metadata is appended and the
   * dictionary filters appear only when dictionary filtering is enabled in the session conf.
   */
  lazy val photonScanMetadata: Map[String, String] = {
    def seqToString(seq: Seq[Any]): String = seq.mkString("[", ", ", "]")

    val metadata = Map(
      "Format" -> "parquet",
      "ReadSchema" -> requiredSchema.catalogString,
      "PartitionFilters" -> seqToString(partitionFilters),
      "DataFilters" -> seqToString(dataFilters),
      "RequiredDataFilters" -> seqToString(requiredDataFilters),
      "Location" -> locationDesc)
    metadata ++
      bucketSpecMetadata ++
      (if (SQLConf.get.getConf(DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_ENABLED)) {
        Some("DictionaryFilters" -> seqToString(dictionaryFilterExpressions))
      } else {
        None
      })
  }

  // Names of the metrics shown for this node.
  override val metricsNames: Map[String, String] = {
    // Labels for every metric key; the assert fails if the parent names a metric not relabelled
    // here.
    val newValues = Map(
      "numFiles" -> "files read",
      "metadataTime" -> "driver time - list and filter partitions",
      "filesSize" -> "size of files read",
      "minFileSize" -> "size of the smallest file read",
      "maxFileSize" -> "size of the largest file read",
      FileSourceScanExec.AVG_TOTAL_SPLITS_SIZE_PER_HOST -> ("split size average distribution" +
        " per node"),
      FileSourceScanExec.RELATIVE_TOTAL_SPLITS_SIZE_PER_HOST -> "split size relative skew",
      "numPartitions" -> "partitions read",
      "pruningTime" -> "driver time - dynamic partition pruning",
      FileSourceScanExec.FILE_PATH_SORTING_TIME_METRIC -> "driver time - sorting files by path",
      FileSourceScanExec.FILE_SIZE_SORTING_TIME_METRIC -> "driver time - sorting files by size",
      FileSourceScanExec.FILE_INSERTION_ORDER_SORTING_TIME_METRIC -> ("driver time - sorting" +
        " files by insertion order"),
      "numFilesPruned" -> "files pruned",
      "filesSizeBytesPruned" -> "size of files pruned",
      "staticFilesNum" -> "files to read before dynamic pruning",
      "staticFilesSize" -> "size of files to read before dynamic pruning",
      "cacheLocalityMgrDiskUsage" -> "cache locality manager disk usage",
      "cacheLocalityMgrTimeMs" -> "driver time - cache locality manager",
      "estRepeatedReadsLo" -> "repeated reads estimated low size",
      "estRepeatedReadsHi" -> "repeated reads estimated high size",
      "numRelationColumns" -> "columns in the relation",
      "numScannedColumns" -> "scanned columns",
      "maxScannedColumnDistance" -> ("max distance between the positions of scanned columns" +
        " in the relation"),
      "estRelationRowSize" -> "size of a row of all columns in the relation (estimated)",
      "estScannedRowSize" -> "size of a row of scanned columns (estimated)"
    )
    // Every metric name of the parent must also be named here.
    assert(super.metricsNames.keys.toSet.diff(newValues.keys.toSet).isEmpty)
    newValues
  }

  /**
   * Without required filters, or with cost-based optimization off, the plain scan statistics are
   * returned.
   */
  override def computeStats(): Statistics = {
    val scanOnlyStats = super.computeStats()
    if (requiredDataFilters.nonEmpty) {
      if (conf.cboEnabled) {
        // With CBO on, a filter node over this scan using condition is tried for sampling; if
        // sampling yields nothing, filter estimation on the scan statistics is used, and if that
        // also yields nothing the scan statistics are kept.
        val samplingResultOpt =
          SamplingEstimation(
            PhotonFilterExec(condition, output, Nil, this)
          )
        if (samplingResultOpt.isDefined) {
          samplingResultOpt.get
        } else {
          FilterEstimation(this, scanOnlyStats).estimate.getOrElse(scanOnlyStats)
        }
      } else {
        scanOnlyStats
      }
    } else {
      scanOnlyStats
    }
  }

  /**
   * Left fold of all required filters, e.g. a, b, c become And(And(a, b), c); callers must check
   * that the filters are non-empty, as the assert otherwise fails.
   */
  def condition: Expression = {
    assert(requiredDataFilters.nonEmpty)
    requiredDataFilters.reduce(And)
  }

  /**
   * Each entry is a named metric bound to sparkContext; lazy so the metrics are only created when
   * the metric map is first needed.
   */
  private lazy val cacheMetrics = Map(
    ParquetScanMetrics.Cache.cacheHitsBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheHitsUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheMissesBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheMissesUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheTrueMissesBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheTrueMissesUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cachePartialMissesBytes(sparkContext),
    ParquetScanMetrics.Cache.cachePartialMissesUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheRescheduledMissesBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheRescheduledMissesUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheWritesBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheWritesUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheWritesStoredCompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheWritesStoredUncompressedBytes(sparkContext),
    ParquetScanMetrics.Cache.cacheWriteTime(sparkContext)
  )

  /**
   * Deletion-vector counters for count, rows, bytes and timing, split by source of the read.
   */
  private lazy val deletionVectorMetrics = Map(
    DVMetrics.numRead(sparkContext),
    DVMetrics.numReadFromMemoryCache(sparkContext),
    DVMetrics.numReadFromDiskCache(sparkContext),
    DVMetrics.numRowsRead(sparkContext),
    DVMetrics.numRowsReadFromMemoryCache(sparkContext),
    DVMetrics.numRowsReadFromDiskCache(sparkContext),
    DVMetrics.numBytesRead(sparkContext),
    DVMetrics.numBytesReadFromMemoryCache(sparkContext),
    DVMetrics.numBytesReadFromDiskCache(sparkContext),
    DVMetrics.readTimeNs(sparkContext),
    DVMetrics.fetchWaitTimeNs(sparkContext),
  )

  /**
   * Native reader counters for pruning, IO wait, decoding, filtering, dictionary filtering and
   * peak memory.
   */
  private lazy val otherPhotonScanMetrics = Map(
    ParquetScanMetrics.bytesToReadBeforeFiltering(sparkContext),
    ParquetScanMetrics.numRowGroupsBeforeFiltering(sparkContext),
    ParquetScanMetrics.numRowGroupsRead(sparkContext),
    ParquetScanMetrics.numRowsSkippedWithStats(sparkContext),
    ParquetScanMetrics.numRowGroupsSkippedWithStats(sparkContext),
    ParquetScanMetrics.numSmallFilesFetched(sparkContext),
    ParquetScanMetrics.ioWaitTime(sparkContext),
    ParquetScanMetrics.footerIOWaitTime(sparkContext),
    ParquetScanMetrics.fullFileOrColumnIOWaitTime(sparkContext),
    ParquetScanMetrics.aetherMetadataIOWaitTime(sparkContext),
    ParquetScanMetrics.cpuTime(sparkContext),
    ParquetScanMetrics.cpuTimeUnaccounted(sparkContext),
    ParquetScanMetrics.footerDecodeTime(sparkContext),
    ParquetScanMetrics.columnDecodeTime(sparkContext),
    ParquetScanMetrics.pageDecompressionTime(sparkContext),
    ParquetScanMetrics.deletionVectorsDecodeTime(sparkContext),
    ParquetScanMetrics.footerCloudStoreReqs(sparkContext),
    ParquetScanMetrics.numRowsScanned(sparkContext),
    ParquetScanMetrics.numRowsFilteredByDataFilters(sparkContext),
    ParquetScanMetrics.numBatchesFilteredByDataFilters(sparkContext),
    ParquetScanMetrics.numRowGroupsFilteredByDataFilters(sparkContext),
    ParquetScanMetrics.numRowGroupsSkippedWithLazyMaterialization(sparkContext),
    ParquetScanMetrics.numRowGroupsUsingLazyMaterialization(sparkContext),
    ParquetScanMetrics.filterTime(sparkContext),
    ParquetScanMetrics.numScalarColumnsWithFilters(sparkContext),
    ParquetScanMetrics.numDictionaryEncodedScalarColumnsWithFilters(sparkContext),
    ParquetScanMetrics.dictionaryFilterEvaluationTime(sparkContext),
    ParquetScanMetrics.dictionaryFilteringNumRowGroupsEligible(sparkContext),
    ParquetScanMetrics.dictionaryFilteringNumRowGroupsEvaluated(sparkContext),
    ParquetScanMetrics.dictionaryFilteringNumRowGroupsNotEvaluatedDictionarySize(sparkContext),
    ParquetScanMetrics.dictionaryFilteringNumRowGroupsSkipped(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),
  )

  /**
   * All node metrics merged; if two maps share a key, the later map wins.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] =
    cacheMetrics ++
      otherPhotonScanMetrics ++
      ioBrokerMetrics ++ nodeMetrics ++ driverMetrics ++
      repeatedReadsMetrics ++ cloudStorageMetrics ++ deletionVectorMetrics ++ diskCacheMetrics

  /**
   * Final and returns null, so subclasses cannot supply a columnar RDD for this node.
   */
  final protected override def doExecuteColumnar(): RDD[ColumnarBatch] = null

  /**
   * Builds scan input from a file listing: each file is read whole, and the partitions field stays
   * unset when the array is empty.
   */
  def protoInputData(files: Array[FileStatus]): PhotonFileScanInputData = {
    val fileSourceOptions = new FileSourceOptions(relation.options)
    val builder = PhotonFileScanInputData.newBuilder()
      .setSparkPlanId(this.id)
      .setIgnoreMissingFiles(fileSourceOptions.ignoreMissingFiles)
      .setIgnoreCorruptFiles(fileSourceOptions.ignoreCorruptFiles)
    if (files.nonEmpty) {
      // The file partition proto is stored as serialized bytes inside the input message.
      builder.setFilePartitions(ByteString.copyFrom(protoFilePartitions(files).toByteArray))
    }
    debugWriter.foreach { w =>
      // The bad-files writer, when present, is Java-serialized into bytes.
      builder.setBadFilesWriter(ByteString.copyFrom(SerializationUtils.serialize(w)))
    }
    builder.build()
  }

  private def protoFilePartitions(
    files: Array[FileStatus]
  ): FilePartition = {
    // Only the exact string "true" marks a Delta log scan; any other value or a missing option
    // counts as false.
    val isDeltaLogScan = relation.options.getOrElse("isDeltaLogScan", "false") == "true"

    val reconstructFileStatus = isDeltaSource || isDeltaLogScan

    val protoFilePartitionBuilder = FilePartition.newBuilder()
    files.foreach { file =>
      // Start is 0 and length equals file size, so each listed file becomes one whole-file split
      // with caching on.
      val protoPartitionedFileBuilder = FilePartition.PartitionedFile.newBuilder()
        .setFilePath(file.getPath.toString)
        .setStart(0)
        .setLength(file.getLen)
        .setModificationTime(file.getModificationTime)
        .setFileSize(file.getLen)
        .setReconstructFileStatus(reconstructFileStatus &&
          file.getLen > 0 && file.getModificationTime > 0)
        .setHadoopFilePath(FileFormat.redactIdbfsPathIfNeeded(file.getPath))
        .setHadoopFileName(FileFormat.redactIdbfsFileNameIfNeeded(file.getPath))
        .setCachingEnabledForPath(true)

      // Files keep the order of the input array.
      protoFilePartitionBuilder.addFiles(protoPartitionedFileBuilder)
    }
    protoFilePartitionBuilder.build()
  }

  // If data filter is FalseLiteral, bypass the scan as no results will be returned.
  private lazy val isFiltered: Boolean = requiredDataFilters.contains(Literal.FalseLiteral)

  /**
   * Builds the native scan input of each partition.
   */
  override def executeInput(): RDD[NativePlanInputData] = FrameProfiler.record(
      "SparkOrAetherPhotonParquetFileScanLike", "executeInput"
    ) {

    // Every partition yields no input, so the native side reads nothing.
    if (isFiltered) {
      // emit an empty iterator
      return photonInputRDD.mapPartitionsInternal(_ => Iterator())
    }

    // Driver-side values are computed once here and captured by the per-partition closure below.
    val sparkPlanId = this.id
    val partitionSchema = relation.partitionSchema
    val parquetOptions = new ParquetOptions(relation.options, conf)

    val brokerMetrics: NativeIOBrokerMetrics = getIoBrokerMetrics

    // Parquet-specific settings go into the Hadoop conf before it is broadcast.
    val hadoopConf = photonInputRDD.asInstanceOf[PhotonFileScanRDD].hadoopConf
    val sparkSession =
      photonInputRDD.asInstanceOf[PhotonFileScanRDD].sparkSession
    // Must run before the broadcast below, because the broadcast snapshots hadoopConf and later
    // changes would not reach executors.
    ParquetFileFormat.setHadoopConfs(
      sparkSession,
      requiredSchema,
      hadoopConf,
      relation.options,
      relation.dataSchema)

    // We broadcast the Configuration so it can get distributed in a performant manner to workers
    // during execution.
    val broadcastHadoopConf: Broadcast[SerializableConfiguration] = FrameProfiler.record(
        "SparkOrAetherPhotonParquetFileScanLike", "broadcastHadoopConf"
      ) {
      // Wrapped in SerializableConfiguration since a Hadoop Configuration is not Java-serializable
      // itself.
      sparkSession.sparkContext.broadcast(new SerializableConfiguration(hadoopConf))
    }
    val consistentFileSplittingEnabled =
      sparkSession.sessionState.conf.getConf(DatabricksSQLConf.CONSISTENT_FILE_SPLITTING_ENABLED)
    // Read from the Hadoop conf after setHadoopConfs, defaulting to false when the key is absent.
    val isDeltaScan = hadoopConf.getBoolean(DatabricksSQLConf.IO_CACHE_PARQUET_IS_DELTA_SOURCE.key,
      false)

    // Scans of the Delta log are marked through the "isDeltaLogScan" option.
    val isDeltaLogScan =
      relation.options.getOrElse("isDeltaLogScan", "false") == "true"

    // Adaptive lazy materialization is on when the file partition count reaches the configured
    // minimum, e.g. a minimum of 10 with 12 partitions enables it and with 8 does not.
    val enableAdaptiveLazyMaterialization =
      sparkSession.sessionState.conf.getConf(
        DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_MIN_TASKS
      ) <= photonInputRDD.asInstanceOf[PhotonFileScanRDD].filePartitions.size

    val localFileNotFoundHint = fileNotFoundHint
    val repeatedReadsMetrics = getRepeatedReadsMetrics
    val badFilesWriter = debugWriter
    // Runs once per task; each task turns its single file partition into one serialized native
    // input.
    photonInputRDD.mapPartitionsInternal {
        partitionMetadataIterator =>
      // Fresh thread-local file scan metrics are installed before the task reads anything.
      val taskContext = TaskContext.get
      ThreadLocalFileScanMetrics.setNewLocalMetrics()
      // Each input partition must hold exactly one FilePartition; the asserts fail on none or on
      // more than one.
      assert(partitionMetadataIterator.hasNext)
      val partition = partitionMetadataIterator.next()
        .asInstanceOf[org.apache.spark.sql.execution.datasources.FilePartition]
      assert(!partitionMetadataIterator.hasNext)
      // At task completion, actual repeated-read bytes, cloud storage request counters and disk
      // cache values are copied into this node's metrics.
      taskContext.addTaskCompletionListener[Unit] { (ctx: TaskContext) =>
        // We need to update expected repeated reads metrics with actual ones.
        repeatedReadsMetrics.foreach {
          // Expected low and high ratios are compared with the bytes the task read and with the
          // cache hits metric.
          _.update(
            partition.expectedRepeatedReadsLoRatio,
            partition.expectedRepeatedReadsHiRatio,
            ctx.taskMetrics.inputMetrics.bytesRead,
            metrics(FileSourceScanLike.CACHE_HITS).value
          )
        }
        val cloudMetrics: CloudStorageMetrics = ctx.taskMetrics.cloudStorageMetrics
        // Each cloud metric is set only if a metric with that name is registered for this node.
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanRequestBytesCount"), cloudMetrics.requestBytesCount)
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanResponseBytesCount"), cloudMetrics.responseBytesCount)
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanRequestCount"), cloudMetrics.requestCount)
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanRequestMsDuration"), cloudMetrics.requestMsDuration)
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanRequestRetryCount"), cloudMetrics.retryCount)
        PhotonParquetFileScanExec.setOptionalMetric(
          metrics.get("cloudStorageScanRequestRetryDelayMsDuration"),
          cloudMetrics.retryDelayMsDuration
        )
        val taskDiskCacheMetrics: DiskCacheMetrics.TaskMetrics = ctx.taskMetrics.diskCacheMetrics
        // Task disk cache metrics are nested by key and then name; each combined name found in
        // diskCacheMetrics is set to its value, others are skipped.
        for (keyEntry <- taskDiskCacheMetrics.metrics) {
          for (nameEntry <- keyEntry._2) {
            diskCacheMetrics.get(DiskCacheMetrics.getName(keyEntry._1, nameEntry._1)).foreach(
              _.set(nameEntry._2.get))
          }
        }
      }
      // Recorded after the listener is registered and before any file is processed.
      recordTaskLaunch(taskContext)
      // The broadcast Hadoop conf is taken on the executor and amended below for this task.
      val conf = broadcastHadoopConf.value.value

      // Store-specific configs are taken from the first file of this partition.
      val firstFilePath = new Path(new URI(partition.files.head.filePath.toString))
      CloudStoreSpecificConf.setConfs(firstFilePath, conf)
      // Copies the failure count before a file is ignored from the SQL conf into the Hadoop conf
      // the native reader receives.
      conf.setLong(
        DatabricksSQLConf.NUM_TASK_FAILURES_BEFORE_IGNORING_FILE.key,
        get(DatabricksSQLConf.NUM_TASK_FAILURES_BEFORE_IGNORING_FILE))

      // Unlike protoFilePartitions, reconstructing the file status here also needs the
      // skip-get-status flag in the Hadoop conf.
      val reconstructFileStatus =
        (isDeltaScan || isDeltaLogScan) &&
          conf.getBoolean(
            DatabricksSQLConf.PREFETCHING_PARQUET_READER_DELTA_SKIP_GET_STATUS.key, false)

      // Row index filters by unique id; files sharing an id keep the last provider put.
      val rowIndexFilterIdMap = scala.collection.mutable.Map.empty[String, RowIndexFilterProvider]
      val protoFilePartitionBuilder = FilePartition.newBuilder()
      partition.files.foreach { file =>
        // The same path drives the caching check, the redacted Hadoop path and the file name.
        val asPath = file.filePath.toPath

        val cachingEnabledForPath =
          CachingUtils.isParquetCachingOnForPath(asPath, conf)

        // Only cached paths report their split ranges to input metrics, through a fresh map task
        // attempt context over the task conf.
        if (cachingEnabledForPath) {
          // Populate ranges of read files for this task
          val attemptId = new TaskAttemptID(new TaskID(new org.apache.hadoop.mapreduce.JobID, TaskType.MAP, 0), 0)
          val hadoopAttemptContext = new TaskAttemptContextImpl(conf, attemptId)
          ParquetFileFormat.addFileSplitsToInputMetrics(
            file, Some(taskContext), hadoopAttemptContext, consistentFileSplittingEnabled
          )
        }

        // Every file must carry one partition value per partition schema field, since the values
        // are serialized by position.
        assert(file.partitionValues.numFields == partitionSchema.size)
        // Unlike the driver path, each file keeps its own split start and length, so one file may
        // appear as several splits across tasks.
        val protoPartitionedFileBuilder = FilePartition.PartitionedFile.newBuilder()
          .setFilePath(file.filePath.toString)
          .setStart(file.start)
          .setLength(file.length)
          .setModificationTime(file.modificationTime)
          .setFileSize(file.fileSize)
          .setReconstructFileStatus(reconstructFileStatus &&
            file.fileSize > 0 && file.modificationTime > 0)
          .setHadoopFilePath(FileFormat.redactIdbfsPathIfNeeded(asPath))
          .setHadoopFileName(FileFormat.redactIdbfsFileNameIfNeeded(asPath))
          .setCachingEnabledForPath(cachingEnabledForPath)

        // The proto only carries the filter id; the provider travels in the id map so the native
        // side can look it up.
        file.getRowIndexFilter.ifDefined { r =>
          protoPartitionedFileBuilder.setRowIndexFilterId(r.getUniqueId)
          rowIndexFilterIdMap.put(r.getUniqueId, r)
        }

        // Partition values are appended as literals in partition schema order.
        PhotonScan.rowToLiterals(file.partitionValues, partitionSchema).foreach {
          v => protoPartitionedFileBuilder.addPartitionValues(v)
        }
        protoFilePartitionBuilder.addFiles(protoPartitionedFileBuilder)
      }

      // One serialized file list per task, passed along with the missing- and corrupt-file flags,
      // broker metrics and the amended conf.
      val serializedFilePartitions = protoFilePartitionBuilder.build().toByteArray
      Iterator(
        new NativePlanInputData(
          sparkPlanId,
          new NativeScanInputData(
            serializedFilePartitions,
            localFileNotFoundHint,
            brokerMetrics,
            badFilesWriter,
            parquetOptions.ignoreMissingFiles,
            parquetOptions.ignoreCorruptFiles,
            enableAdaptiveLazyMaterialization,
            rowIndexFilterIdMap.asJava,
            conf,
            None
          )
        )
      )
    }
  }

  /** Set when overriding the rebase mode during testing  */
  private def forceNoRebase: Boolean = {
    // Outside testing this is always false; in tests only the exact string "true" turns it on.
    if (Utils.isTesting) {
      val confString = SQLConf.get.getConfString("spark.test.forceNoRebase", "")
      confString == "true"
    } else {
      false
    }
  }

  /**
   * Reads a config entry from this plan's SQL conf, not from a Hadoop conf.
   */
  private def get[T](entry: ConfigEntry[T]): T = conf.getConf(entry)

  /**
   * Returns None when statistics filtering is off; with pushdown on it compiles condition,
   * otherwise dataFilters minus those touching file metadata columns.
   */
  def createStatsFilter: Option[StatisticsFilter] = {
    if (!get(DatabricksSQLConf.PHOTON_SCAN_STATS_FILTER_ENABLED)) {
      None
    } else if (get(DatabricksSQLConf.PHOTON_SCAN_FILTER_PUSHDOWN_ENABLED)) {
      // No required filters gives None, since condition would fail its assert.
      if (requiredDataFilters.nonEmpty) {
        StatisticsFilterCompiler.tryCreate(
          condition,
          AttributeMap(scanOutput.zipWithIndex)
        )
      } else None
    } else {
      // Metadata columns (e.g _metadata.file_path) do not have stats
      // we need to discard any filter which contain one of these columns
      val dataFiltersWithoutMetadataColumns = dataFilters.filterNot(
        _.references.exists {
          // One metadata column reference is enough to drop the whole filter, e.g. a = 1 AND
          // _metadata.file_path = 'x' is dropped entirely.
          case FileSourceMetadataAttribute(_) => true
          case _ => false
        }
      )
      // If every data filter was dropped, no statistics filter is built.
      if (dataFiltersWithoutMetadataColumns.nonEmpty) {
        StatisticsFilterCompiler.tryCreate(
          dataFiltersWithoutMetadataColumns.reduce(And),
          AttributeMap(scanOutput.zipWithIndex)
        )
      } else None
    }
  }

  /**
   * The reconciled data schema that describes how data is physically stored in data files, rather
   * than the current table schema as defined in the table metadata.
   *
   * Currently this only matters for Delta column mapping mode.
   */
  private def mappedSchema(schema: StructType): StructType = {
    // Column-mapped Delta tables store columns under physical names, so schemas are rewritten
    // before being sent to the reader; all other formats keep the schema as is.
    relation.fileFormat match {
      case d: DeltaParquetFileFormat
          // The mapping is applied only when the mapping mode is not NoMapping and the source is
          // Delta.
          if d.columnMappingMode != NoMapping && isDeltaSource =>
        d.prepareSchema(schema)
      case _ =>
        schema
    }
  }

  /**
   * Convert this node to protobuf.
   */
  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    // Rebase and int96 modes in the proto come from the relation options read through
    // ParquetOptions.
    val parquetOptions = new ParquetOptions(relation.options, conf)

    // File source generated metadata columns are produced by the scan itself; only the remaining
    // columns go into the read schema of the proto.
    val (scanGeneratedMetadataColumns, readColumnSchema) =
    // Fields whose attribute is a generated metadata column are filled in by the reader, so only
    // the remaining fields form the read schema.
    requiredSchema.partition(f => f.toAttribute match {
      case FileSourceGeneratedMetadataAttribute(_) => true
      case _ => false
    })

    // Reader settings come from conf at planning time; the batch size is the smaller of two
    // configs, e.g. 4096 and 2048 give 2048.
    val builder = ExecNode.FileScanNode.newBuilder()
      .setSparkPlanId(this.id)
      .setRequiredSchema(ctx.toProto(mappedSchema(StructType(readColumnSchema))))
      .setDateTimestampRebaseMode(parquetOptionToRebaseMode(parquetOptions.datetimeRebaseModeInRead))
      .setTimestamp96RebaseMode(parquetOptionToRebaseMode(parquetOptions.int96RebaseModeInRead))
      .setTestingForceNoRebase(forceNoRebase)
      .setIoCachingEnabled(CachingUtils.isParquetCachingOn(conf))
      .setDvCachingEnabled(DeletionVectorCacheConfig.fromHadoopConf(hadoopConf) != DeletionVectorCacheConfig.DISABLED)
      .setMaxMemoryUsagePerTask(get(DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_MEMORY_USAGE_PER_TASK))
      .setInt96TimestampConversion(get(SQLConf.PARQUET_INT96_TIMESTAMP_CONVERSION))
      .setBypassDeltaCacheOnMiss(bypassDeltaCacheForOptimize)
      // We're taking min(PHOTON_SCAN_BATCH_SIZE, PARQUET_VECTORIZED_READER_BATCH_SIZE).
      .setMaxBatchSize(
        scala.math.min(
          get(SQLConf.PARQUET_VECTORIZED_READER_BATCH_SIZE),
          get(DatabricksSQLConf.PHOTON_SCAN_BATCH_SIZE)))
      .setUseFieldId(get(SQLConf.PARQUET_FIELD_ID_READ_ENABLED))
      .setIgnoreMissingParquetFieldId(get(SQLConf.IGNORE_MISSING_PARQUET_FIELD_ID))
      .setDictionaryFilteringEnabled(get(DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_ENABLED))
      .setDictionaryFilteringPredicateEvaluationCostLimit(
        get(DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_PREDICATE_EVALUATION_COST_LIMIT)
      )
      .setDictionaryFilteringDictionarySizeFractionLimit(
        get(DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_DICTIONARY_SIZE_FRACTION_LIMIT)
      )
      .setLazyMaterializationEnabled(get(DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_ENABLED))
      .setLazyMaterializationEnabledForFirstWave(
        get(DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_ENABLED_FOR_FIRST_WAVE))
      .setLazyMaterializationOverrideEnabled(
        get(DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_OVERRIDE_ENABLED))
      .setLazyMaterializationPenalty(
        get(DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_PENALTY))
      .setTargetMaxFetchSize(
        get(DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_FETCH_SIZE))
      .setMaxFetchSize(
        get(DatabricksSQLConf.PHOTON_SCAN_MAX_FETCH_SIZE))
      .setMaxRequestCount(
        get(DatabricksSQLConf.PHOTON_SCAN_MAX_REQUEST_COUNT))
      .setReadAnyFieldForMissingStruct(
        get(DatabricksSQLConf.PARQUET_READ_ANY_FIELD_FOR_MISSING_STRUCT))

    // Data filters, then the statistics filter, then one entry per dictionary filter are added to
    // the same builder.
    buildProtoDataFilter(builder)
    createStatsFilter.foreach { builder.setStatsFilter(_) }
    dictionaryFilterProto.foreach { builder.addDictionaryFilters(_) }

    // Partitioned relations send their partition schema, mapped like the read schema.
    if (relation.partitionSchema.nonEmpty) {
      builder.setPartitionSchema(
        ctx.toProto(mappedSchema(relation.partitionSchema)))
    }

    // metadataColumns are in the form of protobuf ScanMetadataColumns so we can send to
    // native to get the metadata.
    val protoMetadataColumns = fileConstantMetadataColumns.map(_.name).map {
      // Constant metadata columns are sent by kind; a name outside these five cases throws
      // MatchError at planning.
      case FileFormat.FILE_PATH =>
        ScanMetadataColumns.FILE_PATH
      case FileFormat.FILE_NAME =>
        ScanMetadataColumns.FILE_NAME
      case FileFormat.FILE_SIZE =>
        ScanMetadataColumns.FILE_SIZE
      case FileFormat.FILE_MODIFICATION_TIME =>
        ScanMetadataColumns.FILE_MODIFICATION_TIME
      case FileFormatObjectEdge.FILE_ROW_INDEX_FILTER_ID =>
        ScanMetadataColumns.FILE_ROW_INDEX_FILTER_ID
    }
    // Kinds are added in the order of fileConstantMetadataColumns.
    protoMetadataColumns.foreach(builder.addMetadataSchema(_))

    // Generated metadata columns are row index columns.
    val protoGeneratedMetadataColumns = scanGeneratedMetadataColumns.map(_.name).map {
      // The row index column and its temporary name both map to the one row index kind; any other
      // generated column throws MatchError.
      case FileFormat.ROW_INDEX =>
        ScanGeneratedMetadataColumns.FILE_ROW_INDEX
      case FileFormat.ROW_INDEX_TEMPORARY_COLUMN_NAME =>
        ScanGeneratedMetadataColumns.FILE_ROW_INDEX
    }
    protoGeneratedMetadataColumns.foreach(builder.addGeneratedMetadataSchema(_))

    // The scan becomes an exec node tagged as a file scan with no child nodes.
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.FILE_SCAN, Nil)
      .setFileScan(builder.build())
      .build()
  }
}

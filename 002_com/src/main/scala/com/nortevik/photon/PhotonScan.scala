package com.nortevik.photon

import org.apache.hadoop.conf.Configuration

import com.nortevik.photon.proto.LiteralVal
import com.nortevik.sql.catalyst.BadFilesWriter
import com.nortevik.sql.execution.RepeatedReadsMetrics
import com.nortevik.sql.io.caching.RepeatedReadsEstimator
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex

import org.apache.spark.{SparkException, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Literal}
import org.apache.spark.sql.execution.PartitionedFileUtil
import org.apache.spark.sql.execution.datasources.{FilePartition, HadoopFsRelation}
import org.apache.spark.sql.execution.datasources.{FilePartitionEdge, PartitionDirectory}
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.collection.BitSet

object PhotonScan extends Serializable {

  // This is a metric key for the average of maximum number of threads used to parallelly
  // read single data source.
  val AVG_MAX_READER_THREADS_PER_TASK = "avgMaxReaderThreadsPerTask"

  /*
   * Converts partition row to literal with supported data type. Throws a `SparkException`
   * for unsupported data type.
   */
  def rowToLiterals(row: InternalRow, schema: StructType): Seq[LiteralVal] = schema.fields
    .zipWithIndex.map { case (field, idx) =>
      // Column idx is read with the type of schema field idx, so the row's layout must follow the
      // schema's field order.
      val literal = Literal.create(row.get(idx, field.dataType), field.dataType)
      literal match {
        case PhotonExprCompiler.SupportedLiteral(proto) => proto
        // One unsupported partition column fails the whole row rather than being skipped.
        case _ => throw new SparkException(
          s"Unsupported literal with type ${field.dataType} in partition value")
      }
    }
}

/**
 * A Photon node that scans files of a relation: the input RDD of its file partitions, and the
 * metrics its tasks and the native reader report into. The stock file scan (FileSourceScanLike)
 * supplies the selected partitions, the driver metrics and the metadata columns.
 */
trait PhotonScan extends PhotonizedNode {

  def relation: HadoopFsRelation

  /** The partitions left to read once all partition filters, dynamic ones too, are applied. */
  protected def dynamicallySelectedPartitions: Array[PartitionDirectory]

  def driverMetrics: Map[String, SQLMetric]

  def fileConstantMetadataColumns: Seq[AttributeReference]

  protected def metadata: Map[String, String]

  /** Photon scans read no buckets: each reads its files as plain splits. */
  def disableBucketedScan: Boolean = true

  def optionalBucketSet: Option[BitSet] = None

  def optionalNumCoalescedBuckets: Option[Int] = None

  /** The rows the scan produces, as one RDD. */
  def inputRDDs(): Seq[RDD[InternalRow]] = Seq(execute())

  /** Whether the scan reads a table of the format: its file index is a Tahoe file index. */
  def isDeltaSource: Boolean = relation.location.isInstanceOf[TahoeFileIndex]

  /** The Hadoop configuration of the scan, with the relation's options. */
  @transient lazy val hadoopConf: Configuration =
    relation.sparkSession.sessionState.newHadoopConfWithOptions(relation.options)

  /** The file index and its root paths, as the plan shows them. */
  protected def locationDesc: String =
    relation.location.getClass.getSimpleName + relation.location.rootPaths.mkString("[", ", ", "]")

  /** Whether the relation is bucketed, for the plan's metadata. */
  protected def bucketSpecMetadata: Map[String, String] =
    relation.bucketSpec.map(_ => "Bucketed" -> "false").toMap

  /** Names of the driver metrics, as the plan shows them. */
  def metricsNames: Map[String, String] = Map(
    "numFiles" -> "number of files read",
    "metadataTime" -> "metadata time",
    "filesSize" -> "size of files read",
    "numPartitions" -> "number of partitions read",
    "pruningTime" -> "dynamic partition pruning time",
    "staticFilesNum" -> "static number of files read",
    "staticFilesSize" -> "static size of files read")

  /** The metrics of the node itself: the tasks launched to scan. */
  @transient lazy val nodeMetrics: Map[String, SQLMetric] = Map(
    "numTasksLaunched" -> SQLMetrics.createMetric(sparkContext, "tasks launched"))

  /** Counts a task launched to scan a partition of the input. */
  def recordTaskLaunch(taskContext: TaskContext): Unit = metrics("numTasksLaunched") += 1

  /** The metrics that the native IO broker updates. */
  @transient lazy val ioBrokerMetrics: Map[String, SQLMetric] = Map(
    PhotonScan.AVG_MAX_READER_THREADS_PER_TASK ->
      SQLMetrics.createAverageMetric(sparkContext, "avg max reader threads per task"),
    "asyncFileStatusFetchWaitingTimeMs" ->
      SQLMetrics.createTimingMetric(sparkContext, "async file status fetch waiting time"),
    "bytesRead" -> SQLMetrics.createSizeMetric(sparkContext, "bytes read"),
    "numMissingFiles" -> SQLMetrics.createMetric(sparkContext, "missing files"),
    "numCorruptFiles" -> SQLMetrics.createMetric(sparkContext, "corrupt files"))

  /** The IO broker metrics as the native reader takes them, from this node's metrics. */
  def getIoBrokerMetrics: NativeIOBrokerMetrics = new NativeIOBrokerMetrics(
    metrics.get(PhotonScan.AVG_MAX_READER_THREADS_PER_TASK),
    metrics.get("asyncFileStatusFetchWaitingTimeMs"),
    metrics.get("bytesRead"),
    metrics.get("numMissingFiles"),
    metrics.get("numCorruptFiles"),
    None,
    None)

  /** The estimated low and high sizes of repeated reads of the scanned files. */
  @transient lazy val repeatedReadsMetrics: Map[String, SQLMetric] = Map(
    "estRepeatedReadsLo" ->
      SQLMetrics.createSizeMetric(sparkContext, "repeated reads estimated low size"),
    "estRepeatedReadsHi" ->
      SQLMetrics.createSizeMetric(sparkContext, "repeated reads estimated high size"))

  /** The repeated reads metrics that the tasks update, from this node's metrics. */
  def getRepeatedReadsMetrics: Option[RepeatedReadsMetrics] =
    for {
      lo <- metrics.get("estRepeatedReadsLo")
      hi <- metrics.get("estRepeatedReadsHi")
    } yield new RepeatedReadsMetrics(lo, hi)

  /** The cloud storage requests of the scan's tasks. */
  @transient lazy val cloudStorageMetrics: Map[String, SQLMetric] = Map(
    "cloudStorageScanRequestBytesCount" ->
      SQLMetrics.createSizeMetric(sparkContext, "cloud storage request size"),
    "cloudStorageScanResponseBytesCount" ->
      SQLMetrics.createSizeMetric(sparkContext, "cloud storage response size"),
    "cloudStorageScanRequestCount" ->
      SQLMetrics.createMetric(sparkContext, "cloud storage requests"),
    "cloudStorageScanRequestMsDuration" ->
      SQLMetrics.createTimingMetric(sparkContext, "cloud storage request duration"),
    "cloudStorageScanRequestRetryCount" ->
      SQLMetrics.createMetric(sparkContext, "cloud storage retries"),
    "cloudStorageScanRequestRetryDelayMsDuration" ->
      SQLMetrics.createTimingMetric(sparkContext, "cloud storage retry delay"))

  /**
   * The disk cache events of the scan's tasks, by key type and event (see
   * `DiskCacheMetrics.getName`); the tasks set only the ones registered here.
   */
  @transient lazy val diskCacheMetrics: Map[String, SQLMetric] = Map.empty

  /** The hint added to the error of a file that is gone by the time the scan reads it. */
  def fileNotFoundHint: String => String = path =>
    s"File $path does not exist. It is possible the underlying files have been updated. You " +
      "can explicitly invalidate the cache by running 'REFRESH TABLE tableName' command in SQL " +
      "or by recreating the Dataset/DataFrame involved."

  /** Takes the files the scan could not read; none is kept for these scans. */
  def debugWriter: Option[BadFilesWriter] = None

  /**
   * The RDD of the scan's input: one FilePartition per task, made of the splits of the selected
   * files, packed as Spark's file scan packs them, each with the share of its bytes that the
   * repeated-reads estimator expects to have been read before.
   */
  @transient lazy val photonInputRDD: RDD[FilePartition] = {
    val session = relation.sparkSession
    val selectedPartitions = dynamicallySelectedPartitions
    val maxSplitBytes = FilePartition.maxSplitBytes(session, selectedPartitions)
    val splitFiles = selectedPartitions.flatMap { partition =>
      partition.files.flatMap { file =>
        val filePath = file.getPath
        val isSplitable = relation.fileFormat.isSplitable(session, relation.options, filePath)
        PartitionedFileUtil.splitFiles(
          session, file, filePath, isSplitable, maxSplitBytes, partition.values)
      }
    }.sortBy(_.length)(implicitly[Ordering[Long]].reverse)
    // Made as FilePartitionEdge, so that the ratios set below travel with each to its task.
    val filePartitions = FilePartition.getFilePartitions(session, splitFiles, maxSplitBytes)
      .map(p => new FilePartitionEdge(p.index, p.files))
    RepeatedReadsEstimator.setExpectedRepeatedReadsRatios(filePartitions)
    new PhotonFileScanRDD(session, filePartitions, hadoopConf)
  }
}

/*
 * Plans a JSON file scan for the native Photon engine, as a trait mixed into a SparkPlan. It
 * derives reader settings once (jsonOptions) from the relation's options and the session conf,
 * then serializes them with the schemas into protobuf. protoPlan emits the scan's ExecNode,
 * protoInputData packs an explicit file list with the options into one input message, and
 * executeInput turns each Spark file partition into serialized file entries plus a reader factory
 * for its task. executeInput calls validatePlan first, so invalid corrupt-record or rescued-data
 * settings fail on the driver before any task runs.
 */
package com.nortevik.photon

import scala.jdk.CollectionConverters._

import com.google.protobuf.ByteString
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.JsonOptions
import com.nortevik.photon.proto.PhotonFileScanInputData.JsonScanInputData
import org.apache.commons.lang3.SerializationUtils
import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.Path
import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.FileSourceOptions
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.ExprUtils
import org.apache.spark.sql.catalyst.expressions.ExprUtilsEdge._
import org.apache.spark.sql.catalyst.json.JSONOptionsEdge.JSONOptionsInRead
import org.apache.spark.sql.catalyst.json.JSONOptionsEdge.JSONOptionsEdgeOps
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.execution.FileSourceScanLike
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.FileFormat
import org.apache.spark.sql.execution.datasources.FileFormatObjectEdge._
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.util.SerializableConfiguration

import com.nortevik.photon.proto.FilePartition
import com.nortevik.photon.proto.PhotonFileScanInputData
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.io.RowIndexFilterProvider
import com.nortevik.sql.io.caching.CachingUtils
import com.nortevik.sql.serialization.marshalling.MarshallingContext

trait SparkOrAetherPhotonJsonFileScanLike extends SparkPlan with PhotonScan {
  /**
   * Joins the relation and the unquoted table name; with no identifier the name ends in a trailing
   * space.
   */
  override val nodeName: String = {
    s"PhotonJsonScan ${relation} ${tableIdentifier.map(_.unquotedString).getOrElse("")}"
  }

  // The base JSON scan.
  def logicalRelation: LogicalRelation
  def output: Seq[Attribute]

  // Filters applied to scan.
  def partitionFilters: Seq[Expression]
  def dataFilters: Seq[Expression]

  // Whether gather should preserve input order.
  def preserveInputOrderMode: Boolean

  def relation: HadoopFsRelation
  def dataSchema: StructType
  def requiredSchema: StructType

  def tableIdentifier: Option[TableIdentifier]

  // Whether we should disable caching when doing Optimize
  def bypassDeltaCacheForOptimize: Boolean = false

  def reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None

  /**
   * Lazy, so it is built once on first use and then shared by validatePlan, protoInputData,
   * protoPlan and the reader factory created in each task.
   */
  lazy val jsonOptions = {
    val sparkSession = relation.sparkSession
    new JSONOptionsInRead(
      relation.options,
      sparkSession.sessionState.conf.sessionLocalTimeZone,
      sparkSession.sessionState.conf.columnNameOfCorruptRecord)
  }

  /**
   * Serializes the Photon pipeline input, which is a combination of partitioned files and
   * Photon pipeline spec.
   */
  def protoInputData(mshCtx: MarshallingContext, files: Array[FileStatus]): PhotonFileScanInputData
  = {
    // Read from the same relation options as jsonOptions; only its ignoreMissingFiles and
    // ignoreCorruptFiles flags are used here.
    val fileSourceOptions = new FileSourceOptions(relation.options)

    // The delimiter falls back to the bytes of "\n" when the read options define no line
    // separator; protoPlan builds JsonOptions the same way.
    val jsonOptionsBuilder =
      JsonOptions
        .newBuilder()
        .setLineDelimiter(ByteString.copyFrom(jsonOptions.lineSeparatorInRead
          .getOrElse("\n".getBytes)))
        .setZone(jsonOptions.zoneIdString)
    // map is used only for its side effect: a setter runs only when the format is defined,
    // otherwise the proto field stays unset.
    jsonOptions.dateFormatInRead.map(jsonOptionsBuilder.setDateFormat)
    jsonOptions.timestampFormatInRead.map(jsonOptionsBuilder.setTimestampFormat)

    val jsonScanInputDataBuilder = JsonScanInputData
      .newBuilder()
      .setDataSchema(mshCtx.toProto(dataSchema).getStructType)
      .setRequiredSchema(mshCtx.toProto(requiredSchema).getStructType)
      .setJsonOptions(jsonOptionsBuilder.build())

    // The Spark plan id ties this input message to the plan node that produced it.
    val builder = PhotonFileScanInputData
      .newBuilder()
      .setSparkPlanId(this.id)
      .setIgnoreMissingFiles(fileSourceOptions.ignoreMissingFiles)
      .setIgnoreCorruptFiles(fileSourceOptions.ignoreCorruptFiles)
      .setJsonScanInputData(jsonScanInputDataBuilder.build())

    // An empty file array leaves the file-partitions field unset instead of storing an encoded
    // empty partition.
    if (files.nonEmpty) {
      builder.setFilePartitions(ByteString.copyFrom(protoFilePartitions(files).toByteArray))
    }

    // When a debug writer exists it is Java-serialized into bytes and attached to the message.
    debugWriter.foreach { w =>
      builder.setBadFilesWriter(ByteString.copyFrom(SerializationUtils.serialize(w)))
    }
    builder.build()
  }

  /**
   * Each file becomes one entry covering the whole file: start 0, with length and file size both
   * equal to the file length. Unlike executeInput, no partition values are added and caching is
   * set to true for every path.
   */
  private def protoFilePartitions(files: Array[FileStatus]): FilePartition = {
    // Only the exact string "true" turns this on; "TRUE" or a missing option gives false.
    val isDeltaLogScan = relation.options.getOrElse("isDeltaLogScan", "false") == "true"
    val reconstructFileStatus = isDeltaSource || isDeltaLogScan
    val protoFilePartitionBuilder = FilePartition.newBuilder()

    files.foreach { file =>
      val protoPartitionedFileBuilder = FilePartition.PartitionedFile
        .newBuilder()
        .setFilePath(file.getPath.toString)
        .setStart(0)
        .setLength(file.getLen)
        .setModificationTime(file.getModificationTime)
        .setFileSize(file.getLen)
        .setReconstructFileStatus(
          reconstructFileStatus && file.getLen > 0 && file.getModificationTime > 0)
        .setHadoopFilePath(FileFormat.redactIdbfsPathIfNeeded(file.getPath))
        .setHadoopFileName(FileFormat.redactIdbfsFileNameIfNeeded(file.getPath))
        .setCachingEnabledForPath(true)
      protoFilePartitionBuilder.addFiles(protoPartitionedFileBuilder)
    }

    protoFilePartitionBuilder.build()
  }

  /**
   * Each PhotonMetrics call yields a key and metric pair; lazy, so sparkContext is only touched
   * the first time the metrics are needed.
   */
  lazy private val photonJsonScanMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.numBytesRead(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),
    PhotonMetrics.FileScan.ioWaitTime(sparkContext),
    PhotonMetrics.JsonScan.photonFastPathTime(sparkContext),
    PhotonMetrics.JsonScan.sparkFallbackPathTime(sparkContext),
    PhotonMetrics.JsonScan.photonFastPathRows(sparkContext),
    PhotonMetrics.JsonScan.sparkFallbackRows(sparkContext)
  )

  /**
   * Merged with ++ from left to right, so when two maps share a key the later one wins, with
   * ioBrokerMetrics taking precedence.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = {
    photonJsonScanMetrics ++
      nodeMetrics ++
      driverMetrics ++
      ioBrokerMetrics
  }

  final override protected def doExecuteColumnar(): RDD[ColumnarBatch] = null

  /**
   * Checks the corrupt-record and rescued-data column settings against dataSchema, then rejects a
   * required schema made of only the corrupt-record column. With the default corrupt column name,
   * selecting just that column throws, while selecting it alongside another field passes.
   */
  private def validatePlan() = {
    ExprUtils.verifyColumnNameOfCorruptRecord(
      dataSchema,
      jsonOptions.columnNameOfCorruptRecord)

    ExprUtils.verifyColumnNameOfRescuedData(
      dataSchema,
      jsonOptions.rescuedDataColumn)

    // Do not support 'queries from raw JSON files' use case.
    if (requiredSchema.length == 1 &&
      requiredSchema.head.name == jsonOptions.columnNameOfCorruptRecord) {
      throw QueryCompilationErrors.queryFromRawFilesIncludeCorruptRecordColumnError()
    }
  }

  /**
   * Runs validation first, then reads plan id, schemas, options, metrics, hint and writer into
   * locals on the driver before building the per-partition closure.
   */
  override def executeInput(): RDD[NativePlanInputData] = {
    validatePlan()

    val sparkPlanId = this.id
    val partitionSchema = relation.partitionSchema
    val fileSourceOptions = new FileSourceOptions(relation.options)
    val brokerMetrics = getIoBrokerMetrics
    // Assumes the input RDD is a PhotonFileScanRDD; any other type fails with a ClassCastException
    // here.
    val hadoopConf = photonInputRDD.asInstanceOf[PhotonFileScanRDD].hadoopConf
    val sparkSession = photonInputRDD.asInstanceOf[PhotonFileScanRDD].sparkSession
    // The Hadoop conf is broadcast once in a SerializableConfiguration; each task unwraps it with
    // value.value.
    val broadcastHadoopConf = sparkSession.sparkContext
      .broadcast(new SerializableConfiguration(hadoopConf))
    val isDeltaScan =
      hadoopConf.getBoolean(DatabricksSQLConf.IO_CACHE_PARQUET_IS_DELTA_SOURCE.key, false)
    val localFileNotFoundHint = fileNotFoundHint
    val badFilesWriter = debugWriter

    // Reads only the first element of each partition's iterator, so it expects exactly one
    // FilePartition per RDD partition; an empty iterator would throw on next().
    photonInputRDD.mapPartitionsInternal { partitionIterator =>
      val taskContext = TaskContext.get()
      // Starts fresh thread-local file scan metrics for this task before any file is described.
      com.nortevik.sql.execution.ThreadLocalFileScanMetrics.setNewLocalMetrics()
      val partition =
        partitionIterator.next().asInstanceOf[org.apache.spark.sql.execution.datasources.FilePartition]
      val conf = broadcastHadoopConf.value.value
      recordTaskLaunch(taskContext)
      // Needs both the Delta flag read on the driver and the skip-get-status flag from the task's
      // conf; each file must further have a positive size and modification time.
      val reconstructFileStatus = isDeltaScan &&
        conf.getBoolean(DatabricksSQLConf.PREFETCHING_PARQUET_READER_DELTA_SKIP_GET_STATUS.key,
          false)
      val protoFilePartitionBuilder = FilePartition.newBuilder()

      partition.files.foreach { file =>
        // Every file must carry one partition value per partition-schema field, because the values
        // are converted positionally below.
        assert(file.partitionValues.numFields == partitionSchema.size)
        val asPath = file.filePath.toPath
        // Decided per path from the task's conf, unlike protoFilePartitions where caching is
        // always enabled.
        val cachingEnabledForPath = CachingUtils.isParquetCachingOnForPath(asPath, conf)
        val protoPartitionedFileBuilder = FilePartition.PartitionedFile
          .newBuilder()
          .setFilePath(file.filePath.toString)
          .setStart(file.start)
          .setLength(file.length)
          .setModificationTime(file.modificationTime)
          .setFileSize(file.fileSize)
          .setReconstructFileStatus(reconstructFileStatus && file.fileSize > 0 &&
            file.modificationTime > 0)
          .setHadoopFilePath(FileFormat.redactIdbfsPathIfNeeded(asPath))
          .setHadoopFileName(FileFormat.redactIdbfsFileNameIfNeeded(asPath))
          .setCachingEnabledForPath(cachingEnabledForPath)
        // Partition values become literals in partition-schema order and are appended to the file
        // entry in that order.
        PhotonScan.rowToLiterals(file.partitionValues, partitionSchema).foreach { x =>
          protoPartitionedFileBuilder.addPartitionValues(x)
        }
        protoFilePartitionBuilder.addFiles(protoPartitionedFileBuilder)
      }
      val serializedFilePartitions: Array[Byte] = protoFilePartitionBuilder.build().toByteArray
      // Emits exactly one input record per partition, keyed by the plan id; the last argument is a
      // factory that builds a new NativeJsonReader from jsonOptions and both schemas each time it
      // is called.
      Iterator(
        new NativePlanInputData(
          sparkPlanId,
          new NativeScanInputData(
            serializedFilePartitions,
            localFileNotFoundHint,
            brokerMetrics,
            badFilesWriter,
            fileSourceOptions.ignoreMissingFiles,
            fileSourceOptions.ignoreCorruptFiles,
            false,
            Map.empty[String, RowIndexFilterProvider].asJava,
            conf,
            Some(() => new NativeJsonReader(jsonOptions, dataSchema, requiredSchema))
          )))
    }
  }

  /**
   * Describes the scan node: reader options, required and partition schemas, and any constant file
   * metadata columns requested.
   */
  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager
  ): ExecNode = {
    val jsonOptionsBuilder =
      JsonOptions
        .newBuilder()
        .setLineDelimiter(ByteString.copyFrom(jsonOptions.lineSeparatorInRead
          .getOrElse("\n".getBytes)))
        .setZone(jsonOptions.zoneIdString)
    jsonOptions.dateFormatInRead.map(jsonOptionsBuilder.setDateFormat)
    jsonOptions.timestampFormatInRead.map(jsonOptionsBuilder.setTimestampFormat)

    val nodeBuilder = ExecNode.JsonScanNode
      .newBuilder()
      .setOptions(jsonOptionsBuilder.build())
      .setRequiredSchema(ctx.toProto(requiredSchema))
      .setPartitionSchema(ctx.toProto(relation.partitionSchema))
    // Only file path, name, size and modification time are supported; any other constant metadata
    // column name throws IllegalArgumentException while the plan is serialized.
    val protoMetadataColumns =
      fileConstantMetadataColumns
        .map(_.name)
        .map {
          case FileFormat.FILE_PATH => ExecNode.ScanMetadataColumns.FILE_PATH
          case FileFormat.FILE_NAME => ExecNode.ScanMetadataColumns.FILE_NAME
          case FileFormat.FILE_SIZE => ExecNode.ScanMetadataColumns.FILE_SIZE
          case FileFormat.FILE_MODIFICATION_TIME =>
            ExecNode.ScanMetadataColumns.FILE_MODIFICATION_TIME
          case other =>
            throw new IllegalArgumentException(
              s"Metadata column '$other' not supported for JSON scans."
            )
        }
    protoMetadataColumns.foreach(nodeBuilder.addMetadataSchema)
    // The scan is a source node tagged JSON_SCAN_SRC and is built with no child nodes (Nil).
    newExecBuilder(
      ctx,
      metricsMgr,
      ExecNode.Tag.JSON_SCAN_SRC,
      Nil
    ).setJsonScan(nodeBuilder.build()).build()
  }
}

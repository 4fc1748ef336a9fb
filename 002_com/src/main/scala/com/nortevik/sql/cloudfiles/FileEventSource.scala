package com.nortevik.sql.cloudfiles

import scala.collection.mutable

import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.cloudfiles.options.{CloudFilesOptionsBase, FileEventSourceOffset}
import com.nortevik.sql.cloudfiles.utils.{CloudFilesFileOperations, ListingContext, ListingMetrics,
  ListingMetricsMonitor}
import com.nortevik.sql.rocksdb.{CloudRocksDB, CloudRocksDBAdmissionLimits, PutLogEntry}
import com.nortevik.sql.rocksdb.serde.{CreateEvent, FileEvent, PathProcessor, QueueMessage}
import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import com.nortevik.sql.transaction.tahoe.sources.{CompositeLimit, ReadMaxBytes}
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.fs.Path
import org.rocksdb.Options

import org.apache.spark.sql.{DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.connector.read.streaming
import org.apache.spark.sql.connector.read.streaming.{ReadAllAvailable, ReadLimit, ReadMaxFiles,
  SupportsAdmissionControl}
import org.apache.spark.sql.execution.datasources.{DataSource, LogicalRelation, PathFilterFactory,
  SerializableFileStatus => SparkSerializableFileStatus}
import org.apache.spark.sql.execution.streaming.{Offset, Source, StreamExecution}
import org.apache.spark.sql.types.StructType

/**
 * The source of a cloudFiles stream found by directory listing. Each batch lists the files under
 * the path, leaves out those already recorded in the RocksDB of the checkpoint (its files are kept
 * under "bucket/key", as `cloud_files_state` reads them), admits new ones up to the per-trigger
 * limits and records them. The offset is the RocksDB sequence number after the batch's files, so
 * the files of a batch are the puts of the store's write log between two offsets; they are read
 * with the inner file format and `schema`.
 */
class FileEventSource(
    spark: SparkSession,
    metadataPath: String,
    options: CloudFilesOptionsBase,
    override val schema: StructType)
  extends Source
  with SupportsAdmissionControl
  with StructuredStreamingIdAwareLogging {

  import FileEventSource._

  if (options.useNotifications) {
    throw CloudFilesErrors.eventNotificationNotSupported(options.pathType)
  }

  private val hadoopConf = spark.sessionState.newHadoopConf()

  private val db = CloudRocksDB.open(
    new Path(metadataPath, ROCKSDB_DIR).toString,
    hadoopConf = hadoopConf,
    dbOptions = new Options()
      .setCreateIfMissing(true)
      .setCompressionType(options.rocksDbCompressionType)
      // The write log is read from the WAL files, which RocksDB keeps after a flush only for a
      // TTL; commit deletes those no batch needs.
      .setWalTtlSeconds(WAL_TTL_SECONDS),
    opTypePrefix = "cloudFiles")

  /** The start of each batch read in this run, by its end; commit drops the log before it. */
  private val batchStarts = mutable.Map[Long, Long]()

  private def admissionLimits: CloudRocksDBAdmissionLimits = new CloudRocksDBAdmissionLimits(
    CloudFilesOptionsBase.MAX_FILES_PER_TRIGGER_DEFAULT.toInt,
    options.maxFilesPerTrigger,
    options.maxBytesPerTrigger)

  override def getDefaultReadLimit: ReadLimit = admissionLimits.toReadLimit

  override def getOffset: Option[Offset] = throw CloudFilesErrors.lastestOffsetReadLimitRequired

  override def latestOffset(startOffset: streaming.Offset, limit: ReadLimit): streaming.Offset = {
    val startSeqNum = Option(startOffset).map(FileEventSourceOffset(_).seqNum).getOrElse(0L)
    // Files recorded after the start (by a run stopped before its batch was written) make the
    // next batch before new files are listed.
    if (db.latestDurableSequenceNumber <= startSeqNum) {
      val admission = limit match {
        case _: ReadAllAvailable => new CloudRocksDBAdmissionLimits(Int.MaxValue)
        case _: ReadMaxFiles | _: ReadMaxBytes | _: CompositeLimit => admissionLimits
        case other => throw CloudFilesErrors.unknownReadLimit(other.toString)
      }
      val discoveryTime = System.currentTimeMillis()
      val admitted = listNewFiles().takeWhile(event => admission.admit(event.size))
      admitted.foreach { event =>
        db.put(FileEvent.serializeKey(QueueMessage(event).key),
          FileEvent.serializeEvent(event.copy(discoveryTime = Some(discoveryTime))))
      }
      if (admitted.nonEmpty) {
        logInfo(s"Admitted ${admitted.size} new files, version ${db.sync()} of the file state")
      }
    }
    val endSeqNum = db.latestDurableSequenceNumber
    if (endSeqNum > startSeqNum) {
      FileEventSourceOffset(endSeqNum, Some(options.startingProtocolVersion))
    } else {
      startOffset
    }
  }

  /** The files under the path not in the store yet, oldest first. */
  private def listNewFiles(): Seq[CreateEvent] = {
    val basePath = new Path(options.path)
    val fs = basePath.getFileSystem(hadoopConf)
    val qualifiedPath = fs.makeQualified(basePath)
    val isHidden = (path: String) =>
      CloudFilesFileIndexBase.pathContainsHiddenComponent(path, options.rawPath)
    val pathFilters = PathFilterFactory.create(options.caseInsensitiveParams)
    val streamId = Option(spark.sparkContext.getLocalProperty(StreamExecution.QUERY_ID_KEY))
    ListingMetricsMonitor.executeWithLocalState(
        ListingMetrics(streamId, ListingContext.DRIVER_LISTING, qualifiedPath, None, 0)) {
      CloudFilesFileOperations.listFiles(
        spark,
        basePath = qualifiedPath,
        listingPathGlob = null,
        startTime = -1,
        endTime = Long.MaxValue,
        useNativeListing = options.canUseNativeDirListing,
        isHiddenFilePath = isHidden,
        DeltaFileOperations.localListDirs(
          hadoopConf, Seq(qualifiedPath.toString), recursive = true, isHidden, isHidden)
          .filter(!_.isDir)
      ).flatMap { file =>
        ListingMetricsMonitor.reportIncrement(1)
        val (bucket, key) = PathProcessor.retrieveBucketAndKey(
          fs, qualifiedPath, options.bucketOrContainer, options.keyPrefix, file)
        val isNew = options.globber.forall(_.matches(s"$bucket/$key")) &&
          pathFilters.forall(_.accept(SparkSerializableFileStatus.fromStatus(file.toFileStatus))) &&
          db.get(FileEvent.serializeKey(s"$bucket/$key")) == null
        if (isNew) {
          Some(CreateEvent(bucket, key, file.length, file.modificationTime, None))
        } else {
          None
        }
      }.toList.sortBy(event => (event.eventTime, event.key))
    }
  }

  override def getBatch(start: Option[Offset], end: Offset): DataFrame = {
    val startSeqNum = start.map(FileEventSourceOffset(_).seqNum).getOrElse(0L)
    val endSeqNum = FileEventSourceOffset(end).seqNum
    batchStarts(endSeqNum) = startSeqNum
    val files = if (endSeqNum <= startSeqNum) {
      Nil
    } else {
      db.getDurableUpdates(startSeqNum + 1, endSeqNum).collect {
        case entry: PutLogEntry => FileEvent.deserializeEntry(entry)._2
      }.flatten.map(PathProcessor.getOriginalPath(_, options))
    }
    logInfo(s"Reading ${files.size} files for the batch ($startSeqNum, $endSeqNum]")
    val relation = DataSource(
      spark,
      className = options.fileFormat.getClass.getName,
      paths = files,
      userSpecifiedSchema = Some(schema),
      options = options.fileIndexOptions).resolveRelation(checkFilesExist = false)
    val read = LogicalRelation(relation, isStreaming = true)
    // The relation puts the partition columns last; the batch keeps the columns of `schema` in
    // their order.
    val resolver = spark.sessionState.conf.resolver
    DatasetEdge.ofRows(spark,
      Project(schema.map(field => read.resolve(Seq(field.name), resolver).get), read))
  }

  override def commit(end: Offset): Unit = {
    batchStarts.remove(FileEventSourceOffset(end).seqNum).foreach(db.cleanUpOldLogs(_))
  }

  override def stop(): Unit = db.close(syncBeforeClose = false)

  override def toString: String = s"FileEventSource[${options.rawPath}]"
}

object FileEventSource {

  /** The directory of the file state under the source's checkpoint directory. */
  val ROCKSDB_DIR = "rocksdb"

  /** Long enough that a stopped stream still finds its last batch in the write log. */
  val WAL_TTL_SECONDS: Long = 10L * 365 * 24 * 3600
}

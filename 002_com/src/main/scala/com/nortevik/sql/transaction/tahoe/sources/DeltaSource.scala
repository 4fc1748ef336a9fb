package com.nortevik.sql.transaction.tahoe.sources

import java.sql.Timestamp

import scala.util.matching.Regex

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaLog, DeltaOptions, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile, FileAction, Metadata,
  RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader.CDCDataSpec
import com.nortevik.sql.transaction.tahoe.files.TahoeChangeFileIndex
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.storage.ClosableIterator
import com.nortevik.sql.transaction.tahoe.storage.ClosableIterator._
import com.nortevik.sql.transaction.tahoe.util.FileNames

import org.apache.spark.sql.{DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.connector.read.streaming.{AcceptsEventTimeWatermark, ReadAllAvailable,
  ReadLimit, ReadMaxFiles, SupportsTriggerAvailableNow}
import org.apache.spark.sql.connector.read.streaming.{Offset => StreamingOffset}
import org.apache.spark.sql.execution.streaming.{Offset, Source}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * A file of the log that a streaming read goes through: the `index`-th file action of
 * `version`, or of the table's snapshot at `version` when the read starts there. One of `add`,
 * `remove` and `cdc` is set.
 */
case class IndexedFile(
    version: Long,
    index: Long,
    add: AddFile,
    remove: RemoveFile = null,
    cdc: AddCDCFile = null) {

  /** The file action of this entry. */
  def getFileAction: FileAction = if (add != null) add else if (remove != null) remove else cdc

  /** The size of the file, 0 when its action does not record it. */
  def getFileSize: Long = {
    if (add != null) add.size else if (remove != null) remove.size.getOrElse(0L) else cdc.size
  }
}

/**
 * The files and bytes that a micro-batch may still take: each file admitted takes one file and its
 * size from them, and files are admitted while both are left, so a batch takes at least one.
 */
class AdmissionLimits(maxFiles: Option[Int], maxBytes: Option[Long]) {
  var filesToTake: Int = maxFiles.getOrElse(Int.MaxValue)
  var bytesToTake: Long = maxBytes.getOrElse(Long.MaxValue)

  /** Whether a file of `size` bytes goes in the batch; takes it from the limits when it does. */
  def admit(size: Long): Boolean = {
    if (filesToTake <= 0 || bytesToTake <= 0) {
      false
    } else {
      filesToTake -= 1
      bytesToTake -= size
      true
    }
  }
}

object AdmissionLimits {
  /** The limits of `limit`; None when it admits everything available. */
  def apply(limit: ReadLimit): Option[AdmissionLimits] = limit match {
    case _: ReadAllAvailable => None
    case files: ReadMaxFiles => Some(new AdmissionLimits(Some(files.maxFiles), None))
    case bytes: ReadMaxBytes => Some(new AdmissionLimits(None, Some(bytes.maxBytes)))
    case CompositeLimit(bytes, files) =>
      Some(new AdmissionLimits(Some(files.maxFiles), Some(bytes.maxBytes)))
  }
}

/**
 * The streaming source of the table format. It first reads the files of the table's snapshot at
 * the version it starts from, then the files each later commit adds, in log order. A micro-batch
 * takes the files up to the offset that the trigger's limits reach, and reads them with the schema
 * of the snapshot the source started on. With `readChangeFeed`, it reads the change data of those
 * commits instead.
 */
trait DeltaSourceBase extends Source with SupportsTriggerAvailableNow with DeltaLogging {

  val spark: SparkSession
  val deltaLog: DeltaLog
  val options: DeltaOptions
  val snapshotAtSourceInit: Snapshot
  val filters: Seq[Expression]

  /** The id of the table read; offsets of another table are refused. */
  protected val tableId: String = snapshotAtSourceInit.metadata.id

  /**
   * The schema that a schema tracking log kept when the source started. The source keeps no such
   * log, so batches read the files with the schema of [[snapshotAtSourceInit]].
   */
  protected val persistedSchemaAtSourceInit: Option[StructType] = None

  protected lazy val excludeRegex: Option[Regex] = options.excludeRegex

  /** The last version that a run with Trigger.AvailableNow reads, set when it starts. */
  private var lastVersionForTriggerAvailableNow: Option[Long] = None

  /** The files of the snapshot that the read starts from, with its version, kept until read. */
  private var initialState: Option[(Long, Array[AddFile])] = None

  override def schema: StructType = {
    val tableSchema = persistedSchemaAtSourceInit.getOrElse(snapshotAtSourceInit.schema)
    if (options.readChangeFeed) CDCReader.cdcReadSchema(tableSchema) else tableSchema
  }

  override def getDefaultReadLimit: ReadLimit = {
    (options.maxFilesPerTrigger, options.maxBytesPerTrigger) match {
      case (Some(files), Some(bytes)) =>
        CompositeLimit(ReadMaxBytes(bytes), ReadLimit.maxFiles(files).asInstanceOf[ReadMaxFiles])
      case (Some(files), None) => ReadLimit.maxFiles(files)
      case (None, Some(bytes)) => ReadMaxBytes(bytes)
      case (None, None) => ReadLimit.allAvailable()
    }
  }

  override def getOffset: Option[Offset] =
    throw new UnsupportedOperationException("latestOffset(Offset, ReadLimit) gives the offsets")

  /** Whether the source has looked up the watermarks of the query reading it. */
  private var watermarksLookedUp = false

  override def latestOffset(startOffset: StreamingOffset, limit: ReadLimit): StreamingOffset = {
    if (!watermarksLookedUp) {
      AcceptsEventTimeWatermark.setEventTimeWatermarks(spark)
      watermarksLookedUp = true
    }
    val limits = AdmissionLimits(limit)
    val offset = if (startOffset == null) {
      // A table without a commit yet is read from its first commit on.
      if (snapshotAtSourceInit.version >= 0) {
        getStartingOffsetFromSpecificDeltaVersion(
          snapshotAtSourceInit.version, isStartingVersion = true, limits)
      } else {
        getStartingOffsetFromSpecificDeltaVersion(0L, isStartingVersion = false, limits)
      }
    } else {
      val previousOffset = DeltaSourceOffset(tableId, startOffset.asInstanceOf[Offset])
      if (!previousOffset.isStartingVersion) {
        // The snapshot is read in full once the offsets have left it.
        cleanUpSnapshotResources()
      }
      getNextOffsetFromPreviousOffset(previousOffset, limits)
    }
    offset.orNull
  }

  /**
   * The offset that the first micro-batch reads up to, starting at `fromVersion`: from the
   * snapshot at it when `isStartingVersion`, else from its commit. None when there is no file.
   */
  protected def getStartingOffsetFromSpecificDeltaVersion(
      fromVersion: Long,
      isStartingVersion: Boolean,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    val changes = getFileChanges(
      fromVersion, -1L, isStartingVersion, verifyMetadataAction = true, skipIndexedFile = true)
    try {
      lastAdmittedOffset(changes, limits, if (isStartingVersion) Some(fromVersion) else None)
    } finally {
      changes.close()
    }
  }

  /** The offset that the micro-batch after `previousOffset` reads up to; None without new files. */
  protected def getNextOffsetFromPreviousOffset(
      previousOffset: DeltaSourceOffset,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    val changes = getFileChanges(
      previousOffset.reservoirVersion,
      previousOffset.index,
      previousOffset.isStartingVersion,
      verifyMetadataAction = true,
      skipIndexedFile = true)
    try {
      lastAdmittedOffset(changes, limits,
        if (previousOffset.isStartingVersion) Some(previousOffset.reservoirVersion) else None)
    } finally {
      changes.close()
    }
  }

  /** The offset of the last file of `changes` that `limits` admit. */
  private def lastAdmittedOffset(
      changes: Iterator[IndexedFile],
      limits: Option[AdmissionLimits],
      snapshotVersion: Option[Long]): Option[Offset] = {
    var last: Option[IndexedFile] = None
    changes.takeWhile(f => limits.forall(_.admit(f.getFileSize))).foreach(f => last = Some(f))
    last.map { f =>
      DeltaSourceOffset(
        DeltaSourceOffset.VERSION_1,
        tableId,
        reservoirVersion = f.version,
        index = f.index,
        isStartingVersion = snapshotVersion.contains(f.version))
    }
  }

  override def getBatch(start: Option[Offset], end: Offset): DataFrame = {
    val endOffset = DeltaSourceOffset(tableId, end)
    start.map(DeltaSourceOffset(tableId, _)) match {
      case Some(startOffset) =>
        createDataFrameBetweenOffsets(startOffset.reservoirVersion, startOffset.index,
          startOffset.isStartingVersion, Some(startOffset.sourceVersion), start, endOffset)
      case None if snapshotAtSourceInit.version >= 0 =>
        createDataFrameBetweenOffsets(snapshotAtSourceInit.version, -1L,
          isStartingVersion = true, None, None, endOffset)
      case None =>
        createDataFrameBetweenOffsets(0L, -1L, isStartingVersion = false, None, None, endOffset)
    }
  }

  /** The DataFrame of the files after the start offset, up to and with `endOffset`. */
  protected def createDataFrameBetweenOffsets(
      startVersion: Long,
      startIndex: Long,
      isStartingVersion: Boolean,
      startSourceVersion: Option[Long],
      startOffsetOption: Option[Offset],
      endOffset: DeltaSourceOffset): DataFrame = {
    val changes = getFileChanges(startVersion, startIndex, isStartingVersion, Some(endOffset),
      verifyMetadataAction = true, skipIndexedFile = true)
    try {
      if (options.readChangeFeed) createCDCDataFrame(changes) else createDataFrame(changes)
    } finally {
      changes.close()
    }
  }

  /** A streaming DataFrame over the files that `indexedFiles` add. */
  protected def createDataFrame(indexedFiles: Iterator[IndexedFile]): DataFrame = {
    val addFiles = indexedFiles.map(_.getFileAction).collect { case a: AddFile => a }.toArray
    deltaLog.createDataFrame(snapshotAtSourceInit, addFiles, isStreaming = true,
      persistedSchema = persistedSchemaAtSourceInit)
  }

  /**
   * A streaming DataFrame over the change data of `indexedFiles`: the rows of the change data
   * files of a commit, else those of the files it added as inserts and removed as deletes.
   */
  private def createCDCDataFrame(indexedFiles: Iterator[IndexedFile]): DataFrame = {
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val fs = deltaLog.logPath.getFileSystem(hadoopConf)
    val byVersion = indexedFiles.toSeq.groupBy(_.version).toSeq.sortBy(_._1)
    val specs = byVersion.map { case (version, files) =>
      val commitFile = FileNames.deltaFile(deltaLog.logPath, version)
      val timestamp = new Timestamp(fs.getFileStatus(commitFile).getModificationTime)
      (CDCDataSpec(version, timestamp, files.flatMap(f => Option(f.cdc))),
        CDCDataSpec(version, timestamp, files.flatMap(f => Option(f.add))),
        CDCDataSpec(version, timestamp, files.flatMap(f => Option(f.remove))))
    }
    val changeFiles = specs.map(_._1).filter(_.actions.nonEmpty)
    val changeFilesDF = if (changeFiles.nonEmpty) {
      val index = new TahoeChangeFileIndex(
        spark, changeFiles, deltaLog, deltaLog.dataPath, snapshotAtSourceInit)
      Seq(CDCReader.scanIndex(spark, index, snapshotAtSourceInit.metadata, isStreaming = true))
    } else {
      Nil
    }
    val dfs = changeFilesDF ++ CDCReader.getDeletedAndAddedRows(
      specs.map(_._2).filter(_.actions.nonEmpty), specs.map(_._3).filter(_.actions.nonEmpty),
      deltaLog, snapshotAtSourceInit, isStreaming = true, spark)
    dfs.reduceOption(_ union _).getOrElse {
      DatasetEdge.ofRows(spark, LocalRelation(schema.toAttributes, Nil, isStreaming = true))
    }
  }

  /**
   * The files of the log after the file at `fromIndex` of `fromVersion` (and that file too
   * unless `skipIndexedFile`), up to `endOffset`: those of the snapshot at `fromVersion` when
   * `isStartingVersion`, then those that each later commit adds (or, reading the change feed,
   * those of its change data as [[getFileChangesForCDC]] has them), leaving out the files that
   * `excludeRegex` matches and, with partition pushdown, those of other partitions. With
   * `verifyMetadataAction`, a commit that changes the schema fails the read.
   */
  protected def getFileChanges(
      fromVersion: Long,
      fromIndex: Long,
      isStartingVersion: Boolean,
      endOffset: Option[DeltaSourceOffset] = None,
      verifyMetadataAction: Boolean,
      skipIndexedFile: Boolean): ClosableIterator[IndexedFile] = {
    val changes = filesByVersion(fromVersion, isStartingVersion, endOffset, verifyMetadataAction,
      options.readChangeFeed)
      .flatMap(_._2)
      .filter { f =>
        f.version > fromVersion || f.index > fromIndex ||
          (f.index == fromIndex && !skipIndexedFile)
      }
      .takeWhile { f =>
        endOffset.forall(e => f.version < e.reservoirVersion ||
          (f.version == e.reservoirVersion && f.index <= e.index))
      }
      .filter(f => excludeRegex.forall(_.findFirstIn(f.getFileAction.path).isEmpty))
    applyPartitionFilter(changes).toClosable
  }

  /**
   * The change data files, added and removed files of each version from `fromVersion` on, as in
   * [[getFileChanges]]; the starting snapshot's files count as added. The files of a version
   * that `limits` do not admit are left for the next batch, and a version is left out whole
   * when it comes after `endOffset`.
   */
  protected def getFileChangesForCDC(
      fromVersion: Long,
      fromIndex: Long,
      isStartingVersion: Boolean,
      limits: Option[AdmissionLimits],
      endOffset: Option[DeltaSourceOffset],
      verifyMetadataAction: Boolean): Iterator[(Long, Iterator[IndexedFile])] = {
    filesByVersion(
      fromVersion, isStartingVersion, endOffset, verifyMetadataAction, readChangeFeed = true)
      .map { case (version, files) =>
        val after = files.filter(f => version > fromVersion || f.index > fromIndex)
        (version, after.takeWhile(f => limits.forall(_.admit(f.getFileSize))))
      }
  }

  /**
   * The files of each version from `fromVersion` up to the latest, or the end offset's, version:
   * the snapshot's at `fromVersion` when `isStartingVersion`, then the file actions of each
   * commit that change data, indexed by their place in the commit. Without `readChangeFeed`, only
   * the files a commit adds; with it, its change data files when it wrote some, else the files it
   * added and removed.
   */
  private def filesByVersion(
      fromVersion: Long,
      isStartingVersion: Boolean,
      endOffset: Option[DeltaSourceOffset],
      verifyMetadataAction: Boolean,
      readChangeFeed: Boolean): Iterator[(Long, Iterator[IndexedFile])] = {
    val latestVersion = lastVersionForTriggerAvailableNow.getOrElse(deltaLog.update().version)
    val lastVersion = endOffset.map(e => math.min(e.reservoirVersion, latestVersion))
      .getOrElse(latestVersion)
    val snapshotFiles = if (isStartingVersion) {
      Iterator(fromVersion -> snapshotFilesAt(fromVersion).iterator.zipWithIndex.map {
        case (add, i) => IndexedFile(fromVersion, i.toLong, add)
      })
    } else {
      Iterator.empty
    }
    val firstCommit = if (isStartingVersion) fromVersion + 1 else fromVersion
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val commits = (firstCommit to lastVersion).iterator.map { version =>
      val actions = deltaLog.readDeltaFile(FileNames.deltaFile(deltaLog.logPath, version),
        hadoopConf)
      if (verifyMetadataAction) {
        actions.collect { case m: Metadata => m }.foreach(verifyMetadata(version, _))
      }
      val hasChangeFiles = actions.exists(_.isInstanceOf[AddCDCFile])
      val files = actions.zipWithIndex.iterator.collect {
        case (a: AddFile, i) if a.dataChange && !(readChangeFeed && hasChangeFiles) =>
          IndexedFile(version, i.toLong, a)
        case (r: RemoveFile, i) if readChangeFeed && r.dataChange && !hasChangeFiles =>
          IndexedFile(version, i.toLong, null, remove = r)
        case (c: AddCDCFile, i) if readChangeFeed =>
          IndexedFile(version, i.toLong, null, cdc = c)
      }
      version -> files
    }
    snapshotFiles ++ commits
  }

  /** The files of the snapshot at `version` in a fixed order, kept while the snapshot is read. */
  private def snapshotFilesAt(version: Long): Array[AddFile] = synchronized {
    initialState.filter(_._1 == version).map(_._2).getOrElse {
      val snapshot = getSnapshotFromDeltaLog(version)
      val files = snapshot.allFiles.collect().sortBy(f => (f.modificationTime, f.path))
      initialState = Some(version -> files)
      files
    }
  }

  /** A commit that changes the schema of the table fails the read. */
  private def verifyMetadata(version: Long, metadata: Metadata): Unit = {
    if (metadata.schema != snapshotAtSourceInit.schema) {
      throw DeltaErrors.schemaChangedSinceStreamStartException(deltaLog.dataPath.toString, version)
    }
  }

  /** The snapshot of the table at `version`. */
  protected def getSnapshotFromDeltaLog(version: Long): Snapshot = {
    if (version == snapshotAtSourceInit.version) {
      snapshotAtSourceInit
    } else {
      deltaLog.getSnapshotAt(version)
    }
  }

  /** Drops the files kept of the snapshot the read started from. */
  protected def cleanUpSnapshotResources(): Unit = synchronized {
    initialState = None
  }

  /** Caps the versions read at the latest one, so that the run ends once it has read them. */
  protected def initLastOffsetForTriggerAvailableNow(): Unit = {
    lastVersionForTriggerAvailableNow = Some(deltaLog.update().version)
  }

  override def prepareForTriggerAvailableNow(): Unit = initLastOffsetForTriggerAvailableNow()

  /** Keeps the files of `iter` whose partition values the source's filters admit. */
  protected def applyPartitionFilter(iter: Iterator[IndexedFile]): Iterator[IndexedFile]

  override def stop(): Unit = cleanUpSnapshotResources()

  override def toString: String = s"DeltaSource[${deltaLog.dataPath}]"
}

/**
 * The streaming source of the table of `deltaLog`, started on `snapshotAtSourceInit`, with the
 * read options `options` and the filters that a query pushed into it.
 */
case class DeltaSource(
    spark: SparkSession,
    deltaLog: DeltaLog,
    options: DeltaOptions,
    snapshotAtSourceInit: Snapshot,
    filters: Seq[Expression] = Nil)
  extends DeltaSourceEdge

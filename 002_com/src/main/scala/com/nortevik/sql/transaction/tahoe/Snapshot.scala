package com.nortevik.sql.transaction.tahoe

import java.io.Closeable

import scala.collection.JavaConverters._
import scala.collection.mutable

import com.fasterxml.jackson.databind.node.ObjectNode
import com.nortevik.spark.util.DatabricksSparkLogRedactor
import com.nortevik.sql.transaction.tahoe.actions._
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.stats.{DeltaStatsColumnSpec, FileSizeHistogram,
  FileSizeHistogramUtils, NumRecords, StatisticsCollection}
import com.nortevik.sql.transaction.tahoe.util.{FileNames, JsonUtils}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Column, DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.functions.{col, from_json, udf, when}
import org.apache.spark.sql.types.{LongType, StructField, StructType}

/**
 * The state of a table as of `version`, replayed from the files of `logSegment`: the checkpoint's
 * actions first, then each commit's in order. The last Metadata and Protocol win; a file is added
 * by an AddFile and dropped by a later RemoveFile of the same path and deletion vector (the
 * RemoveFile stays as a tombstone until the file is added again); each application keeps its
 * latest SetTransaction.
 */
class Snapshot(
    val path: Path,
    val version: Long,
    val logSegment: LogSegment,
    val deltaLog: DeltaLog) extends DeltaLogging {

  def spark: SparkSession = SparkSession.active

  /**
   * The state actions in replay order: txn, add, remove (tombstones), metaData, protocol and the
   * row-id high-water mark.
   */
  private lazy val state: Seq[SingleAction] = {
    val checkpointActions = if (logSegment.checkpoint.isEmpty) {
      Nil
    } else {
      spark.read.schema(Action.logSchema())
        .parquet(logSegment.checkpoint.map(_.getPath.toString): _*)
        .as[SingleAction]
        .collect()
        .toSeq
    }
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val deltaActions = logSegment.deltas.iterator.flatMap { status =>
      deltaLog.readDeltaFile(status.getPath, hadoopConf)
    }

    var metadata: Metadata = null
    var protocol: Protocol = null
    var rowIdHighWaterMark: RowIdHighWaterMark = null
    val transactions = new mutable.LinkedHashMap[String, SetTransaction]
    val activeFiles = new mutable.LinkedHashMap[(String, String), AddFile]
    val tombstones = new mutable.LinkedHashMap[(String, String), RemoveFile]
    def key(path: String, dv: DeletionVectorDescriptor): (String, String) =
      (path, Option(dv).map(_.uniqueFileId).orNull)

    (checkpointActions.iterator.map(_.unwrap) ++ deltaActions).foreach {
      case m: Metadata => metadata = m
      case p: Protocol => protocol = p
      case h: RowIdHighWaterMark => rowIdHighWaterMark = h
      case t: SetTransaction => transactions(t.appId) = t
      case add: AddFile =>
        val k = key(add.path, add.deletionVector)
        activeFiles(k) = add.copy(dataChange = false)
        tombstones.remove(k)
      case remove: RemoveFile =>
        val k = key(remove.path, remove.deletionVector)
        activeFiles.remove(k)
        tombstones(k) = remove.copy(dataChange = false)
      case _ => // commitInfo and cdc are no part of the state
    }
    transactions.values.map(_.wrap).toSeq ++
      activeFiles.values.map(_.wrap) ++
      tombstones.values.map(_.wrap) ++
      Option(metadata).map(_.wrap) ++
      Option(protocol).map(_.wrap) ++
      Option(rowIdHighWaterMark).map(_.wrap)
  }

  /** The table's metadata; an empty Metadata while no commit set one. */
  lazy val metadata: Metadata =
    state.flatMap(a => Option(a.metaData)).lastOption.getOrElse(Metadata())

  /** The table's protocol; the default Protocol while no commit set one. */
  lazy val protocol: Protocol =
    state.flatMap(a => Option(a.protocol)).lastOption.getOrElse(Protocol())

  private lazy val addFiles: Seq[AddFile] = state.flatMap(a => Option(a.add))

  private lazy val removeFiles: Seq[RemoveFile] = state.flatMap(a => Option(a.remove))

  /** The highest row id that a file of the table was given; -1 while none was. */
  lazy val rowIdHighWaterMark: Long =
    state.flatMap(a => Option(a.rowIdHighWaterMark)).lastOption.map(_.highWaterMark).getOrElse(-1L)

  /**
   * The base row ids of the table's files, live and removed (a file keeps its base row id), by
   * their absolute paths.
   */
  lazy val baseRowIds: Map[String, Long] = (addFiles.map(f => f.path -> f.baseRowId) ++
    removeFiles.map(f => f.path -> f.baseRowId)).collect {
    case (path, Some(baseRowId)) => new Path(deltaLog.dataPath, path).toUri.toString -> baseRowId
  }.toMap

  lazy val setTransactions: Seq[SetTransaction] = state.flatMap(a => Option(a.txn))

  /** The latest version that each application committed. */
  lazy val transactions: Map[String, Long] = setTransactions.map(t => t.appId -> t.version).toMap

  def schema: StructType = metadata.schema

  def dataSchema: StructType = metadata.dataSchema

  /** The state of the table as a Dataset of [[SingleAction]], one action a row. */
  def stateDS: Dataset[SingleAction] = spark.createDataset(state)(SingleAction.encoder)

  def stateDF: DataFrame = stateDS.toDF()

  /** The files of the table. */
  def allFiles: Dataset[AddFile] = spark.createDataset(addFiles)(SingleAction.addFileEncoder)

  def numOfFiles: Long = addFiles.size

  def numOfRemoves: Long = removeFiles.size

  def numOfSetTransactions: Long = setTransactions.size

  def numOfMetadata: Long = if (state.exists(_.metaData != null)) 1 else 0

  def numOfProtocol: Long = if (state.exists(_.protocol != null)) 1 else 0

  /** The total size of the table's files. */
  lazy val sizeInBytes: Long = addFiles.map(_.size).sum

  /** The histogram of the sizes of the table's files. */
  lazy val fileSizeHistogram: Option[FileSizeHistogram] =
    Some(FileSizeHistogramUtils.fromFileSizes(addFiles.map(_.size)))

  /** The size of the checkpoint this snapshot starts from. */
  def checkpointSizeInBytes: Long = logSegment.checkpoint.map(_.getLen).sum

  /** The size of the commit files read after the checkpoint. */
  def deltaFileSizeInBytes: Long = logSegment.deltas.map(_.getLen).sum

  /** The files of the table, each with its stats as a JSON string, one row a file. */
  def withStatsDeduplicated: DataFrame = allFiles.toDF()

  /** [[withStatsDeduplicated]] given to `f`. */
  def withStatsDeduplicated[T](f: DataFrame => T): T = f(withStatsDeduplicated)

  /** The name of the column of the files' stats JSON in [[withStatsDeduplicated]]. */
  def getBaseStatsColumnName: String = "stats"

  /**
   * Whether the files of [[withStatsDeduplicated]] carry the version that added them, beside their
   * stats; they do not here.
   */
  def v2DataSkippingEnabled: Boolean = false

  /**
   * `files` with the stats JSON in `statsColName` of each file with a deletion vector saying that
   * its bounds are not tight, since its deleted rows still count in them.
   */
  def updateStatsToWideBounds(files: DataFrame, statsColName: String): DataFrame = {
    val wideBounds = udf { stats: String =>
      if (stats == null) {
        null
      } else {
        val node = JsonUtils.mapper.readTree(stats).asInstanceOf[ObjectNode]
        node.put(AddFile.TIGHT_BOUNDS, false)
        JsonUtils.mapper.writeValueAsString(node)
      }
    }
    files.withColumn(statsColName, when(col("deletionVector").isNotNull,
      wideBounds(col(statsColName))).otherwise(col(statsColName)))
  }

  /** The struct of the stats of the files of the table (see [[StatisticsCollection]]). */
  lazy val statsSchema: StructType = {
    val snapshotMetadata = metadata
    val snapshotProtocol = protocol
    new StatisticsCollection {
      override def spark: SparkSession = Snapshot.this.spark
      override val statsColumnSpec: DeltaStatsColumnSpec =
        StatisticsCollection.configuredDeltaStatsColumnSpec(snapshotMetadata)
      override val protocol: Protocol = snapshotProtocol
      override def tableSchema: StructType = snapshotMetadata.schema
      override def outputTableStatsSchema: StructType = snapshotMetadata.dataSchema
      override def outputAttributeSchema: StructType = snapshotMetadata.dataSchema
      override def columnMappingMode: DeltaColumnMappingMode = snapshotMetadata.columnMappingMode
    }.statsSchema
  }

  /** The stats of a file of the table parsed from their JSON: the struct of its `numRecords`. */
  def getBaseStatsColumn: Column =
    from_json(col("stats"), StructType(StructField(AddFile.NUM_RECORDS, LongType) :: Nil))

  /**
   * The files of `files` in their order, each without its stats, beside the record counts those
   * stats held. The caller closes the iterator.
   */
  def getFilesAndNumRecords(files: DataFrame): Iterator[(AddFile, NumRecords)] with Closeable = {
    val addFiles = files.as[AddFile](SingleAction.addFileEncoder)
    val rows = addFiles.toLocalIterator().asScala.map { file =>
      val numRecords = NumRecords(
        file.numPhysicalRecords.map(Long.box).orNull,
        file.numLogicalRecords.map(Long.box).orNull)
      (file.copy(stats = null), numRecords)
    }
    new Iterator[(AddFile, NumRecords)] with Closeable {
      override def hasNext: Boolean = rows.hasNext
      override def next(): (AddFile, NumRecords) = rows.next()
      override def close(): Unit = ()
    }
  }

  /** The path of the log with its secrets redacted, for names shown to users. */
  def redactedPath: String = DatabricksSparkLogRedactor.redact(path.toString)

  private val cachedDatasets = mutable.ArrayBuffer[CachedDS[_]]()

  /** Caches `ds` under `name` until [[uncache]]. */
  def cacheDS[A](ds: Dataset[A], name: String): CachedDS[A] = synchronized {
    val cached = new CachedDS(ds, name)
    cachedDatasets += cached
    cached
  }

  /** Releases the datasets that [[cacheDS]] cached for this snapshot. */
  def uncache(): Unit = synchronized {
    cachedDatasets.foreach(_.uncache())
    cachedDatasets.clear()
  }

  /**
   * Checks the state against the checksum file of the version, when there is one: the number of
   * files, of metadata and protocol actions, and the table size must match. A mismatch is
   * recorded with `contextInfo` and thrown.
   */
  def validateChecksum(contextInfo: Map[String, String] = Map.empty): Boolean = {
    val checksumPath = FileNames.checksumFile(path, version)
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val fs = checksumPath.getFileSystem(hadoopConf)
    if (!fs.exists(checksumPath)) return true
    val checksum = JsonUtils.fromJson[VersionChecksum](
      deltaLog.store.read(checksumPath, hadoopConf).mkString)
    val mismatches = Seq(
      "tableSizeBytes" -> (checksum.tableSizeBytes, sizeInBytes),
      "numFiles" -> (checksum.numFiles, numOfFiles),
      "numMetadata" -> (checksum.numMetadata, numOfMetadata),
      "numProtocol" -> (checksum.numProtocol, numOfProtocol))
      .collect { case (name, (expected, actual)) if expected != actual =>
        s"$name (checksum: $expected, state: $actual)"
      }
    if (mismatches.nonEmpty) {
      recordDeltaEvent(deltaLog, "delta.checksum.invalid", data = contextInfo ++ Map(
        "version" -> version.toString, "mismatches" -> mismatches.mkString(", ")))
      throw new IllegalStateException(
        s"The state of version $version of $redactedPath does not match its checksum: " +
          mismatches.mkString(", "))
    }
    true
  }

  override def toString: String = s"Snapshot(path=$path, version=$version)"
}

/** A dataset that a [[Snapshot]] cached under `name`. */
class CachedDS[A](ds: Dataset[A], name: String) {
  ds.sparkSession.sharedState.cacheManager.cacheQuery(ds, Some(name))

  /** The cached dataset. */
  def getDS: Dataset[A] = ds

  private[tahoe] def uncache(): Unit =
    ds.sparkSession.sharedState.cacheManager.uncacheQuery(ds, cascade = false)
}

package com.nortevik.sql.transaction.tahoe

import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

import scala.io.Source
import scala.util.DynamicVariable

import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile}
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeLogFileIndex,
  TahoeLogFileIndexEdge}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sample.Sampling
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.SmallTableCache
import com.nortevik.sql.transaction.tahoe.storage.LogStore
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.{Column, DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{UnresolvedAttribute, UnresolvedExtractValue}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{And, Attribute, Cast, Expression, Literal}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, InMemoryFileIndex,
  LogicalRelation}
import org.apache.spark.sql.internal.SharedStateEdge._
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.types.StructType
import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}

/**
 * The log of a table: one JSON commit file a version under `<table>/_delta_log`, each line an
 * action, and from time to time a Parquet checkpoint of the whole state. Logs are cached per path
 * (see [[DeltaLog.forTable]]); [[update]] reads the commits written since the last call.
 */
class DeltaLog private(
    val logPath: Path,
    val dataPath: Path,
    val clock: Clock)
  extends DeltaLogEdge with CheckpointsEdge with Sampling with DeltaLogging {

  def spark: SparkSession = SparkSession.active

  /** The store that reads and writes the log's files, shared by the sessions of the context. */
  def store: LogStore = spark.sharedState.logStore

  /** The Hadoop configuration to reach the log's file system with. */
  def newDeltaHadoopConf(): Configuration = spark.sessionState.newHadoopConf()

  /**
   * The function that turns a path of the table's files into its canonical form, the path
   * qualified with the scheme and authority of its file system. Built on the driver;
   * `useExecutorHadoopConf` takes the context's Hadoop configuration instead of the session's.
   */
  def getCanonicalPathFunction(useExecutorHadoopConf: Boolean): String => String = {
    val hadoopConf = if (useExecutorHadoopConf) {
      spark.sparkContext.hadoopConfiguration
    } else {
      newDeltaHadoopConf()
    }
    val fs = dataPath.getFileSystem(hadoopConf)
    path => fs.makeQualified(new Path(path)).toUri.toString
  }

  @volatile private var currentSnapshot: Snapshot = createSnapshot(getLogSegment(None))

  /** The snapshot of the last [[update]], possibly stale. */
  def unsafeVolatileSnapshot: Snapshot = currentSnapshot

  def snapshot: Snapshot = currentSnapshot

  /** The id of the table, from its metadata. */
  def tableId: String = currentSnapshot.metadata.id

  /** Whether the log holds at least one commit. */
  def tableExists: Boolean = currentSnapshot.version >= 0

  /**
   * Reads the commits written since the last update and returns the latest snapshot. With
   * `stalenessAcceptable` the cached snapshot is returned as it is; with `checkIfUpdatedSinceTS`,
   * only when it was read after that time.
   */
  def update(
      stalenessAcceptable: Boolean = false,
      checkIfUpdatedSinceTS: Option[Long] = None): Snapshot = {
    if (stalenessAcceptable ||
      checkIfUpdatedSinceTS.exists(_ <= lastUpdateTimestamp)) {
      return currentSnapshot
    }
    synchronized {
      val updateTimestamp = clock.getTimeMillis()
      val segment = getLogSegment(None)
      if (segment != currentSnapshot.logSegment) {
        SmallTableCache.invalidate(currentSnapshot)
        currentSnapshot = createSnapshot(segment)
      }
      lastUpdateTimestamp = updateTimestamp
      currentSnapshot
    }
  }

  @volatile private var lastUpdateTimestamp: Long = clock.getTimeMillis()

  /**
   * [[update]] for a catalog table read with `snapshotHint`. A valid hint newer than the cached
   * snapshot gives the snapshot of its log segment without listing the log; otherwise the log is
   * listed as by [[update]].
   */
  def update(
      checkIfUpdatedSinceTs: Option[Long],
      snapshotHint: Option[SnapshotHint]): Snapshot = {
    if (checkIfUpdatedSinceTs.exists(_ <= lastUpdateTimestamp)) return currentSnapshot
    snapshotHint.filter(_.isSnapshotHintValid(logPath, newDeltaHadoopConf(), spark)) match {
      case Some(hint) => synchronized {
        if (hint.version > currentSnapshot.version) {
          SmallTableCache.invalidate(currentSnapshot)
          currentSnapshot = createSnapshot(hint.logSegment)
        }
        lastUpdateTimestamp = math.max(lastUpdateTimestamp, hint.updatedAt)
        currentSnapshot
      }
      case None => update(checkIfUpdatedSinceTS = checkIfUpdatedSinceTs)
    }
  }

  /** The snapshot as of `version`. */
  def getSnapshotAt(version: Long): Snapshot = {
    val current = currentSnapshot
    if (current.version == version) {
      current
    } else {
      createSnapshot(getLogSegment(Some(version)))
    }
  }

  private def createSnapshot(segment: LogSegment): Snapshot =
    new Snapshot(logPath, segment.version, segment, this)

  /**
   * The files of the log up to `versionToLoad` (the latest when None): the newest complete
   * checkpoint at or below it and the commits after the checkpoint, which must follow one another
   * without a gap.
   */
  private[tahoe] def getLogSegment(versionToLoad: Option[Long]): LogSegment = {
    val fs = logPath.getFileSystem(newDeltaHadoopConf())
    val files: Seq[FileStatus] = try {
      fs.listStatus(logPath).toSeq
    } catch {
      case _: FileNotFoundException => Nil
    }
    val maxVersion = versionToLoad.getOrElse(Long.MaxValue)
    val deltas = files.filter(f => FileNames.isDeltaFile(f.getPath))
      .filter(f => FileNames.deltaVersion(f.getPath) <= maxVersion)
      .sortBy(f => FileNames.deltaVersion(f.getPath))
    // A multi-part checkpoint counts only when all of its parts are there.
    val checkpoint = files.filter(f => FileNames.isCheckpointFile(f.getPath))
      .filter(f => FileNames.checkpointVersion(f.getPath) <= maxVersion)
      .groupBy(f => FileNames.checkpointVersion(f.getPath))
      .toSeq
      .flatMap { case (version, parts) =>
        val singular = parts.filter(_.getPath == FileNames.checkpointFileSingular(logPath, version))
        val complete = if (singular.nonEmpty) {
          singular
        } else {
          parts.groupBy(_.getPath.getName.split("\\.")(3).toInt).collectFirst {
            case (numParts, ps) if ps.size == numParts => ps.sortBy(_.getPath.getName)
          }.getOrElse(Nil)
        }
        if (complete.isEmpty) None else Some(version -> complete)
      }
      .sortBy(_._1)
      .lastOption
    val checkpointVersion = checkpoint.map(_._1).getOrElse(-1L)
    val newDeltas = deltas.filter(f => FileNames.deltaVersion(f.getPath) > checkpointVersion)
    val versions = newDeltas.map(f => FileNames.deltaVersion(f.getPath))
    // Without a checkpoint the commits start at version 0.
    if (versions.nonEmpty && versions.head != checkpointVersion + 1) {
      throw new IllegalStateException(s"Versions ($versions) must start at ${checkpointVersion + 1}")
    }
    if (versions.nonEmpty && versions != (versions.head to versions.last)) {
      throw new IllegalStateException(s"Versions ($versions) are not contiguous.")
    }
    if (versions.isEmpty && checkpoint.isEmpty) {
      if (versionToLoad.exists(_ >= 0)) {
        throw new IllegalStateException(s"No commit of version ${versionToLoad.get} in $logPath")
      }
      return LogSegment.empty(logPath)
    }
    val version = versions.lastOption.getOrElse(checkpointVersion)
    if (versionToLoad.exists(_ != version)) {
      throw new IllegalStateException(
        s"Cannot load version ${versionToLoad.get} of $logPath: the log ends at $version")
    }
    val lastCommitTimestamp = (newDeltas.lastOption ++ checkpoint.toSeq.flatMap(_._2))
      .map(_.getModificationTime).headOption.getOrElse(-1L)
    LogSegment(
      logPath = logPath,
      version = version,
      deltas = newDeltas,
      checkpoint = checkpoint.map(_._2).getOrElse(Nil),
      checkpointVersionOpt = checkpoint.map(_._1),
      lastCommitTimestamp = lastCommitTimestamp)
  }

  /** The actions of one commit file, in the order they were written. */
  private[tahoe] def readDeltaFile(path: Path, hadoopConf: Configuration): Seq[Action] = {
    val fs = path.getFileSystem(hadoopConf)
    val in = fs.open(path)
    try {
      Source.fromInputStream(in, StandardCharsets.UTF_8.name).getLines()
        .filter(_.nonEmpty)
        .map(Action.fromJson)
        .filter(_ != null)
        .toList
    } finally {
      in.close()
    }
  }

  /**
   * A DataFrame that reads the files `addFiles` of `snapshot`, with the snapshot's schema, or
   * `persistedSchema` when given. With `actionTypeOpt`, the scan's file index tells which
   * operation reads the files.
   */
  def createDataFrame(
      snapshot: Snapshot,
      addFiles: Seq[AddFile],
      isStreaming: Boolean = false,
      actionTypeOpt: Option[String] = None,
      persistedSchema: Option[StructType] = None): DataFrame = {
    val files = addFiles.map(f => new Path(dataPath, f.path))
    val schema = persistedSchema.getOrElse(snapshot.schema)
    val relation = HadoopFsRelation(
      location = actionTypeOpt
        .map(new TahoeBatchFileIndex(spark, _, addFiles, this, dataPath, snapshot))
        .getOrElse(new InMemoryFileIndex(
          spark, files, Map("basePath" -> dataPath.toString), Some(schema))),
      partitionSchema = snapshot.metadata.partitionSchema,
      dataSchema = schema,
      bucketSpec = None,
      fileFormat = fileFormat(snapshot.metadata),
      options = Map.empty)(spark)
    DatasetEdge.ofRows(spark, LogicalRelation(relation, isStreaming = isStreaming))
  }

  /**
   * A relation that reads `snapshotToUse`, or the latest snapshot, limited to the files of the
   * partitions that match `partitionFilters`.
   */
  def createRelation(
      partitionFilters: Seq[Expression] = Nil,
      snapshotToUse: Option[Snapshot] = None): BaseRelation = {
    val snapshot = snapshotToUse.getOrElse(update())
    val location = if (partitionFilters.isEmpty && snapshotToUse.isDefined) {
      TahoeLogFileIndexEdge(spark, this, dataPath, snapshot, isTimeTravelQuery = true)
    } else if (partitionFilters.isEmpty) {
      new TahoeLogFileIndex(spark, this, dataPath, snapshot)
    } else {
      val files = DeltaLog.filterFileList(
        snapshot.metadata.partitionSchema, snapshot.allFiles.toDF(), partitionFilters)
        .as[AddFile](snapshot.allFiles.encoder).collect().toSeq
      new TahoeBatchFileIndex(spark, "batch", files, this, dataPath, snapshot)
    }
    HadoopFsRelation(
      location = location,
      partitionSchema = snapshot.metadata.partitionSchema,
      dataSchema = snapshot.schema,
      bucketSpec = None,
      fileFormat = fileFormat(snapshot.metadata),
      options = Map.empty)(spark)
  }

  /**
   * Starts a transaction that reads `snapshotOpt`, or the latest snapshot, with the post-commit
   * hooks of the catalog table tracked for this log.
   */
  def startTransaction(snapshotOpt: Option[Snapshot] = None): OptimisticTransaction =
    startTransactionForTable(getCatalogTable, snapshotOpt)

  /** Runs `thunk` in a new transaction, active on the current thread while it runs. */
  def withNewTransaction[T](thunk: OptimisticTransaction => T): T = {
    val txn = startTransaction()
    OptimisticTransaction.withActive(txn)(thunk(txn))
  }

  override def toString: String = s"DeltaLog($dataPath)"

  /**
   * A relation that reads the log files of `index` with `schema`, the schema of the log's actions
   * by default. Its scans know it as a scan of the log through the `isDeltaLogScan` option.
   */
  def indexToRelation(
      index: DeltaLogFileIndex,
      schema: StructType = Action.logSchema()): LogicalRelation = {
    val relation = HadoopFsRelation(
      location = index,
      partitionSchema = index.partitionSchema,
      dataSchema = schema,
      bucketSpec = None,
      fileFormat = index.format,
      options = Map("isDeltaLogScan" -> "true"))(spark)
    LogicalRelation(relation)
  }

  /** The options of the log's file system, given to the relations that read the table: none. */
  def options: Map[String, String] = Map.empty

  /**
   * The actions of each commit from version `startVersion` on, with the commit's version, in the
   * order of the versions. With `failOnDataLoss`, commits missing from the log (the range does not
   * start at `startVersion` or has a gap) fail the read.
   */
  def getChanges(
      startVersion: Long,
      failOnDataLoss: Boolean = false): Iterator[(Long, Seq[Action])] = {
    val hadoopConf = newDeltaHadoopConf()
    val fs = logPath.getFileSystem(hadoopConf)
    val deltas = fs.listStatus(logPath).toSeq.map(_.getPath)
      .filter(FileNames.isDeltaFile)
      .map(path => FileNames.deltaVersion(path) -> path)
      .filter(_._1 >= startVersion)
      .sortBy(_._1)
    val versions = deltas.map(_._1)
    if (failOnDataLoss && versions.nonEmpty &&
        versions != (startVersion to versions.last)) {
      throw new IllegalStateException(
        s"Commits of $logPath from version $startVersion are missing: found $versions")
    }
    deltas.iterator.map { case (version, path) => version -> readDeltaFile(path, hadoopConf) }
  }
}

object DeltaLog extends DeltaLogging {

  /** The settings that must all be on for commits to update the snapshot incrementally. */
  val incrementalCommitEnableConfigs: Seq[ConfigEntry[Boolean]] =
    Seq(DeltaSQLConf.INCREMENTAL_COMMIT_ENABLED)

  /** The logs read so far, by the qualified path of their log directory. */
  private val deltaLogCache = new ConcurrentHashMap[Path, DeltaLog]()

  /** The log of the table at `dataPath`, read once and then kept for later calls. */
  def forTable(spark: SparkSession, dataPath: Path): DeltaLog = {
    val hadoopConf = spark.sessionState.newHadoopConf()
    val fs = dataPath.getFileSystem(hadoopConf)
    val qualifiedDataPath = fs.makeQualified(dataPath)
    val logPath = new Path(qualifiedDataPath, "_delta_log")
    deltaLogCache.computeIfAbsent(logPath,
      _ => new DeltaLog(logPath, qualifiedDataPath, new SystemClock))
  }

  def forTable(spark: SparkSession, dataPath: String): DeltaLog =
    forTable(spark, new Path(dataPath))

  /**
   * The log of a catalog table, at its location; the log tracks the table from then on, so its
   * transactions keep the catalog entry up to date.
   */
  def forTable(spark: SparkSession, table: CatalogTable): DeltaLog =
    forTable(spark, new Path(table.location)).withTableDefinition(table)

  /**
   * The log of a catalog table read with `snapshotHint`, brought to the hint's snapshot when the
   * hint is valid (see [[DeltaLog.update]]).
   */
  def forTable(
      spark: SparkSession,
      table: CatalogTable,
      snapshotHint: Option[SnapshotHint]): DeltaLog = {
    val deltaLog = forTable(spark, table)
    snapshotHint.foreach(hint => deltaLog.update(None, Some(hint)))
    deltaLog
  }

  /** The data that snapshot loads on this thread add to their usage records. */
  private val snapshotInitializationUsageLogData =
    new DynamicVariable[Map[String, String]](Map.empty)

  /** The data that snapshot loads on this thread currently add to their usage records. */
  def additionalSnapshotInitializationUsageLogData: Map[String, String] =
    snapshotInitializationUsageLogData.value

  /**
   * Runs `thunk` with the catalog table and the calling context added to the usage data of the
   * snapshots it loads.
   */
  def withAdditionalSnapshotInitializationUsageLogData[T](
      spark: SparkSession,
      catalogTable: Option[CatalogTable],
      context: Option[String])(thunk: => T): T = {
    val data = catalogTable.map(t => "tableName" -> t.identifier.unquotedString).toMap ++
      context.map("context" -> _)
    snapshotInitializationUsageLogData.withValue(
      snapshotInitializationUsageLogData.value ++ data)(thunk)
  }

  /**
   * Keeps the rows of `files` (file actions with a `partitionValues` map) whose partition values
   * satisfy all of `partitionFilters`. The filters name partition columns of `partitionSchema`,
   * whose values are read from the map and cast to the column's type.
   */
  def filterFileList(
      partitionSchema: StructType,
      files: DataFrame,
      partitionFilters: Seq[Expression]): DataFrame = {
    val resolver = files.sparkSession.sessionState.conf.resolver
    val rewritten = partitionFilters.map(_.transformUp {
      case a: Attribute if partitionSchema.exists(f => resolver(f.name, a.name)) =>
        val field = partitionSchema.find(f => resolver(f.name, a.name)).get
        Cast(
          UnresolvedExtractValue(UnresolvedAttribute("partitionValues"), Literal(field.name)),
          field.dataType)
    })
    files.filter(new Column(rewritten.reduceOption(And).getOrElse(Literal.TrueLiteral)))
  }

  /** The log of the catalog table `tableIdentifier` and its latest snapshot. */
  def forTableWithSnapshot(
      spark: SparkSession,
      tableIdentifier: TableIdentifier): (DeltaLog, Snapshot) = {
    val deltaLog = forTable(spark, spark.sessionState.catalog.getTableMetadata(tableIdentifier))
    (deltaLog, deltaLog.update())
  }

  /** Drops the cached log of the table at `dataPath`, so the next call reads it anew. */
  def invalidateCache(spark: SparkSession, dataPath: Path): Unit = {
    val fs = dataPath.getFileSystem(spark.sessionState.newHadoopConf())
    Option(deltaLogCache.remove(new Path(fs.makeQualified(dataPath), "_delta_log")))
      .foreach(log => SmallTableCache.invalidate(log.unsafeVolatileSnapshot))
  }

  /** Drops every cached log. */
  def clearCache(): Unit = {
    deltaLogCache.clear()
    SmallTableCache.invalidateAll()
  }
}

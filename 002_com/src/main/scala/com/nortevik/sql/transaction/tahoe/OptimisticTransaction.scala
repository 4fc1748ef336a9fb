package com.nortevik.sql.transaction.tahoe

import java.util.{ConcurrentModificationException, UUID}

import scala.collection.mutable.ArrayBuffer
import scala.util.DynamicVariable
import scala.util.control.NonFatal

import com.nortevik.photon.PhotonStageCompiler
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.actions._
import com.nortevik.sql.transaction.tahoe.commands.WriteIntoDeltaCommand
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.constraints.{Constraints, DeltaInvariantCheckerExec}
import com.nortevik.sql.transaction.tahoe.files.{TableWriteCommitProtocol, TahoeFileIndex,
  TransactionalWriteEdge, TransactionalWriteOptions, TransactionalWriteStatsCollection}
import com.nortevik.sql.transaction.tahoe.hooks.PostCommitHook
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.perf.{DeltaOptimizedWriter,
  ReduceInsertValueWriteAmplification}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.{DeltaScan, SnapshotDeltaScanGenerator,
  StatisticsCollection, StatsCollectionUtils}
import com.nortevik.sql.transaction.tahoe.storage.LogStoreEdge
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}

import org.apache.spark.sql.{DataFrame, Dataset, DatasetEdge, SparkSession}
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.execution.command.DataWritingCommandExec
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation,
  PartitioningUtils, WriteFilesExec}
import org.apache.spark.sql.execution.datasources.FileFormatWriter.OutputSpec
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.storage.StorageLevel

import org.apache.spark.util.ClockEdge.Clock

/**
 * What every transaction on a table offers: the log and snapshot it reads, and the hooks that run
 * once it committed.
 */
trait OptimisticTransactionImpl extends DeltaLogging {

  def deltaLog: DeltaLog

  def snapshot: Snapshot

  private val postCommitHooks = new ArrayBuffer[PostCommitHook]()

  /** Adds `hook` to run after the commit; a hook registered twice runs once. */
  def registerPostCommitHook(hook: PostCommitHook): Unit = {
    if (!postCommitHooks.contains(hook)) {
      postCommitHooks.append(hook)
    }
  }

  /**
   * Runs the registered hooks in the order they were registered. The commit stands whatever they
   * do: a failing hook is logged and recorded, and the next one runs.
   */
  protected def runPostCommitHooks(
      version: Long,
      postCommitSnapshot: Snapshot,
      committedActions: Seq[Action]): Unit = {
    postCommitHooks.foreach { hook =>
      try {
        hook.run(SparkSession.active, this, version, postCommitSnapshot, committedActions)
      } catch {
        case NonFatal(e) =>
          logWarning(s"Post-commit hook '${hook.name}' failed on version $version", e)
          recordDeltaEvent(deltaLog, "delta.commit.hook.failure", data = Map(
            "hook" -> hook.name, "version" -> version, "exception" -> e.toString))
      }
    }
  }
}

/**
 * A transaction on a table: it reads the table as of `snapshot` and commits its actions as the
 * next version. When another writer committed that version first, the winning commit is checked
 * against this one and, if the two do not conflict, this commit goes in as the version after.
 */
class OptimisticTransaction(
    val deltaLog: DeltaLog,
    snapshotOpt: Option[Snapshot] = None)(implicit val clock: Clock)
  extends OptimisticTransactionImplEdge {

  /** A transaction that reads the given snapshot. */
  def this(deltaLog: DeltaLog, snapshot: Snapshot)(implicit clock: Clock) =
    this(deltaLog, Some(snapshot))(clock)

  /** The snapshot that the transaction reads. */
  val snapshot: Snapshot = snapshotOpt.getOrElse(deltaLog.update())

  /** The version this transaction read; -1 for a table that has no commit yet. */
  def readVersion: Long = snapshot.version

  val txnId: String = UUID.randomUUID().toString

  /** The metadata of the files this transaction wrote last, when not the snapshot's. */
  @volatile private var newMetadata: Option[Metadata] = None

  /** The metadata that the transaction writes with. */
  def metadata: Metadata = newMetadata.getOrElse(snapshot.metadata)

  /** Makes `metadata`, which the transaction commits, the metadata it writes with. */
  def updateMetadata(metadata: Metadata): Unit = newMetadata = Some(metadata)

  def protocol: Protocol = snapshot.protocol

  /** The transaction commits a new protocol as one of its actions; it sets none beforehand. */
  def newProtocol: Option[Protocol] = None

  /** The latest version that the application `id` committed as of the read snapshot, or -1. */
  def txnVersion(id: String): Long = snapshot.transactions.getOrElse(id, -1L)

  private val sqlMetrics = new scala.collection.mutable.LinkedHashMap[String, SQLMetric]

  /** The metrics of the work done for this transaction, recorded with its commit. */
  def registerSQLMetrics(spark: SparkSession, metrics: Map[String, SQLMetric]): Unit =
    sqlMetrics ++= metrics

  /**
   * The file sizes tuned for the table as of the transaction's snapshot and metadata (see
   * [[FileSizeAutoTuner.tune]]); with `collectStats`, the tuning also gathers the operations of the
   * table's recent commits to tell whether it is rewritten often.
   */
  def getSnapshotTuningResult(
      spark: SparkSession,
      collectStats: Boolean): FileSizeAutoTuner.TuningResult =
    FileSizeAutoTuner.tune(
      spark, snapshot, allowRewriteAutoDetection = collectStats, txnMetadata = Some(metadata))

  @volatile private var writeFileTaskDurationMs = 0L

  /** The time spent writing the data files of this transaction so far, in milliseconds. */
  def getWriteFileTaskDurationMs: Long = writeFileTaskDurationMs

  /**
   * A transaction on the same snapshot for a part of this one's work that runs beside it, on
   * another thread; [[mergeChildTransaction]] takes its work back into this one.
   */
  def createChildTransaction(): OptimisticTransaction =
    new OptimisticTransaction(deltaLog, snapshot)

  /**
   * Takes the work of `child`, made by [[createChildTransaction]], into this transaction: the
   * time it spent writing files and the metrics it registered.
   */
  def mergeChildTransaction(child: OptimisticTransaction): Unit = {
    writeFileTaskDurationMs += child.getWriteFileTaskDurationMs
    sqlMetrics ++= child.sqlMetrics
  }

  /** The paths of the files of the snapshot that the transaction registered as read. */
  private val filesRead = scala.collection.mutable.HashSet.empty[String]

  /**
   * Registers `files` of the read snapshot as read by the transaction: a concurrent commit that
   * removes one of them conflicts with it.
   */
  def withFilesRead(files: Seq[AddFile]): Unit = filesRead ++= files.map(_.path)

  /**
   * A transaction of its own on the same snapshot, for a part of this one's work that reads
   * `filesRead` and commits on its own.
   */
  def split(filesRead: Seq[AddFile]): OptimisticTransaction =
    new OptimisticTransaction(deltaLog, snapshot)

  /**
   * Commits `actions` as the next version of the table and returns that version. When `actions`
   * hold no protocol, the first commit of a table gets the default Protocol, and metadata that
   * turns deletion vectors on brings the protocol that supports them.
   */
  def commit(actions: Seq[Action], op: DeltaOperations.Operation): Long = {
    val currentProtocol = if (readVersion < 0) Protocol() else protocol
    val enablesDeletionVectors = actions.exists {
      case m: Metadata => DeltaConfigs.ENABLE_DELETION_VECTORS_CREATION.fromMetaData(m)
      case _ => false
    }
    val requiredProtocol = if (enablesDeletionVectors) {
      currentProtocol.withFeature(DeletionVectorsTableFeature)
    } else {
      currentProtocol
    }
    val withProtocol = if (actions.exists(_.isInstanceOf[Protocol]) ||
        (readVersion >= 0 && requiredProtocol == protocol)) {
      actions
    } else {
      requiredProtocol +: actions
    }
    // A MERGE reads the table to match its rows, so one that only inserts is no blind append.
    val isBlindAppend = op.name != DeltaOperations.OP_MERGE && withProtocol.forall {
      case a: AddFile => a.dataChange
      case _: FileAction => false
      case _ => true
    }
    val commitInfo = CommitInfo(
      version = None,
      operation = op.name,
      readVersion = Some(readVersion).filter(_ >= 0),
      isolationLevel = Some(DeltaConfigs.ISOLATION_LEVEL.fromMetaData(metadata).toString),
      isBlindAppend = Some(isBlindAppend),
      txnId = Some(txnId),
      operationParameters = op.parameters)
    // A conflict that the check resolves changes the actions and the commit info to write.
    var currentTxn = CurrentTransactionInfoEdge(withProtocol, Some(commitInfo), metadata, protocol)

    deltaLog.dummyLogFileManager.writeDummyFilesIfNecessary()
    val observer = TransactionExecutionObserver.threadObserver.get()
    observer.preparingCommit()
    var attemptVersion = readVersion + 1
    var committed = false
    try {
      observer.beginDoCommit()
      while (!committed) {
        committed = writeCommitFile(attemptVersion,
          (currentTxn.commitInfo.get +: withRowIds(currentTxn.actions, attemptVersion)).map(_.json))
        if (!committed) {
          currentTxn = checkForConflicts(attemptVersion, currentTxn)
          attemptVersion += 1
        }
      }
    } catch {
      case e: Throwable =>
        observer.transactionAborted()
        throw e
    }
    observer.transactionCommitted()
    recordDeltaEvent(deltaLog, "delta.commit", data = Map(
      "version" -> attemptVersion, "readVersion" -> readVersion, "operation" -> op.name,
      "operationMetrics" -> sqlMetrics.map { case (name, m) => name -> m.value }.toMap))
    val postCommitSnapshot = deltaLog.update()
    // Every checkpointInterval versions the state is checkpointed. The commit stands if that fails.
    if (attemptVersion > 0 &&
      attemptVersion % deltaLog.checkpointInterval(postCommitSnapshot.metadata) == 0) {
      try {
        deltaLog.checkpoint(postCommitSnapshot)
      } catch {
        case NonFatal(e) =>
          logWarning(s"Failed to checkpoint version $attemptVersion of ${deltaLog.dataPath}", e)
      }
    }
    runPostCommitHooks(attemptVersion, postCommitSnapshot, currentTxn.actions)
    attemptVersion
  }

  /**
   * `actions` as commit `version` writes them: the added files that have no base row id and whose
   * stats count their rows get the ids after the table's high-water mark as of `version - 1` and
   * after those of the added files that bring theirs (a clone's), and the commit raises the mark
   * past their rows.
   */
  private def withRowIds(actions: Seq[Action], version: Long): Seq[Action] = {
    val before = if (version == readVersion + 1) snapshot else deltaLog.getSnapshotAt(version - 1)
    var highWaterMark = (before.rowIdHighWaterMark +: actions.collect {
      case a: AddFile if a.baseRowId.isDefined =>
        a.baseRowId.get + a.numPhysicalRecords.getOrElse(1L) - 1
    }).max
    val withIds = actions.map {
      case a: AddFile if a.baseRowId.isEmpty && a.numPhysicalRecords.exists(_ > 0) =>
        val numbered = a.copy(baseRowId = Some(highWaterMark + 1))
        highWaterMark += a.numPhysicalRecords.get
        numbered
      case other => other
    }
    if (highWaterMark == before.rowIdHighWaterMark) actions
    else withIds :+ RowIdHighWaterMark(highWaterMark)
  }

  /**
   * Writes the commit file of `version` through the log store, which refuses to replace an
   * existing file, so readers never see a partial commit. Where the log passes snapshot hints, a
   * store that keeps commit attributes gets those of the commit, whose summary lists the read
   * snapshot's commit files, and those of the checkpoint that the read snapshot starts from.
   * Returns false when the version already exists.
   */
  private def writeCommitFile(version: Long, lines: Seq[String]): Boolean = {
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val commitPath = FileNames.deltaFile(deltaLog.logPath, version)
    val fs = commitPath.getFileSystem(hadoopConf)
    fs.mkdirs(deltaLog.logPath)
    if (fs.exists(commitPath)) return false
    try {
      deltaLog.store match {
        case store: LogStoreEdge if deltaLog.passSnapshotHintToLogStore =>
          val deltaFiles = snapshot.logSegment.deltas.map(SerializableFileStatus.fromStatus)
            .map(f => f.copy(path = new Path(f.path).getName))
          val summary = DeltaCommitSummary(version, deltaLog.logPath.toString, deltaFiles, None)
          store.writeCommit(commitPath, hadoopConf, lines.iterator,
            Some(summary.toDeltaCommitAttributes()), deltaLog.checkpointAttributesOf(snapshot))
        case store => store.write(commitPath, lines.iterator, overwrite = false, hadoopConf)
      }
      true
    } catch {
      case _: FileAlreadyExistsException => false
    }
  }

  /**
   * Throws when the commit that won `winningVersion` conflicts with the current transaction: it
   * changed the metadata or protocol, removed a file this transaction also removes or read,
   * changed data while this transaction changes data (under WriteSerializable, a blind append
   * does not count), or committed for the same application. Where both removed the same files
   * and deletion vectors let it, the current transaction's changes to them are carried over to
   * the files the winning commit left (see [[DeletionVectorTransformer]]): returns the transaction
   * to commit after the winning one.
   */
  private def checkForConflicts(
      winningVersion: Long,
      currentTxn: CurrentTransactionInfoEdge): CurrentTransactionInfoEdge = {
    val winningActions = deltaLog.readDeltaFile(
      FileNames.deltaFile(deltaLog.logPath, winningVersion), deltaLog.newDeltaHadoopConf())
    def conflict(reason: String): Nothing = throw new ConcurrentModificationException(
      s"Version $winningVersion of ${deltaLog.dataPath} was committed concurrently: $reason")
    if (winningActions.exists(_.isInstanceOf[Metadata])) conflict("the metadata changed")
    if (winningActions.exists(_.isInstanceOf[Protocol])) conflict("the protocol changed")
    val winningCommit = WinningCommitSummaryEdge(winningActions, winningVersion)
    val spark = SparkSession.active
    val resolvedTxn = winningCommit.removedFiles.map(_.path).find(currentTxn.removedPaths) match {
      case Some(_) if DeletionVectorTransformer.canApplyDeletionVectorTransformations(
          spark, currentTxn, winningCommit) =>
        val (resolved, info) = new DeletionVectorTransformer(
          spark, deltaLog, currentTxn, winningCommit, winningVersion).resolvePhysicalConflicts()
        recordDeltaEvent(deltaLog, "delta.conflictChecker.dvTransformations", data = Map(
          "winningCommitId" -> info.winningCommitId,
          "numFilesWithConflict" -> info.numFilesWithConflict,
          "dvTransformationMetrics" -> info.dvTransformationMetrics))
        resolved
      case Some(path) => conflict(s"the file $path was removed")
      case None => currentTxn
    }
    winningCommit.removedFiles.map(_.path).find(path =>
      filesRead(path) && !resolvedTxn.removedPaths(path)).foreach { path =>
      conflict(s"the file $path that the transaction read was removed")
    }
    // A transaction that changes data read the table to do so: a winning commit that changed data
    // conflicts with it, unless the table is WriteSerializable and that commit only appended rows.
    val readsTable = resolvedTxn.actions.exists {
      case f: FileAction => f.dataChange
      case _ => false
    } && !resolvedTxn.commitInfo.flatMap(_.isBlindAppend).getOrElse(false)
    val winningChangesData = winningActions.exists {
      case f: FileAction => f.dataChange
      case _ => false
    }
    val blindAppendAllowed =
      DeltaConfigs.ISOLATION_LEVEL.fromMetaData(resolvedTxn.metadata) == WriteSerializable &&
        winningCommit.commitInfo.flatMap(_.isBlindAppend).getOrElse(false)
    if (readsTable && winningChangesData && !blindAppendAllowed) {
      conflict("it changed data that the transaction read")
    }
    val appIds = resolvedTxn.actions.collect { case t: SetTransaction => t.appId }.toSet
    winningActions.collect { case t: SetTransaction => t.appId }.find(appIds).foreach { appId =>
      conflict(s"the application $appId committed")
    }
    resolvedTxn
  }

  /**
   * Writes the rows of `data` as new data files of the table, each row checked against the
   * table's constraints, and returns the files to add: they are part of the table once the
   * transaction commits them.
   */
  def writeFiles(data: Dataset[_]): Seq[AddFile] =
    writeFiles(optimizedWriteData(data.toDF(), metadata), tagWithPartitionId = false)
      .collect { case a: AddFile => a }

  /**
   * Writes the rows of `data` as [[writeDataFiles]] does. When `data` has the change type column
   * (`CDCReader.CDC_TYPE_COLUMN_NAME`), the rows without a change type are the table's data,
   * written without that column, and the rows with one are change data, written with it as
   * change data files under the table's `_change_data` directory. The rows are computed once.
   */
  private def writeFiles(data: Dataset[_], tagWithPartitionId: Boolean): Seq[FileAction] = {
    if (!data.columns.contains(CDCReader.CDC_TYPE_COLUMN_NAME)) {
      return writeDataFiles(data, tagWithPartitionId)
    }
    val rows = data.toDF().persist(StorageLevel.MEMORY_AND_DISK)
    try {
      val changeType = rows(CDCReader.CDC_TYPE_COLUMN_NAME)
      val addFiles =
        writeDataFiles(rows.filter(changeType.isNull).drop(changeType), tagWithPartitionId)
      val changes = rows.filter(changeType.isNotNull).queryExecution
      val directory = new Path(deltaLog.dataPath, CDCReader.CDC_LOCATION)
      val committer = runWrite(changes, rows.columns.toSeq, metadata, changes.executedPlan,
        directory, partitionColumnsOf(metadata, changes.executedPlan, changes))
      val fs = directory.getFileSystem(deltaLog.newDeltaHadoopConf())
      addFiles ++ committer.addedFiles.map { f =>
        AddCDCFile(s"${CDCReader.CDC_LOCATION}/$f", partitionValuesOf(f),
          fs.getFileStatus(new Path(directory, f)).getLen)
      }
    } finally {
      rows.unpersist()
    }
  }

  private def writeDataFiles(data: Dataset[_], tagWithPartitionId: Boolean): Seq[AddFile] = {
    val queryExecution = data.toDF().queryExecution
    writeFiles(queryExecution, data.columns.toSeq, metadata, DeltaInvariantCheckerExec(
      queryExecution.executedPlan, Constraints.getAll(metadata, data.sparkSession)),
      tagWithPartitionId)
  }

  /**
   * Writes the rows of `data` as [[writeFiles]] does and returns the actions to commit. The files
   * of a rewrite for OPTIMIZE (`isOptimize`) change no data. With `tagWithPartitionId`, each file
   * is tagged (`PARTITION_ID`) with the partition of the written rows whose rows it holds.
   * `writeOptions` may force the optimized write on or off ([[optimizedWriteData]]).
   */
  def writeFiles(
      data: Dataset[_],
      writeOptions: TransactionalWriteOptions,
      isOptimize: Boolean,
      tagWithPartitionId: Boolean): Seq[FileAction] =
    writeFiles(optimizedWriteData(data.toDF(), metadata, writeOptions, isOptimize),
      tagWithPartitionId).map {
        case a: AddFile => a.copy(dataChange = !isOptimize)
        case other => other
      }

  /**
   * `data` as the write of a table described by `tableMetadata` gives it to the writer. An
   * optimized write, as `writeOptions` force it, else as the table's
   * `delta.autoOptimize.optimizeWrite` or else the session's DELTA_OPTIMIZE_WRITE_ENABLED asks
   * for it, shuffles the rows by the table's partition columns into fewer, larger files; the
   * rewrites of OPTIMIZE (`isOptimize`) come in their layout already and are written as they are.
   */
  def optimizedWriteData(
      data: DataFrame,
      tableMetadata: Metadata,
      writeOptions: TransactionalWriteOptions = TransactionalWriteOptions(),
      isOptimize: Boolean = false): DataFrame = {
    val spark = data.sparkSession
    val optimizeWrite = writeOptions.shouldForceOptWrite.getOrElse(!isOptimize &&
      DeltaConfigs.OPTIMIZE_WRITE.fromMetaData(tableMetadata).getOrElse(
        spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED)))
    if (optimizeWrite) {
      val plan = data.queryExecution.analyzed
      val partitionColumns = tableMetadata.partitionColumns.map { name =>
        plan.resolve(Seq(name), spark.sessionState.conf.resolver).get
      }
      DatasetEdge.ofRows(spark, DeltaOptimizedWriter(partitionColumns, plan))
    } else {
      data
    }
  }

  /**
   * Writes the rows of `child`, the physical plan of `queryExecution`, as new data files of the
   * table described by `tableMetadata`, and returns the files to add, each with the statistics
   * of its rows when the session collects them. The files of a plain scan that
   * [[copiedParquetFiles]] can copy are copied instead.
   */
  def writeFiles(
      queryExecution: QueryExecution,
      outputColumnNames: Seq[String],
      tableMetadata: Metadata,
      child: SparkPlan): Seq[AddFile] =
    copiedParquetFiles(queryExecution, tableMetadata).getOrElse(writeFiles(
      queryExecution, outputColumnNames, tableMetadata, child, tagWithPartitionId = false))

  /**
   * The files of the rows of `queryExecution` copied as they are into the table described by
   * `tableMetadata`, when those rows are a plain scan of the Parquet files of one directory or of
   * another table of the format, with the table's schema and partitioning
   * ([[TransactionalWriteEdge.getFilesIfEligible]]), and the table has no constraints to check.
   */
  private def copiedParquetFiles(
      queryExecution: QueryExecution,
      tableMetadata: Metadata): Option[Seq[AddFile]] = {
    val spark = queryExecution.sparkSession
    queryExecution.analyzed match {
      case LogicalRelation(relation: HadoopFsRelation, _, _, false)
          if relation.fileFormat.isInstanceOf[ParquetFileFormat] &&
            Constraints.getAll(tableMetadata, spark).isEmpty =>
        val location = relation.location
        TransactionalWriteEdge.getFilesIfEligible(
            spark, deltaLog.newDeltaHadoopConf(), location, tableMetadata).map { files =>
          newMetadata = Some(tableMetadata).filter(_ != snapshot.metadata)
          TransactionalWriteEdge.copyParquetFiles(spark, location.rootPaths.head,
            deltaLog.dataPath, location.isInstanceOf[TahoeFileIndex], files, this)
        }
      case _ => None
    }
  }

  private def writeFiles(
      queryExecution: QueryExecution,
      outputColumnNames: Seq[String],
      tableMetadata: Metadata,
      child: SparkPlan,
      tagWithPartitionId: Boolean): Seq[AddFile] = {
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val partitionColumns = partitionColumnsOf(tableMetadata, child, queryExecution)
    val committer = runWrite(queryExecution, outputColumnNames, tableMetadata, child,
      deltaLog.dataPath, partitionColumns)
    val fs = deltaLog.dataPath.getFileSystem(hadoopConf)
    val addFiles = committer.addedFiles.map { f =>
      val status = fs.getFileStatus(new Path(deltaLog.dataPath, f))
      val add = AddFile(
        f, partitionValuesOf(f), status.getLen, status.getModificationTime, dataChange = true)
      if (tagWithPartitionId) {
        add.copyWithTag(AddFile.Tags.PARTITION_ID, committer.addedFilePartitionIds(f).toString)
      } else {
        add
      }
    }
    val spark = queryExecution.sparkSession
    if (addFiles.nonEmpty && spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_COLLECT_STATS)) {
      // The files hold every written column but the partition columns: the stats cover those the
      // table indexes.
      val dataColumns = child.output.filterNot(partitionColumns.contains)
      val statsCollection = new TransactionalWriteStatsCollection(
        this,
        dataColumns,
        dataColumns,
        DatasetEdge.ofRows(spark, queryExecution.analyzed),
        StatisticsCollection.configuredDeltaStatsColumnSpec(tableMetadata))
      import spark.implicits._
      val withStats = StatsCollectionUtils.computeStats(
        spark,
        hadoopConf,
        deltaLog.dataPath,
        addFiles.toDS(),
        tableMetadata.columnMappingMode,
        statsCollection.outputAttributeSchema,
        statsCollection.statsSchema).collect().map(f => f.path -> f.stats).toMap
      addFiles.map(f => f.copy(stats = withStats(f.path)))
    } else {
      addFiles
    }
  }

  /** The columns of `child` that are the partition columns of the table `tableMetadata`. */
  private def partitionColumnsOf(
      tableMetadata: Metadata,
      child: SparkPlan,
      queryExecution: QueryExecution): Seq[Attribute] = {
    val resolver = queryExecution.sparkSession.sessionState.conf.resolver
    tableMetadata.partitionColumns.map { name =>
      child.output.find(a => resolver(a.name, name)).get
    }
  }

  /**
   * The partition values of the written file `f`: the file of a partitioned table stands in the
   * directory of its partition, `p=1/...`.
   */
  private def partitionValuesOf(f: String): Map[String, String] = {
    val dir = f.take(math.max(f.lastIndexOf('/'), 0))
    if (dir.isEmpty) Map.empty else {
      PartitioningUtils.parsePathFragment(dir).map { case (column, value) =>
        column -> (if (value == ExternalCatalogUtils.DEFAULT_PARTITION_NAME) null else value)
      }
    }
  }

  /**
   * Writes the rows of `child`, the physical plan of `queryExecution`, as new files under
   * `directory`, split by `partitionColumns`, with the format of the table described by
   * `tableMetadata`. Returns the committer of the write, which holds the written files relative
   * to `directory`.
   */
  private def runWrite(
      queryExecution: QueryExecution,
      outputColumnNames: Seq[String],
      tableMetadata: Metadata,
      child: SparkPlan,
      directory: Path,
      partitionColumns: Seq[Attribute]): TableWriteCommitProtocol = {
    newMetadata = Some(tableMetadata).filter(_ != snapshot.metadata)
    val committer = new TableWriteCommitProtocol(UUID.randomUUID().toString, directory.toString)
    val startTime = System.currentTimeMillis()
    // The write runs as the physical plan of its command, in the session of the query, which an
    // INSERT of VALUES may have rewritten to write fewer, larger files.
    queryExecution.sparkSession.withActive {
      // With Photon's Parquet writer on, a Photon write stage writes the files.
      val write = PhotonStageCompiler.tryPhotonizeWrite(WriteFilesExec(child,
        deltaLog.fileFormat(tableMetadata), partitionColumns, None,
        Map(DatabricksSQLConf.PARQUET_IS_DELTA_WRITE.key -> "true"), Map.empty)).getOrElse(child)
      ReduceInsertValueWriteAmplification(DataWritingCommandExec(WriteIntoDeltaCommand(
        query = queryExecution.analyzed,
        outputColumnNames = outputColumnNames,
        outputSpec = OutputSpec(directory.toString, Map.empty, child.output),
        deltaLog = deltaLog,
        metadata = tableMetadata,
        partitionColExprIds = partitionColumns.map(_.exprId),
        committer = committer,
        options = Map.empty,
        hadoopConf = deltaLog.newDeltaHadoopConf(),
        statsTrackers = Nil,
        overridingConfs = Map.empty), write)).executeCollect()
    }
    writeFileTaskDurationMs += System.currentTimeMillis() - startTime
    committer
  }

  /**
   * The scan of the read snapshot's files that `filters` leave. The files keep their record
   * counts, as the snapshot holds them, whether or not `keepNumRecords` asks for them.
   */
  def filesForScan(filters: Seq[Expression], keepNumRecords: Boolean = false): DeltaScan =
    new SnapshotDeltaScanGenerator(snapshot).filesForScan(filters)

  /** The files of the read snapshot that `filters` leave, as [[filesForScan]] chooses them. */
  def filterFiles(filters: Seq[Expression], keepNumRecords: Boolean = false): Seq[AddFile] =
    filesForScan(filters, keepNumRecords).files
}

object OptimisticTransaction {

  private val active = new DynamicVariable[OptimisticTransaction](null)

  /** The transaction that the current thread runs in, if any. */
  def getActive(): Option[OptimisticTransaction] = Option(active.value)

  /** Runs `thunk` with `txn` as the active transaction of the thread. */
  def withActive[T](txn: OptimisticTransaction)(thunk: => T): T = active.withValue(txn)(thunk)
}

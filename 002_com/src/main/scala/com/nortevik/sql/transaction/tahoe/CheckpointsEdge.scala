/*
 * Writes table checkpoints as Parquet part files from one Spark job, either inline or on a
 * background daemon thread, and records where the newest checkpoint lives. checkpoint places each
 * new snapshot into a one-slot queue, and one thread per log drains that queue by calling
 * checkpointAndCleanUpDeltaLog. writeCheckpointFiles delegates to the companion's writeCheckpoint.
 * That method picks a part count, clusters or repartitions the log state, writes one part per
 * partition on the executors, checks row and path counts gathered by accumulators, and returns a
 * CheckpointMetaData. writeLastCheckpointFile sends a compact summary straight to the log store
 * when the summary is under a size threshold; otherwise it falls back to the inherited write.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.{FileNotFoundException, IOException}
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import scala.util.control.NonFatal

import com.nortevik.io.CloudStoreSpecificConf
import com.nortevik.spark.util.{CloudUtils, FrameProfiler, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.execution.datasources.SparkFileWriteFailureMetric
import com.nortevik.sql.io.skipping.MultiDimClusteringEdge
import com.nortevik.sql.logging.SparkFileWriteMetric
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.actions.{Metadata => DeltaMetadata}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.{DeltaCheckpointAttributes, LogStoreEdge}
import com.nortevik.sql.transaction.tahoe.util.{DeltaFileOperations, FileNames}
import com.nortevik.unity.UCSManager
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}
import org.apache.hadoop.mapred.{JobConf, TaskAttemptContextImpl, TaskAttemptID}
import org.apache.hadoop.mapreduce.{Job, TaskType}

import org.apache.spark.TaskContext
import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.functions.{coalesce, col, hash}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructTypeEdge._
import org.apache.spark.util.{SerializableConfiguration, UtilsEdge => Utils}

trait CheckpointsEdge extends Checkpoints {
  // The self-type lets the trait use DeltaLog members such as spark, tableId, store, logPath and
  // unsafeVolatileSnapshot.
  self: DeltaLog =>
  /**
   * Holds only the newest snapshot waiting to be checkpointed. A later caller overwrites it, so
   * intermediate snapshots are skipped rather than queued.
   */
  protected val checkpointQueue = new AtomicReference[Snapshot]()
  /**
   * Records the snapshot the async thread is working on; the thread resets it to null after each
   * attempt, whether it succeeded or failed.
   */
  protected val currentlyCheckpointing = new AtomicReference[Snapshot]()
  /**
   * Guarded by asyncThreadLock; true while a drain thread exists, so checkpoint starts at most one
   * thread at a time for this log.
   */
  private var asyncCheckpointThreadActive = false
  private val asyncThreadLock = new Object

  override def checkpoint(snapshotToCheckpoint: Snapshot): Unit =
    recordFrameProfileWithDmqTag("Delta", "CheckpointsEdge.checkpoint") {
      val asyncEnabled = spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_ASYNC_CHECKPOINT_ENABLED)
        .getOrElse(false)
      if (asyncEnabled) {
        // The swap happens outside the lock, so a running thread may pick up the new snapshot
        // before the lock below is taken; getNextSnapshot's compare-and-set covers that race.
        val previouslyQueued = checkpointQueue.getAndSet(snapshotToCheckpoint)
        asyncThreadLock.synchronized {
          if (!asyncCheckpointThreadActive) {
            val threadName = s"${CheckpointsEdge.ASYNC_CHECKPOINT_THREAD_NAME} [id=$tableId]"
            // The captured handle is closed when run finishes, so the thread runs inside the
            // caller's captured context.
            val handle = UCSManager.capture()
            val asyncCheckpointThread = new Thread(threadName) {
              setDaemon(true)

              // Set when getNextSnapshot has already cleared the shared flag. The finally block
              // must then leave the flag alone, because a newer thread may have set it back to
              // true.
              private var activeFlagCleared = false

              // Runs under the same lock that checkpoint uses to start threads. If the queue is
              // empty, the thread clears the active flag before the lock is released, so a caller
              // that queues afterwards will see the flag cleared and start a new thread.
              private def getNextSnapshot(): Snapshot = asyncThreadLock.synchronized {
                val snapshotToCheckpoint = checkpointQueue.get
                currentlyCheckpointing.set(snapshotToCheckpoint)
                // Clears the slot only if it still holds the snapshot just read. A snapshot queued
                // in between stays in the slot for the next loop iteration.
                checkpointQueue.compareAndSet(snapshotToCheckpoint, null)
                if (snapshotToCheckpoint == null) {
                  asyncCheckpointThreadActive = false
                  activeFlagCleared = true
                }
                snapshotToCheckpoint
              }

              override def run(): Unit = handle.runWithAndClose {
                try {
                  var snapshotToCheckpoint = getNextSnapshot()
                  withAttributionTags(TagDefinitions.TAG_ASYNC -> "true") {
                    // Loops until getNextSnapshot returns null. Each snapshot's failure is caught
                    // and recorded, so one bad checkpoint does not stop later ones.
                    while (snapshotToCheckpoint != null) {
                      try {
                        checkpointAndCleanUpDeltaLog(snapshotToCheckpoint)
                      } catch {
                        case NonFatal(e) =>
                          logWarning("Error when writing checkpoint asynchronously", e)
                          recordDeltaEvent(snapshotToCheckpoint.deltaLog,
                            "delta.checkpoint.async.error", data = Map(
                              "exception" -> ExceptionUtils.getMessage(e),
                              "stackTrace" -> ExceptionUtils.getStackTrace(e)))
                      }
                      // A snapshot whose log segment still matches the latest snapshot stays
                      // cached, because the current snapshot still relies on that cached state.
                      if (snapshotToCheckpoint.logSegment !=
                        unsafeVolatileSnapshot.logSegment) {
                        // Release the cached state of a snapshot that is no longer the latest.
                        snapshotToCheckpoint.uncache()
                      }
                      currentlyCheckpointing.set(null)
                      snapshotToCheckpoint = getNextSnapshot()
                    }
                  }
                } finally {
                  // Reached normally, or when something outside the per-snapshot catch throws. It
                  // clears the flag only if getNextSnapshot has not done so, so the next call to
                  // checkpoint can start a replacement thread.
                  asyncThreadLock.synchronized {
                    if (!activeFlagCleared) {
                      asyncCheckpointThreadActive = false
                    }
                  }
                }
              }
            }
            asyncCheckpointThread.start()
            // Setting the flag while still holding the lock is enough, even though start ran
            // first: the new thread's getNextSnapshot blocks on this lock until the flag is true,
            // so the thread cannot clear the flag before it is set.
            asyncCheckpointThreadActive = true
          }
        }

        // A non-null value means a queued snapshot was replaced before anyone checkpointed it. Its
        // cache is released and the skipped version is logged as backlog.
        if (previouslyQueued != null) {
          previouslyQueued.uncache()
          recordDeltaEvent(this, "delta.checkpoint.async.backlog", data = Map(
            "newVersion" -> snapshotToCheckpoint.version,
            "replacedVersion" -> previouslyQueued.version))
        }
      } else {
        // When async checkpointing is disabled or unset, the checkpoint runs synchronously on the
        // calling thread.
        super.checkpoint(snapshotToCheckpoint)
      }
    }

  /**
   * Resolves the interval in order of precedence: an explicit table property, then the session
   * override when running on AWS with the log on S3, then the property's default value.
   */
  override def checkpointInterval(metadata: DeltaMetadata): Int = {
    if (metadata.configuration.contains(DeltaConfigs.CHECKPOINT_INTERVAL.key)) {
      DeltaConfigs.CHECKPOINT_INTERVAL.fromMetaData(metadata)
    } else if (CloudUtils.isAWS(spark.sparkContext.getConf) &&
      CloudStoreSpecificConf.getCloudStore(logPath, newDeltaHadoopConf()) ==
      CloudStoreSpecificConf.CloudStore.S3) {
      spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_CHECKPOINT_INTERVAL_OVERRIDE)
    } else {
      DeltaConfigs.CHECKPOINT_INTERVAL.fromString(DeltaConfigs.CHECKPOINT_INTERVAL.defaultValue)
    }
  }

  protected[tahoe] override def writeLastCheckpointFile(
      deltaLog: DeltaLog,
      checkpointMetaData: CheckpointMetaData,
      addChecksum: Boolean): Unit = {
    // Takes the log-store path only when the store supports it, hints are enabled, and the
    // metadata lists the written part files.
    if (store.isInstanceOf[LogStoreEdge] &&
      passSnapshotHintToLogStore &&
      checkpointMetaData.checkpointFiles.nonEmpty) {
      withCheckpointExceptionHandling(deltaLog, "delta.lastCheckpoint.commitServiceWrite.error") {
        // Reduces each file status path to its bare file name, so the stored summary holds names
        // relative to the log directory.
        val checkpointFiles = checkpointMetaData.checkpointFiles
          .get
          .map(status => status.copy(path = status.getHadoopPath.getName))
        val checkpointAttributes = DeltaCheckpointSummary(checkpointFiles,
          checkpointMetaData).toDeltaCheckpointAttributes(addChecksum)
        if (cacheBlobWithinSizeThreshold(checkpointMetaData, checkpointAttributes)) {
          store.asInstanceOf[LogStoreEdge].writeLastCheckpoint(
            LAST_CHECKPOINT, checkpointAttributes, newDeltaHadoopConf())
          // Returning here skips the inherited file write. If this block does not return, control
          // falls through to the base implementation below.
          return
        }
      }
    }
    super.writeLastCheckpointFile(deltaLog, checkpointMetaData, addChecksum)
  }

  /**
   * Records the summary's sizes as an event and returns true when the estimated length is at most
   * the configured threshold. For example, with a threshold of 1000, lengths of 1000 and 1001 give
   * true and false.
   */
  private def cacheBlobWithinSizeThreshold(
      checkpointMetaData: CheckpointMetaData,
      checkpointAttributes: DeltaCheckpointAttributes): Boolean = {
    // Calculate the length of the blob to cache and compare it with the threshold.
    val cacheBlobLengthThreshold = spark.sessionState.conf.getConf(
      DeltaSQLConf.SNAPSHOT_HINT_WRITE_LENGTH_THRESHOLD)
    val exceedsThreshold =
      checkpointAttributes.approxLength > cacheBlobLengthThreshold
    // Log the blob characteristics along with whether it exceeds threshold.
    recordDeltaEvent(
      this,
      SnapshotHint.OpType.WRITE_LAST_CHECKPOINT,
      data = Map(
        "tableType" -> getCatalogTable.map(_.tableType.name),
        "checkpointVersion" -> checkpointAttributes.version,
        "checkpointPropertiesLength" -> checkpointAttributes.propertiesLength,
        "checkpointMetadataJsonLength" -> checkpointAttributes.checkpointMetadataJson.length,
        "checkpointMetadataNumActions" -> checkpointMetaData.size,
        "checkpointMetadataSizeInBytes" -> checkpointMetaData.sizeInBytes,
        "checkpointMetadataNumAdds" -> checkpointMetaData.numOfAddFiles,
        "checkpointMetadataParts" -> checkpointMetaData.parts.getOrElse(1),
        "cacheBlobLengthEstimate" -> checkpointAttributes.approxLength,
        "cacheBlobLengthThreshold" -> cacheBlobLengthThreshold,
        "exceedsThreshold" -> exceedsThreshold))
    !exceedsThreshold
  }

  /**
   * Ignores any inherited writing logic and routes every checkpoint write to the companion's
   * writeCheckpoint.
   */
  protected override def writeCheckpointFiles(snapshotToCheckpoint: Snapshot): CheckpointMetaData =
    CheckpointsEdge.writeCheckpoint(spark, this, snapshotToCheckpoint)
}

/**
 * Holds the distributed checkpoint writer and its helpers; the file-write metric traits supply the
 * recordFileWriteEvent and recordFileWriteFailure calls used in tasks.
 */
object CheckpointsEdge
  extends DeltaLogging
    with SparkFileWriteMetric
    with SparkFileWriteFailureMetric {

  /**
   * Runs one Spark job whose task count sets the number of parts. Every partition writes one
   * Parquet file, and the results are collected in partition order. Throws if the count of add
   * paths written differs from the snapshot's file count.
   */
  private[tahoe] def writeCheckpoint(
      spark: SparkSession,
      deltaLog: DeltaLog,
      snapshot: Snapshot): CheckpointMetaData = CheckPermissions.trusted_2 {
    recordFrameProfileWithDmqTag("CheckpointsEdge", "writeCheckpoint") {
      val checkpointStartTime = System.currentTimeMillis
      // Verify the in-memory state against the checksum before checkpointing, unless it is
      // already verified on every incremental commit.
      if (deltaLog.incrementalCommitEnabled && !deltaLog.shouldVerifyIncrementalCommit) {
        // Runs only when commits are incremental and not already checked one by one, so the state
        // is checked against the checksum before it is persisted.
        snapshot.validateChecksum(Map("context" -> "writeCheckpoint"))
      }
      val hadoopConf = deltaLog.newDeltaHadoopConf()
      val checkpointPartSize = spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_CHECKPOINT_PART_SIZE)
      // When partially written files are visible, each part is written to a temporary file and
      // renamed, so readers never see half-written parts.
      val useRename = deltaLog.store.isPartialWriteVisible(deltaLog.logPath, hadoopConf)

      // Example: 2,500,000 adds plus 500,000 removes with a part size of 1,000,000 gives ceil(3.0)
      // = 3 parts; an empty table gives 0, which the max below raises to 1.
      val estimatedNumParts = math.ceil(
        (snapshot.numOfFiles + snapshot.numOfRemoves).toDouble / checkpointPartSize).toLong
      // Avoid estimatedNumParts exceeding int max range.
      require(estimatedNumParts <= Int.MaxValue,
        s"Checkpoint returned negative number of parts due to overflow. Please increase " +
          s"${DeltaSQLConf.DELTA_CHECKPOINT_PART_SIZE.key} from $checkpointPartSize.")
      val desiredNumParts = math.max(estimatedNumParts.toInt, 1)

      // Only when more than one part is written is the part count recorded in the returned
      // metadata.
      val parallelizeCheckpoint = desiredNumParts > 1
      // Counts rows actually written across all tasks; read on the driver after the job to detect
      // an empty checkpoint.
      val checkpointRowCount = spark.sparkContext.longAccumulator("checkpointSizeRows")

      // Builds dotted references to each physical partition column nested under add.
      // UnresolvedAttribute.name backquotes any part that contains a dot.
      val partitionColumns = snapshot.metadata.physicalPartitionSchema.map {
        f => UnresolvedAttribute("add" :: CheckpointV2.PARTITIONS_COL_NAME :: f.name :: Nil).name
      }

      // Clustering also requires at least one partition column, since the clustering keys come
      // from this list.
      val checkpointClusteringByPartitionColumns = getCheckpointClusteringByPartitionColumnsConf(
        spark.sessionState.conf, snapshot) && partitionColumns.nonEmpty

      // Drop the columns and fields that are not written to the checkpoint.
      val baseCheckpoint = snapshot.stateDS.drop("commitInfo", "cdc")
        .withColumn("remove", col("remove").dropFields("tags"))

      // Hash of the file path (or the app id of a transaction) used to randomize the clustering.
      val randomizationExpressionForClustering = hash(
        coalesce(col("add.path"), col("remove.path"), col("txn.appId")))

      // The Datasets above are lazy, so most evaluation of the state is measured in
      // writeDurationMs rather than the state-computation duration.
      val stateComputationEndTime = System.currentTimeMillis

      val df = Checkpoints.buildCheckpoint(baseCheckpoint, snapshot)

      val clusteredCkpt = if (checkpointClusteringByPartitionColumns) {
        // Caches the built checkpoint Dataset before clustering, under a name that carries the
        // version and redacted path.
        val cachedDf = snapshot.cacheDS(df, s"Delta Table Checkpoint State" +
          s" #${snapshot.version} - ${snapshot.redactedPath}").getDS

        val estimatedRows = snapshot.numOfFiles + snapshot.numOfRemoves
        val curve = "hilbert"
        // Space-filling-curve clustering over at most three partition columns into desiredNumParts
        // outputs. The path hash spreads rows whose partition values are equal.
        MultiDimClusteringEdge.cluster(
          deltaLog,
          cachedDf,
          desiredNumParts,
          Some(estimatedRows),
          partitionColumns.take(3), // pick top-3 partition columns to cluster
          curve,
          Some(randomizationExpressionForClustering)
        )
      } else {
        // Hash repartition by file path. Rows with neither an add nor a remove path (metadata,
        // protocol, txn) have a null key and therefore fall into a single partition together.
        val repartitionExpressions = Seq(coalesce(col("add.path"), col("remove.path")))
        df.repartition(desiredNumParts, repartitionExpressions: _*)
      }

      val numOfFiles = spark.sparkContext.longAccumulator("numOfFiles")
      val numOfAbsolutePaths = spark.sparkContext.longAccumulator("numOfAbsolutePaths")

      // Returns the struct column with its path passed unchanged through a counting function.
      // Non-null paths that are absolute are counted for both adds and removes, while numOfFiles
      // counts add paths only.
      def withPathCounter(colName: String, isAdd: Boolean): Column = {
        val countPaths = DeltaUDF.stringFromString { filePath =>
          if (filePath != null) {
            if (new Path(filePath).isAbsolute()) {
              numOfAbsolutePaths.add(1)
            }
            if (isAdd) {
              numOfFiles.add(1)
            }
          }
          filePath
        }
        col(colName).withField("path", countPaths(col(s"$colName.path"))).as(colName)
      }

      // Fixes the column order of the written checkpoint; only these six top-level columns are
      // written.
      val ckpt = clusteredCkpt.select(
        col("txn"),
        withPathCounter("add", isAdd = true),
        withPathCounter("remove", isAdd = false),
        col("metaData"),
        col("protocol"),
        col("rowIdHighWaterMark"))

      val schema = ckpt.schema.asNullable
      val format = new ParquetFileFormat()
      val job = Job.getInstance(hadoopConf)
      // The writer factory is prepared once on the driver. The Hadoop configuration is wrapped so
      // it can be shipped with each task.
      val (factory, serConf) = {
        (format.prepareWrite(spark, job, Map.empty, schema),
          new SerializableConfiguration(job.getConfiguration))
      }

      val logPath = snapshot.path.toString
      val version = snapshot.version

      // Retries of the checkpoint write tasks are only blocked for tables with snapshot hints.
      val blockRetries =
        spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_DISABLE_CHECKPOINT_RETRIES) &&
          deltaLog.getCatalogTable.exists(SnapshotHint.snapshotHintEnabled(spark, _))

      val qe = ckpt.queryExecution
      val finalCheckpointFiles = SQLExecution.withNewExecutionId(qe, Some("Delta checkpoint")) {
        qe.executedPlan.execute().mapPartitions { iter =>
          // Part file names are computed from the real task count, which falls back to the desired
          // count when no task context exists. This keeps names consistent if Spark changed the
          // partition count.
          val actualNumParts = Option(TaskContext.get).map(_.numPartitions).getOrElse(desiredNumParts)
          if (actualNumParts != desiredNumParts) {
            logWarning(s"Delta checkpoint actualNumParts $actualNumParts does not equal to " +
              s"desiredNumParts $desiredNumParts; Will use actualNumParts")
          }
          if (Utils.isTesting) {
            failAttemptZeroOpt match {
              case Some(failConf)
                if TaskContext.get.stageAttemptNumber == 0 &&
                TaskContext.getPartitionId >= failConf.startPartitionIdForFailure =>
                // Simulate a fetch failure on the first stage attempt for the partitions at or
                // above startPartitionIdForFailure.
                val sm = org.apache.spark.SparkEnv.get.blockManager.blockManagerId
                val ioe: IOException = new IOException("fake")
                val ffe = org.apache.spark.shuffle.FetchFailedExceptionEdge(
                  sm, failConf.shuffleIdToFail, 0L, 0, 0, ioe)
                throw ffe
              case _ => // no failure
            }
          }
          // The partition id picks which part this task writes, so every part name is used exactly
          // once per attempt.
          val partition = TaskContext.getPartitionId
          val (writePath, finalPath) =
            getCheckpointWritePath(serConf.value, logPath, version, actualNumParts, partition,
              useRename)
          val taskContext = TaskContext.get
          // With retries blocked, any re-run stage or retried task fails at once instead of
          // writing the file again.
          if (blockRetries && (taskContext.stageAttemptNumber() > 0 || taskContext.attemptNumber() > 0 )) {
            // Retries are disabled and this is a retried task.
            throw new Exception(s"Failing subsequent attempts for creating checkpoint file $finalPath. " +
              s"Check driver logs for actual error encountered during first attempt.")
          }
          val fs = writePath.getFileSystem(serConf.value)

          // Fixed at 0, so the task attempt context and failure metrics do not vary with Spark's
          // own attempt number.
          val attemptId = 0
          val taskAttemptContext = new TaskAttemptContextImpl(
            new JobConf(serConf.value),
            new TaskAttemptID("", 0, TaskType.REDUCE, partition, attemptId)
          )
          var writerOpt: Option[org.apache.spark.sql.execution.datasources.OutputWriter] = None
          try {
            writerOpt = Some(factory.newInstance(writePath.toString, schema, taskAttemptContext))
            FrameProfiler.record("Delta", s"checkpoint.write.partition$partition") {
              val writer = writerOpt.get
              iter.foreach{ row =>
                checkpointRowCount.add(1) // Increment the row counter
                writer.write(row)
              }
              writer.close()
            }
          } catch {
            // Without rename the file is written in place; if it already exists, it was written
            // by a concurrent checkpoint and is kept.
            case _: FileAlreadyExistsException if !useRename && fs.exists(writePath) =>
            // Any other failure is recorded along with the path and writer class, then rethrown so
            // the task fails.
            case e: Throwable =>
              recordFileWriteFailure(writePath.toString, null,
                writerOpt.map(_.getClass.getName).orNull, null, e, attemptId,
                factory.getFileExtension(taskAttemptContext))
              throw e
          }

          if (useRename) {
            // Moves the temporary part to its final name; without rename the file was already
            // written in place.
            Checkpoints.renameAndCleanupTempPartFile(writePath, finalPath, fs)
          }

          val finalPathFileStatus = try {
            // Reads the final file's status, which is returned to the driver and used for size
            // totals.
            fs.getFileStatus(finalPath)
          } catch {
            // The renamed checkpoint file is missing, e.g. because it was already cleaned up.
            case _: FileNotFoundException if useRename =>
              throw DeltaErrors.failOnCheckpointRename(writePath, finalPath)
          }

          if (isFileWriteLoggingEnabled) {
            recordFileWriteEvent(
              filePath = finalPath.toString,
              fileStatus = finalPathFileStatus,
              conf = taskAttemptContext.getConfiguration,
              fileFormat = Some(FORMAT_DELTA_CHECKPOINT))
          }

          // Each task yields exactly one status, so collect returns one entry per part.
          Iterator(SerializableFileStatus.fromStatus(finalPathFileStatus))
        }.collect()
      }
      // Zero rows means not even protocol or metadata rows were written; this is logged and
      // recorded, but the checkpoint is not failed.
      if (checkpointRowCount.value == 0) {
        logWarning(DeltaErrors.EmptyCheckpointErrorMessage)
        recordDeltaEvent(deltaLog, "delta.metadataCheck.emptyCheckpoint")
      }
      val writeEndTime = System.currentTimeMillis

      if (numOfAbsolutePaths.value > 0) {
        recordDeltaEvent(
          deltaLog,
          "delta.checkpoint.absolutePaths",
          data = Map(
            "version" -> snapshot.version,
            "numAbsolutePaths" -> numOfAbsolutePaths.value,
            "add" -> snapshot.numOfFiles,
            "remove" -> snapshot.numOfRemoves))
      }

      // Guards against writing a checkpoint that loses or duplicates add files. The event is
      // recorded first, then the exception fails the whole checkpoint.
      if (numOfFiles.value != snapshot.numOfFiles) {
        recordDeltaEvent(deltaLog, "delta.checkpoint.invalid.wrongNumFiles", data = Map(
          "metadata" -> snapshot.numOfMetadata,
          "protocol" -> snapshot.numOfProtocol,
          "add" -> snapshot.numOfFiles,
          "remove" -> snapshot.numOfRemoves,
          "txn" -> snapshot.numOfSetTransactions))
        throw new IllegalStateException("numOfFiles of the checkpoint doesn't match that of the " +
          s"snapshot; numOfFiles in checkpoint $numOfFiles; " +
          s"numOfFiles in snapshot ${snapshot.numOfFiles}")
      }

      // The sum of all part file lengths, which the returned metadata carries as sizeInBytes.
      val checkpointSizeInBytes = finalCheckpointFiles.map(_.length).sum
      val writeStatsAsStruct = Checkpoints.shouldWriteStatsAsStruct(spark.sessionState.conf, snapshot)
      // Records the event's numVersionsSinceLastCheckpoint as version minus the previous
      // checkpoint's version, or minus 0 if there is none; for example, 25 minus 20 gives 5.
      recordDeltaEvent(
        deltaLog,
        "delta.checkpoint.write",
        data = Map(
          "writeStatsAsJson" -> Checkpoints.shouldWriteStatsAsJson(snapshot),
          "writeStatsAsStruct" -> writeStatsAsStruct,
          "shouldClusteringByPartitionColumns" -> getCheckpointClusteringByPartitionColumnsConf(
            spark.sessionState.conf, snapshot),
          "asyncCheckpoint" -> spark.sessionState.conf
            .getConf(DeltaSQLConf.DELTA_ASYNC_CHECKPOINT_ENABLED).getOrElse(false),
          "numAddFiles" -> snapshot.numOfFiles,
          "numRemoveFiles" -> snapshot.numOfRemoves,
          "numOfSetTransactions" -> snapshot.numOfSetTransactions,
          "tableTotalSizeInBytes" -> snapshot.sizeInBytes,
          "numPartitionColumns" -> partitionColumns.size,
          "previousCheckpointSizeInBytes" -> snapshot.checkpointSizeInBytes,
          "jsonCommitsSizeInBytesSinceLastCheckpoint" -> snapshot.deltaFileSizeInBytes,
          "numJsonsInSnapshotSinceLastCheckpoint" -> snapshot.logSegment.deltas.size,
          "numVersionsSinceLastCheckpoint" -> (version - snapshot.logSegment
            .checkpointVersionOpt
            .getOrElse(0L)),
          "version" -> version,
          "numParts" -> desiredNumParts,
          "checkpointRowCount" -> checkpointRowCount.value,
          "checkpointSizeInBytes" -> checkpointSizeInBytes,
          "clusteringByPartitionColumns" -> checkpointClusteringByPartitionColumns,
          "stateComputationDurationMs" -> (stateComputationEndTime - checkpointStartTime),
          "writeDurationMs" -> (writeEndTime - stateComputationEndTime),
          "totalCheckpointDurationMs" -> (System.currentTimeMillis() - checkpointStartTime),
          ))

      // A single-part checkpoint reports None for parts, which distinguishes it from a multi-part
      // checkpoint.
      val checkpointParts = if (parallelizeCheckpoint) Some(desiredNumParts) else None
      CheckpointMetaData(
        version = snapshot.version,
        size = checkpointRowCount.value,
        parts = checkpointParts,
        sizeInBytes = Some(checkpointSizeInBytes),
        numOfAddFiles = Some(snapshot.numOfFiles),
        checkpointFiles = Some(finalCheckpointFiles),
        checkpointSchema = Checkpoints.checkpointSchemaToWriteInLastCheckpointFile(spark, schema))
    }
  }

  // Used in tests to simulate a fetch failure while writing the checkpoint.
  case class FailAttemptZeroConf(startPartitionIdForFailure: Int, shuffleIdToFail: Int)
  /**
   * Mutable shared state read inside write tasks, and only when Utils.isTesting is true; None
   * disables the simulated failure.
   */
  var failAttemptZeroOpt: Option[FailAttemptZeroConf] = None

  val ASYNC_CHECKPOINT_THREAD_NAME = "async-delta-checkpoint"

  /**
   * Returns the path to write a checkpoint part to, together with its final path.
   * When `useRename` is set, the part is written to a temporary file next to the final path,
   * otherwise both paths are the same.
   */
  def getCheckpointWritePath(
      conf: Configuration,
      basePath: String,
      version: Long,
      numParts: Int,
      part: Int,
      useRename: Boolean): (Path, Path) = {
    // With rename enabled, the temporary file is registered for deletion if the task fails, so
    // failed attempts do not leave stray files behind. Example: final name N becomes .N.<random
    // UUID>.tmp in the same directory.
    def getCheckpointWritePath(path: Path): Path = {
      if (useRename) {
        // Write to a hidden temporary file that is renamed to the final path afterwards.
        val tempPath = new Path(path.getParent, s".${path.getName}.${UUID.randomUUID()}.tmp")
        DeltaFileOperations.registerTempFileDeletionTaskFailureListener(conf, tempPath)
        tempPath
      } else {
        path
      }
    }

    // More than one part selects the part-th name from the multi-part name list, and part must be
    // less than numParts. One part uses the single-file name.
    val destinationName = if (numParts > 1) {
      // Multi-part checkpoint, so return the path to the part.
      assert(part < numParts, s"Asked to create part: $part of max $numParts in checkpoint.")
      FileNames.checkpointFileWithParts(new Path(basePath), version, numParts)(part)
    } else {
      FileNames.checkpointFileSingular(new Path(basePath), version)
    }
    (getCheckpointWritePath(destinationName), destinationName)
  }

  /**
   * Whether to cluster by partition columns or not when writing checkpoint files.
   * @return true if all the following conditions are met:
   *         1. `snapshot.stateDS` is extended to have parsed partition columns in the stats field.
   *         2. [[DeltaConfigs.CHECKPOINT_CLUSTERING_BY_PARTITION_COLUMNS]] is not set to false.
   */
  def getCheckpointClusteringByPartitionColumnsConf(
      conf: SQLConf,
      snapshot: Snapshot): Boolean = {
    // Lazy, so the table metadata is read only when the stats-as-struct check passes; an unset
    // property counts as enabled.
    lazy val enabled = DeltaConfigs.CHECKPOINT_CLUSTERING_BY_PARTITION_COLUMNS
      .fromMetaData(snapshot.metadata).getOrElse(true)

    Checkpoints.shouldWriteStatsAsStruct(conf, snapshot) && enabled
  }

  /**
   * Read from the active SQL configuration, and checked in each task before a file-write event is
   * recorded.
   */
  override def isFileWriteLoggingEnabled: Boolean =
    SQLConf.get.getConf(DatabricksSQLConf.SQL_USAGE_LOGGING_FILE_WRITE)
}

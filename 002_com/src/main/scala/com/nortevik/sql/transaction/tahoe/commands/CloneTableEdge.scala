package com.nortevik.sql.transaction.tahoe.commands

import java.net.URI
import java.util.UUID

import scala.collection.mutable
import scala.util.Random

import com.nortevik.spark.util.SparkDatabricksProgressReporter
import com.nortevik.sql.rocksdb.CloudRocksDB
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, Metadata, Protocol, SetTransaction, SingleAction}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoRocksDB
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.{DeltaStatsColumnSpec, StatisticsCollection, StatsCollectionUtils}
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations.absolutePath
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.execution.streaming.CheckpointFileManager
import org.apache.spark.sql.functions._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.SerializableConfiguration

/**
 * Helpers for deep and shallow clone of Delta tables.
 */
trait CloneTableEdge extends CloneTableBaseUtils with DeltaEdgeCommand {

  protected val fnfExceptionMessage: String = "Tried to clone a version of the table where " +
    "files have been deleted manually or by VACUUM. To continue with the operation by " +
    "skipping the missing files set `spark.sql.files.ignoreMissingFiles` to true."

  /**
   * Finds a difference between the files in source table and destination table when cloning into an
   * existing table, taking deletion vectors into account. This difference will determine which
   * files are merged or removed into the destination table.
   *
   * @return Pair where the first dataset is the list of files to be added to target table and the
   *         second dataset is an optional list of files to be removed from the target table
   */
  def findSnapshotDifferenceWithDVs(
      spark: SparkSession,
      opName: String,
      hdpConf: Configuration,
      sourceTable: CloneSource,
      txn: OptimisticTransaction,
      qualifiedSourceTableBasePath: String,
      qualifiedTargetTableBasePath: String): (Dataset[AddFile], Option[Dataset[AddFile]]) = {
    // A negative read version means the target does not exist yet. Every source file is new and
    // there is nothing to remove.
    if (txn.readVersion < 0) {
      return (sourceTable.allFiles, None)
    }
    val targetSnapshot = txn.snapshot

    recordDeltaOperation(txn.deltaLog, opName) {
      import spark.implicits._

      // Hadoop `Configuration` is not serializable, so it is wrapped before being captured in the
      // executor closures.
      val serializableConf = new SerializableConfiguration(hdpConf)
      val targetMayHaveDVs =
        DeletionVectorUtils.deletionVectorsReadable(targetSnapshot)
      val sourceMayHaveDVs =
        // A source without a Delta snapshot is treated as having no DVs.
        sourceTable.snapshot.exists(s => DeletionVectorUtils.deletionVectorsReadable(s))

      // Only deep clone needs table-relative paths. Shallow clone references source files where
      // they are.
      val relativeIsRequired = !isShallow
      val normalizedSourceWithoutDVs = sourceTable.allFiles.mapPartitions { iter =>
        CloneTableEdge.relativizePaths(iter, serializableConf.value,
          qualifiedSourceTableBasePath, relativeIsRequired)
      }.toDF("srcNormalizedPath", "srcAbsolutePath", "addFile")

      val normalizedTargetWithoutDVs = txn.snapshot.allFiles.mapPartitions { iter =>
        CloneTableEdge.relativizePaths(iter, serializableConf.value,
          qualifiedTargetTableBasePath, relativeIsRequired)
      }.toDF("tgtNormalizedPath", "tgtAbsolutePath", "existingFile")

      def addDVsToNormalizedDF(
          mayHaveDVs: Boolean,
          dvIdColumnName: String,
          dvAccessColumn: Column,
          normalizedDf: DataFrame): DataFrame = {
        // When the table cannot have DVs, a null id column is still added, so both frames have the
        // column that `joinExprs` refers to.
        if (mayHaveDVs) normalizedDf
          .withColumn(dvIdColumnName, DeletionVectorDescriptor.uniqueIdExpression(dvAccessColumn))
        else normalizedDf.withColumn(dvIdColumnName, lit(null))
      }
      val normalizedSource = addDVsToNormalizedDF(
        sourceMayHaveDVs, "srcDeletionVectorId", $"addFile.deletionVector", normalizedSourceWithoutDVs)
      val normalizedTarget = addDVsToNormalizedDF(
        targetMayHaveDVs, "tgtDeletionVectorId", $"existingFile.deletionVector", normalizedTargetWithoutDVs)

      // For deep clone into a different location, files match on their table-relative path. The
      // extra inequality on absolute paths means a target entry that points at the very same
      // physical file as the source is not a match. That file is then both cloned (copied) and
      // removed from the target, so the target stops referring to the source's data.
      val joinExprs = if (!isShallow && sourceTable.dataPath != targetSnapshot.deltaLog.dataPath) {
        // Between different table locations, files are matched by their normalized paths.
        $"srcNormalizedPath" === $"tgtNormalizedPath" and
          $"srcAbsolutePath" =!= $"tgtAbsolutePath" and
          // `<=>` is null-safe equality, so two files that both lack a DV match each other. With
          // `===` the null ids would compare as null, and every DV-less file would land in both
          // `toClone` and `toRemove`.
          $"srcDeletionVectorId" <=> $"tgtDeletionVectorId"
      } else {
        $"srcAbsolutePath" === $"tgtAbsolutePath" and
          $"srcDeletionVectorId" <=> $"tgtDeletionVectorId"
      }
      // Find source files that do not exist in the target (based on the normalized paths) or the
      // DV is different to the target
      val toClone = normalizedSource
        .join(normalizedTarget, joinExprs, "leftanti")
        .select($"addFile".as[AddFile])
      // Find target files that do not exist in the source (based on the normalized paths) or the
      // DV is different to the source
      val toRemove = normalizedTarget
        .join(normalizedSource, joinExprs, "leftanti")
        .select($"existingFile".as[AddFile])
      (toClone, Some(toRemove))
    }
  }

  /**
   * Finds a difference between the files in source table and destination table when cloning into an
   * existing table. This difference will determine which files are merged or removed into the
   * destination table.
   *
   * @return Pair where the first dataset is the list of files to be added to target table and the
   *         second dataset is an optional list of files to be removed from the target table
   */
  def findSnapshotDifference(
      spark: SparkSession,
      opName: String,
      hdpConf: Configuration,
      sourceTable: CloneSource,
      txn: OptimisticTransaction,
      qualifiedSourceTableBasePath: String,
      qualifiedTargetTableBasePath: String): (Dataset[AddFile], Option[Dataset[AddFile]]) = {
    // A negative read version means the target does not exist yet. Every source file is new and
    // there is nothing to remove.
    if (txn.readVersion < 0) {
      return (sourceTable.allFiles, None)
    }
    val targetSnapshot = txn.snapshot

    recordDeltaOperation(txn.deltaLog, opName) {
      import spark.implicits._

      val serializableConf = new SerializableConfiguration(hdpConf)

      val relativeIsRequired = !isShallow

      val normalizedSource = sourceTable.allFiles.mapPartitions { iter =>
        CloneTableEdge.relativizePaths(iter, serializableConf.value,
          qualifiedSourceTableBasePath, relativeIsRequired)
      }.toDF("srcNormalizedPath", "srcAbsolutePath", "addFile")

      val normalizedTarget = txn.snapshot.allFiles.mapPartitions { iter =>
        CloneTableEdge.relativizePaths(iter, serializableConf.value,
          qualifiedTargetTableBasePath, relativeIsRequired)
      }.toDF("tgtNormalizedPath", "tgtAbsolutePath", "existingFile")

      // This is the same matching as in the DV-aware variant, without comparing DV ids.
      val joinExprs = if (!isShallow && sourceTable.dataPath != targetSnapshot.deltaLog.dataPath) {
        // Between different table locations, files are matched by their normalized paths.
        $"srcNormalizedPath" === $"tgtNormalizedPath" and
          $"srcAbsolutePath" =!= $"tgtAbsolutePath"
      } else {
        $"srcAbsolutePath" === $"tgtAbsolutePath"
      }
      // Find source files that do not exist in the target (based on the normalized paths)
      val toClone = normalizedSource
        .join(normalizedTarget, joinExprs, "leftanti")
        .select($"addFile".as[AddFile])
      // Find target files that do not exist in the source (based on the normalized paths)
      val toRemove = normalizedTarget
        .join(normalizedSource, joinExprs, "leftanti")
        .select($"existingFile".as[AddFile])
      (toClone, Some(toRemove))
    }
  }

  /**
   * For deep clones, copies the new data files to the target table location. Shallow clones
   * use the base implementation.
   */
  override protected def handleNewDataFiles(
      spark: SparkSession,
      opName: String,
      hdpConf: Configuration,
      sourceTable: CloneSource,
      newMetadata: Metadata,
      datasetOfNewFilesToAdd: Dataset[AddFile],
      qualifiedSourceTableBasePath: String,
      qualifiedTargetTableBasePath: String,
      destTable: DeltaLog): Dataset[AddFile] = {
    if (isShallow) {
      super.handleNewDataFiles(
        spark, opName, hdpConf, sourceTable, newMetadata,
        datasetOfNewFilesToAdd, qualifiedSourceTableBasePath,
        qualifiedTargetTableBasePath, destTable)
    } else {
      val randomizeFilePrefixes = DeltaConfigs.RANDOMIZE_FILE_PREFIXES.fromMetaData(newMetadata)
      val randomPrefixLength =
        // Prefixed paths are used when prefix randomization is enabled or when any column mapping
        // mode is active.
        if (randomizeFilePrefixes || newMetadata.columnMappingMode != NoMapping) {
          Some(DeltaConfigs.RANDOM_PREFIX_LENGTH.fromMetaData(newMetadata))
        } else {
          None
        }

      SparkDatabricksProgressReporter
        .withStatusCode(opName, "Copying files to new destination") {
        recordDeltaOperation(destTable, s"delta.${opName.toLowerCase}.copyFiles") {
          val sourceMayHaveDVs =
            sourceTable.snapshot.exists(s => DeletionVectorUtils.deletionVectorsReadable(s))
          // The DV-aware copy is used only when the source can have DVs. Otherwise the plain copy
          // is used.
          if (sourceMayHaveDVs) {
            CloneTableEdge.copyFilesWithDVs(
              hdpConf,
              qualifiedSourceTableBasePath,
              qualifiedTargetTableBasePath,
              datasetOfNewFilesToAdd,
              sourceTable.metadata.physicalPartitionColumns,
              spark.sessionState.conf.parallelPartitionDiscoveryParallelism,
              spark.conf.get(SQLConf.IGNORE_MISSING_FILES.key).toBoolean,
              fnfExceptionMessage,
              randomPrefixLength,
              spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_CLONE_CHECK_WRITE_ENABLED))
          } else {
            CloneTableEdge.copyFiles(
              hdpConf,
              qualifiedSourceTableBasePath,
              qualifiedTargetTableBasePath,
              datasetOfNewFilesToAdd,
              sourceTable.metadata.physicalPartitionColumns,
              spark.sessionState.conf.parallelPartitionDiscoveryParallelism,
              spark.conf.get(SQLConf.IGNORE_MISSING_FILES.key).toBoolean,
              fnfExceptionMessage,
              randomPrefixLength,
              spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_CLONE_CHECK_WRITE_ENABLED))
          }
        }
      }
    }
  }

  protected def handleSetTransactions(
      sourceSnapshot: Snapshot,
      txn: OptimisticTransaction): Seq[SetTransaction] = {
    // Shallow clone carries no set transactions over from the source.
    if (isShallow) {
      return Nil
    }

    // Carry the source's COPY INTO idempotency state over to the target
    val sourceStartVersion = sourceSnapshot.transactions.getOrElse(
      CopyIntoRocksDB.TRANSACTION_APP_ID, -1L)
    // The source has no COPY INTO state, so its set transactions are copied as they are and no
    // store is opened.
    if (sourceStartVersion < 0) {
      return sourceSnapshot.setTransactions
    }

    recordDeltaOperation(txn.deltaLog, "delta.clone.handleCopyIntoLog") {
      val startVersion = txn.txnVersion(CopyIntoRocksDB.TRANSACTION_APP_ID)
      var sourceRocksDB: CloudRocksDB = null
      var targetRocksDB: CloudRocksDB = null
      SparkDatabricksProgressReporter.withStatusCode(
        "CLONE", "Copying COPY INTO metadata") {
        try {
          sourceRocksDB = getCopyIntoRocksDB(sourceSnapshot.deltaLog, sourceStartVersion)
          targetRocksDB = getCopyIntoRocksDB(txn.deltaLog, startVersion)
          // Truncate before `putAll` so that keys left from the target's earlier COPY INTO state
          // do not survive. The target store ends up holding exactly the source's entries.
          targetRocksDB.truncate()
          targetRocksDB.putAll(sourceRocksDB.getAll)
          val latestVersion = targetRocksDB.sync()
          // The new entry carries the version returned by `sync`. The source's own COPY INTO entry
          // is filtered out, so the appId appears only once in the result.
          SetTransaction(CopyIntoRocksDB.TRANSACTION_APP_ID, latestVersion,
            Some(txn.deltaLog.clock.getTimeMillis())) +:
            sourceSnapshot.setTransactions.filterNot(
              _.appId == CopyIntoRocksDB.TRANSACTION_APP_ID)
        } finally {
          // The success path has already called `sync`, so `close` does not sync again. Each store
          // is closed only if its `open` succeeded, which is why both start as null.
          if (sourceRocksDB != null) sourceRocksDB.close(syncBeforeClose = false)
          if (targetRocksDB != null) targetRocksDB.close(syncBeforeClose = false)
        }
      }
    }
  }

  private def getCopyIntoRocksDB(deltaLog: DeltaLog, version: Long): CloudRocksDB = {
    // `setCreateIfMissing(true)` allows opening a target that has no COPY INTO store yet.
    CloudRocksDB.open(
      new Path(deltaLog.logPath, CopyIntoRocksDB.ROCKSDB_LOG_PATH).toString,
      hadoopConf = deltaLog.newDeltaHadoopConf(),
      dbOptions = new org.rocksdb.Options().setCreateIfMissing(true),
      opTypePrefix = "copyInto",
      loadVersion = Some(version))
  }

  /**
   * These are lazy, so the conf is read on first use from the session active at that time.
   */
  lazy val collectStats: Boolean = SQLConf.get.getConf(DeltaSQLConf.DELTA_CLONE_COLLECT_STATS)

  lazy val useOptimizedStatsCollection: Boolean =
    SQLConf.get.getConf(DeltaSQLConf.DELTA_USE_OPTIMIZED_STATS_COLLECTION)

  /**
   * Computes the statistics for the files that do not have them yet.
   */
  protected def collectFileStats(
      sparkSession: SparkSession,
      configuration: Configuration,
      dataPath: Path,
      addFiles: Dataset[AddFile],
      txn: OptimisticTransaction): Dataset[AddFile] = {

    val addFilesWithStats = addFiles.where(col("stats").isNotNull)
    val addFilesWithoutStats = addFiles.where(col("stats").isNull)

    // Collect stats when there is at least one file whose stats is missing.
    if (!addFilesWithoutStats.isEmpty) {
      val metadata = txn.metadata
      // This instance is used only to obtain `statsSchema` for the table's metadata and protocol.
      val statsCollection =
        new StatisticsCollection {
          override val statsColumnSpec: DeltaStatsColumnSpec =
            StatisticsCollection.configuredDeltaStatsColumnSpec(metadata)
          override val protocol: Protocol = txn.protocol

          override def spark: SparkSession = sparkSession

          override def tableSchema: StructType = metadata.dataSchema

          override def outputTableStatsSchema: StructType = metadata.dataSchema

          override def outputAttributeSchema: StructType = metadata.dataSchema

          override def columnMappingMode: DeltaColumnMappingMode = metadata.columnMappingMode
        }
      StatsCollectionUtils.computeStats(sparkSession,
        configuration,
        dataPath,
        addFilesWithoutStats,
        metadata.columnMappingMode,
        metadata.dataSchema,
        statsCollection.statsSchema)
        .union(addFilesWithStats)
    } else {
      addFiles
    }
  }
}

object CloneTableEdge {

  /**
   * Copies the given AddFile from the source to target.
   *
   * @param copySettings Query level settings and state needed for copying the file
   * @param addFile `AddFile` that needs to be copied
   * @return `AddFile` with updated relative path if necessary
   */
  protected[commands] def copyFile(
      copySettings: CloneTableCopySettings,
      addFile: AddFile): AddFile = {
    val filePath = new Path(addFile.pathAsUri)
    // Files with absolute paths are copied under a new relative path in the target.
    val fileSource = if (filePath.isAbsolute) {
      val realSourceFs = filePath.getFileSystem(copySettings.hdpConf)
      val relativePath = copySettings.randomizedPrefixLength.map { numChars =>
        // With a prefix length of 2 this gives, for example, `k3/part-0.parquet`, a fresh random
        // directory chosen for each file.
        new Path(Random.alphanumeric.take(numChars).mkString, filePath.getName)
      }.getOrElse {
        val partitionPathStrings = copySettings.partitionColumns.map { col =>
          // `partitionValues(col)` throws if the map has no entry for a partition column.
          val partitionVal = addFile.partitionValues(col)
          ExternalCatalogUtils.getPartitionPathString(col, partitionVal)
        }

        // foldRight is used here to preserve the parent/child relationship
        partitionPathStrings.foldRight(new Path(filePath.getName))((p, path) => new Path(p, path))
      }
      val finalTarget = new Path(copySettings.qualifiedTarget, relativePath)
      // The source may be on a different file system than the source root, so its own file system
      // is passed along.
      copySettings.copyFromSourceToTargetWithSourceFs(
        realSourceFs, filePath, finalTarget,
        Some(addFile.size))
      // This returns early with the rewritten path. The code below handles only relative files.
      return addFile.copy(path = relativePath.toUri.toString)
    } else {
      absolutePath(copySettings.qualifiedSource, addFile.path)
    }
    // A relative file keeps the same relative path under the target, so the `AddFile` is returned
    // unchanged.
    val fileTarget = absolutePath(copySettings.qualifiedTarget, addFile.path)
    copySettings.copyFromSourceToTarget(fileSource, fileTarget, Some(addFile.size))
    addFile
  }

  /**
   * Copies the data from a source to a target table.
   *
   * @param conf The Hadoop Configuration to use for accessing the source and target file system
   * @param qualifiedSource The qualified source table root. Relative file paths are resolved
   *                        against this root directory
   * @param qualifiedTarget The qualified target table root. All files will be copied inside this
   *                        root directory
   * @param files A dataset of files to be copied
   * @param partitionColumns For partitioned tables, the names of the partition columns
   * @param copyParallelism The number of Spark partitions to use for the copy operation
   * @param ignoreMissingFiles Whether to ignore missing files during this copy operation
   * @param fnfErrorMessage Error message to indicate that files are missing during this copy
   * @param randomizedPrefixLength Length of the random prefix to use for file names
   * @return The `AddFiles` representing the files after the copy, with updated relative paths if
   *         files were copied to new randomized locations
   */
  protected[commands] def copyFiles(
      conf: Configuration,
      qualifiedSource: String,
      qualifiedTarget: String,
      files: Dataset[AddFile],
      partitionColumns: Seq[String],
      copyParallelism: Int,
      ignoreMissingFiles: Boolean,
      fnfErrorMessage: String,
      randomizedPrefixLength: Option[Int],
      checkWrite: Boolean): Dataset[AddFile] = {
    import SingleAction.addFileEncoder
    val serializableConf = new SerializableConfiguration(conf)
    // The copy is spread over `copyParallelism` tasks. File systems and the file manager are
    // created once per partition, not once per file.
    files.repartition(copyParallelism).mapPartitions { fileList =>
      val hdpConf = serializableConf.value
      val copySettings = CloneTableCopySettings(
        qualifiedSource = qualifiedSource,
        qualifiedTarget = qualifiedTarget,
        randomizedPrefixLength = randomizedPrefixLength,
        partitionColumns = partitionColumns,
        sourceFs = new Path(qualifiedSource).getFileSystem(hdpConf),
        targetFs = new Path(qualifiedTarget).getFileSystem(hdpConf),
        hdpConf = hdpConf,
        ignoreMissingFiles = ignoreMissingFiles,
        checkWrite = checkWrite,
        fileManager = CheckpointFileManager.create(new Path(qualifiedTarget), hdpConf),
        fnfErrorMessage = fnfErrorMessage)
      // The copy happens lazily as the iterator is consumed, so nothing is copied until the
      // dataset is evaluated.
      fileList.map { addFile =>
        copyFile(
          copySettings,
          addFile)
      }
    }
  }

  /**
   * Copies all the given files with deletion vectors from the qualified source table root
   * to the qualified target table root.
   *
   * @param conf The Hadoop Configuration to use for accessing the source and target file system
   * @param qualifiedSource The qualified source table root. Relative file paths are resolved
   *                        against this root directory
   * @param qualifiedTarget The qualified target table root. All files will be copied inside this
   *                        root directory
   * @param files A dataset of files to be copied which can include files with DVs.
   * @param partitionColumns For partitioned tables, the names of the partition columns.
   * @param copyParallelism The number of Spark partitions to use for the copy operation.
   * @param ignoreMissingFiles Whether to ignore missing files during this copy operation.
   * @param fnfErrorMessage Error message to indicate that files are missing during this copy.
   * @param randomizedPrefixLength Length of the random prefix to use for new file names.
   * @return The `AddFiles` representing the file actions after the copy, where paths are updated.
   */
  protected[tahoe] def copyFilesWithDVs(
     conf: Configuration,
     qualifiedSource: String,
     qualifiedTarget: String,
     files: Dataset[AddFile],
     partitionColumns: Seq[String],
     copyParallelism: Int,
     ignoreMissingFiles: Boolean,
     fnfErrorMessage: String,
     randomizedPrefixLength: Option[Int],
     checkWrite: Boolean): Dataset[AddFile] = {
    import SingleAction.addFileEncoder

    // Separate the files with and without DVs. The latter can be delegated to `copyFiles`.
    val filesWithoutDVs = files.where(col("deletionVector").isNull)
    val filesWithDVs = files.where(col("deletionVector").isNotNull)

    // Copy the files without DVs.
    val copiesWithoutDVs = copyFiles(
      conf,
      qualifiedSource = qualifiedSource,
      qualifiedTarget = qualifiedTarget,
      filesWithoutDVs,
      partitionColumns = partitionColumns,
      copyParallelism = copyParallelism,
      ignoreMissingFiles = ignoreMissingFiles,
      fnfErrorMessage = fnfErrorMessage,
      randomizedPrefixLength = randomizedPrefixLength,
      checkWrite = checkWrite)

    // Copy the files with DVs.
    val serializableConf = new SerializableConfiguration(conf)
    // Files that share one DV file are grouped by its unique id. The DV file is then copied once
    // per group, not once per data file.
    val copiesWithDVs = filesWithDVs
      // Group the `AddFiles` that share the same DV file, so that each DV file is copied
      // once per group.
      .groupByKey(_.deletionVector.uniqueFileId)(Encoders.STRING)
      .flatMapGroups { (_, addFiles) =>
        val hdpConf = serializableConf.value
        val copySettings = CloneTableCopySettings(
          qualifiedSource = qualifiedSource,
          qualifiedTarget = qualifiedTarget,
          randomizedPrefixLength = randomizedPrefixLength,
          partitionColumns = partitionColumns,
          sourceFs = new Path(qualifiedSource).getFileSystem(hdpConf),
          targetFs = new Path(qualifiedTarget).getFileSystem(hdpConf),
          hdpConf = hdpConf,
          ignoreMissingFiles = ignoreMissingFiles,
          checkWrite = checkWrite,
          fileManager = CheckpointFileManager.create(new Path(qualifiedTarget), hdpConf),
          fnfErrorMessage = fnfErrorMessage)
        // An empty group is passed through as it is.
        if (addFiles.nonEmpty) {
          // `buffered` lets `head` be inspected without consuming the first file, so it is still
          // copied below.
          val bufferedIter = addFiles.buffered
          val firstFile = bufferedIter.head
          val sharedDV = firstFile.deletionVector
          // An inline DV is stored in the descriptor itself, so there is no DV file to copy, only
          // the data files.
          if (sharedDV.isInline) {
            copyFilesWithSameDV(copySettings, bufferedIter)
          } else {
            val dvSource = sharedDV.absolutePath(new Path(qualifiedSource))
            // A relative DV goes to the same relative location under the target, so the
            // descriptors stay valid unchanged.
            if (sharedDV.isRelative) {
              // For relative DVs, utilize the relative structure to be consistent with
              // the data file paths.
              val dvTarget = sharedDV.absolutePath(new Path(qualifiedTarget))
              copySettings.copyFromSourceToTarget(dvSource, dvTarget, None)
              copyFilesWithSameDV(copySettings, bufferedIter)
            } else {
              // For absolute DVs, copy the DV parent file to a random path in the target directory.
              assert(sharedDV.isAbsolute)
              // An absolute DV path may be on a different file system than the source root, so the
              // file system is taken from the path itself.
              val realSourceFs = dvSource.getFileSystem(copySettings.hdpConf)
              // Every file in the group gets the same new id and prefix, so all of them point at
              // the single copied DV file.
              val dvId = UUID.randomUUID()
              // Without a randomized prefix, the prefix is the empty string.
              val dvPrefix = randomizedPrefixLength
                .map(Random.alphanumeric.take(_).mkString).getOrElse("")
              val dvTarget =
                DeletionVectorDescriptor.assembleDeletionVectorPath(
                  new Path(qualifiedTarget), dvId, dvPrefix)
              copySettings.copyFromSourceToTargetWithSourceFs(
                realSourceFs, dvSource, dvTarget, None)
              // The copied descriptors must be rewritten to the new relative path, because the
              // absolute source location is not carried into the target.
              copyFilesWithNewDVPath(copySettings, dvId, dvPrefix, bufferedIter)
            }
          }
        } else {
          addFiles
        }
      }

    // Combine the outputs of both copies.
    copiesWithoutDVs.union(copiesWithDVs)
  }

  // Helper function for copying files with DVs that share the same parent.
  private def copyFilesWithSameDV(
     copySettings: CloneTableCopySettings,
     iter: Iterator[AddFile]): Iterator[AddFile] = iter.map { addFile =>
    copyFile(
      copySettings,
      addFile)
  }

  // Helper function for copying files with DVs that share the same parent when we copy to
  // a new random absolute path in the target directory and therefore need to update the DV paths.
  private def copyFilesWithNewDVPath(
     copySettings: CloneTableCopySettings,
     newDVId: UUID,
     newDVPrefix: String,
     iter: Iterator[AddFile]): Iterator[AddFile] = iter.map { addFile =>
    val newDV = addFile.deletionVector.copyWithNewRelativePath(newDVId, newDVPrefix)
    copyFile(
      copySettings,
      addFile.copy(deletionVector = newDV))
  }

  /**
   * Produce paths that are compatible with path based and name based table access.
   *
   * @return tuples of (relative path, absolute path, file):
   *         1. For relative file paths, the absolute path is resolved against
   *            qualifiedFileSystem.
   *         2. For absolute file paths, if relativeIsRequired is set, the path is relativized
   *            against the first known table root it lies under. If no known root matches, the
   *            Delta table root of the file is looked up and remembered; if none is found, the
   *            absolute path is used as is.
   *            Example: If a path-based table under /parent/table has a reference of
   *            /parent/table/foo/bar/file.parquet, the relative path will be
   *            foo/bar/file.parquet.
   */
  private[tahoe] def relativizePaths(
     files: Iterator[AddFile],
     conf: Configuration,
     qualifiedFileSystem: String,
     relativeIsRequired: Boolean): Iterator[(String, String, AddFile)] = {
    // Table roots are cached for each call, so `findDeltaTableRoot` is not run again for files
    // under an already known root.
    val tableRoots = new mutable.HashSet[URI]()

    files.map { file =>
      val filePath = new Path(file.pathAsUri)
      // A relative path is already normalized. Only its absolute form has to be resolved against
      // the base.
      val (relativePath, absolutePath) = if (!filePath.isAbsolute) {
        filePath -> DeltaFileOperations.absolutePath(qualifiedFileSystem, file.path)
      } else if (!relativeIsRequired) {
        // For shallow clone both columns hold the same absolute path, so only exact references
        // match.
        filePath -> filePath
      } else {
        // `URI.relativize` returns its argument unchanged, and still absolute, when the root is
        // not a prefix. Such roots are skipped. `take(1)` stops at the first root that contains
        // the file.
        val relativeOpt = tableRoots.iterator.flatMap { tableRoot =>
          val relativized = tableRoot.relativize(file.pathAsUri)
          if (relativized.isAbsolute) {
            None
          } else {
            Some(relativized)
          }
        }.take(1).toList.headOption
        val relativePath = relativeOpt match {
          case Some(relativeRoot) =>
            relativeRoot
          case None =>
            val fs = filePath.getFileSystem(conf)
            val maybeRoot = DeltaTableUtils.findDeltaTableRoot(fs, filePath)
            maybeRoot.foreach(p => tableRoots.add(p.toUri))
            // If no Delta root is found, the absolute URI itself serves as the normalized path. It
            // can then match only a target file with the identical path string.
            maybeRoot.map(p => p.toUri.relativize(file.pathAsUri))
              .getOrElse(filePath.toUri)
        }
        new Path(relativePath) -> filePath
      }
      (relativePath.toString, absolutePath.toString, file)
    }
  }
}

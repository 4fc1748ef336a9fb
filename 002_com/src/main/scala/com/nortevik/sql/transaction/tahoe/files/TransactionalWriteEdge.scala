/*
 * Decides whether the files behind a Spark FileIndex can be copied as they are into a Delta
 * target, and then copies them and turns them into AddFile actions for a transaction.
 * getFilesIfEligible rejects the source unless it has one root path, the target uses no column
 * mapping, and the partition schema and every file's parquet footer schema match the target. It
 * returns the source files as AddFiles. copyParquetFiles is meant to take such a list: it copies
 * each file on the executors under a new name, rebuilds its AddFile from the copied file's status,
 * and may assign consecutive insertion times. It then collects stats for files that lack them and
 * records a copy event.
 */
package com.nortevik.sql.transaction.tahoe.files

import java.util.UUID
import java.util.concurrent.TimeUnit

// scalastyle:off import.ordering.noEmptyLine
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe.{NoMapping, OptimisticTransactionImplEdge, SerializableFileStatus}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.commands.{ConvertTargetFile, ConvertToDeltaCommand}
import com.nortevik.sql.transaction.tahoe.implicits._
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.schema.SchemaMergingUtils
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations.{absolutePath, tryRelativizePath}
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperationsEdge.copyFromSourceToTarget
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.{Footer, ParquetFileReader}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.FileIndex
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormat, ParquetToSparkSchemaConverter}
import org.apache.spark.sql.execution.streaming.CheckpointFileManager
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.SerializableConfiguration

object TransactionalWriteEdge extends DeltaLogging {

  var finalLogicalWritePlan: Option[LogicalPlan] = None

  /**
   * Returns the source files as AddFiles if they can be copied directly into the target
   * table: a single root path, a matching partition schema and a matching parquet data schema.
   */
  def getFilesIfEligible(
      spark: SparkSession,
      conf: Configuration,
      sourceFileIndex: FileIndex,
      targetMetadata: Metadata): Option[Seq[AddFile]] = {

    // Verify that the partition schema matches
    if (sourceFileIndex.rootPaths.size != 1 ||
      !SchemaMergingUtils.equalsIgnoreCaseAndCompatibleNullability(
        sourceFileIndex.partitionSchema, targetMetadata.partitionSchema)) return None

    // Files copied directly carry logical column names, so the target must not use column mapping.
    if (targetMetadata.columnMappingMode != NoMapping) return None

    // Collect the source files, either from the Delta source table or from the input files.
    val sourceAddFiles = sourceFileIndex match {
      // A Delta source gives its own AddFiles, with partition values and stats, but only when it
      // also uses no column mapping.
      case index: TahoeFileIndex =>
        // Don't allow copying files if it would reinterpret column mapping metadata from the source
        // table in the target table, or vice versa.
        if (index.metadata.columnMappingMode != NoMapping) {
          return None
        }
        // Takes the files this index returns for two empty lists as the whole source file set.
        index.matchingFiles(Nil, Nil)
      case _ =>
        sourceFileIndex.inputFiles.toSeq.map { f =>
          // Plain input files get zero size and modification time; only the path is read later in
          // this method.
          AddFile(f, Map.empty[String, String], 0L, 0L, dataChange = true)
        }
    }

    // An empty source yields None here rather than reaching the reduce below.
    if (sourceAddFiles.isEmpty) return None

    // Verify that the data schema matches
    val filePaths = sourceAddFiles.map(_.path)
    // Wraps the Hadoop conf so the executor closures can carry it; each partition unwraps it
    // again.
    val serializableConf = new SerializableConfiguration(conf)
    val sourceBasePath = sourceFileIndex.rootPaths.head
    // The qualified directory is captured as a String, and each partition rebuilds its Path and
    // FileSystem from it.
    val qualifiedSourceDir = sourceBasePath.getFileSystem(conf)
      .makeQualified(sourceBasePath).toString

    val parallelism = spark.sessionState.conf.parallelPartitionDiscoveryParallelism
    val files =
      spark.createDataset(filePaths).repartition(parallelism).mapPartitions { filePathIterator =>
        val hadoopConf = serializableConf.value
        val sourceBase = new Path(qualifiedSourceDir)
        val sourceFs = sourceBase.getFileSystem(hadoopConf)
        filePathIterator.map { filePath =>
          // Relative AddFile paths are resolved against the qualified source directory to get the
          // status of each file.
          val sourceFilePath = absolutePath(qualifiedSourceDir, filePath)
          val fileStatus = sourceFs.getFileStatus(sourceFilePath)
          SerializableFileStatus.fromStatus(fileStatus)
        }
      }

    // The parquet conversion flags are read on the driver and captured, so executors convert
    // footers the same way the session would.
    val isParquetBinaryAsString = spark.sessionState.conf.isParquetBinaryAsString
    val isParquetINT96AsTimestamp = spark.sessionState.conf.isParquetINT96AsTimestamp
    val schemaMatch = files.mapPartitions { fileIterator =>
      val hadoopConf = serializableConf.value
      val converter = new ParquetToSparkSchemaConverter(
        isParquetBinaryAsString,
        isParquetINT96AsTimestamp)
      // forall stops reading footers in a partition at the first file whose schema does not match
      // the target data schema.
      val allValid = fileIterator.forall { file =>
        val fileStatus = file.toFileStatus
        val footer = new Footer(
          fileStatus.getPath, ParquetFileReader.readFooter(hadoopConf, fileStatus))
        val fileDataSchema = ParquetFileFormat.readSchemaFromFooter(footer, converter)
        SchemaMergingUtils.equalsIgnoreCaseAndCompatibleNullability(
          fileDataSchema, targetMetadata.dataSchema)
      }
      // Each partition yields exactly one Boolean, and an empty partition yields true. The `&`
      // reduce is true only if every file matched.
      Iterator(allValid)
    }.reduce(_ & _)

    if (schemaMatch) Some(sourceAddFiles) else None
  }

  /**
   * Copies the given source files under the target base path on the executors and returns AddFiles
   * for the copies. Files that already had stats come first, followed by the rest, with stats
   * added when collection is enabled.
   */
  def copyParquetFiles(
      spark: SparkSession,
      sourceBasePath: Path,
      targetBasePath: Path,
      sourceIsDelta: Boolean,
      sourceAddFiles: Seq[AddFile],
      txn: OptimisticTransactionImplEdge): Seq[AddFile] = CheckPermissions.trusted_2 {
    // The target partition schema shapes the AddFiles built for parquet sources and also turns
    // insertion-time tagging off when it is non-empty.
    val partitionSchema = txn.metadata.partitionSchema
    val conf = txn.deltaLog.newDeltaHadoopConf()
    val serializableConf = new SerializableConfiguration(conf)
    val qualifiedSourceDir = sourceBasePath.getFileSystem(conf)
      .makeQualified(sourceBasePath).toString
    val qualifiedTargetDir = targetBasePath.getFileSystem(conf)
      .makeQualified(targetBasePath).toString

    val copyParallelism = spark.sessionState.conf.parallelPartitionDiscoveryParallelism
    val ignoreMissingFiles = spark.sessionState.conf.ignoreMissingFiles

    val targetAddFilesWithSourcePath = withStatusCode("DELTA",
      s"Copying parquet files to Delta table") {
      spark.createDataset(sourceAddFiles).repartition(copyParallelism).mapPartitions { addIter =>
        val hadoopConf = serializableConf.value
        val sourceBase = new Path(qualifiedSourceDir)
        val targetBase = new Path(qualifiedTargetDir)
        val sourceFs = sourceBase.getFileSystem(hadoopConf)
        val targetFs = targetBase.getFileSystem(hadoopConf)
        // One CheckpointFileManager per partition, passed to each copy of that partition's files.
        val fileManager = CheckpointFileManager.create(targetBase, hadoopConf)
        addIter.map { add =>
          val sourceFilePath = absolutePath(qualifiedSourceDir, add.path)
          val uuid = UUID.randomUUID.toString
          val renamedSourceFilePath =
            // Keeps the file's directory but replaces its name with a fresh UUID name. For
            // example, /src/p=1/a.parquet under base /src becomes p=1/part-r-00000-<uuid>.parquet
            // under the target base.
            new Path(sourceFilePath.getParent, s"part-r-00000-$uuid.parquet")
          val relativePath = tryRelativizePath(sourceFs, sourceBase, renamedSourceFilePath)
          val targetFilePath = new Path(targetBase, relativePath)

          // An expected size is passed only for Delta sources, since parquet-source AddFiles carry
          // size 0.
          copyFromSourceToTarget(
            sourceFs,
            sourceFilePath,
            targetFs,
            targetFilePath,
            hadoopConf,
            ignoreMissingFiles,
            if (sourceIsDelta) Some(add.size) else None,
            createDirIfNotExists = true,
            fileManager)

          // Size and modification time are read from the copy, not the source.
          val fileStatus = targetFs.getFileStatus(targetFilePath)

          val relativeTargetPath =
            tryRelativizePath(targetFs, targetBase, targetFilePath)
          assert(!relativeTargetPath.isAbsolute,
            s"Fail to relativize path $targetFilePath against base path $targetBase.")

          // A Delta source AddFile keeps its other fields but takes the new relative path and the
          // copy's size and time. A parquet source gets a new AddFile built from the copy's status
          // and the partition schema. Each result is paired with its source path for sorting.
          val newAdd = if (sourceIsDelta) {
            add.copy(
              path = relativePath.toUri.toString,
              size = fileStatus.getLen,
              modificationTime = fileStatus.getModificationTime,
              dataChange = true)
          } else {
            ConvertToDeltaCommand.createAddFile(
              ConvertTargetFile(SerializableFileStatus.fromStatus(fileStatus)),
              targetBase,
              targetFs,
              SQLConf.get,
              Some(partitionSchema))
          }
          (newAdd, sourceFilePath.toString)
        }
      }.collect()
    }

    // Insertion times are rewritten only for unpartitioned targets when the preserve-order setting
    // is on.
    val shouldUpdateInsertionTime = partitionSchema.isEmpty &&
      spark.sessionState.conf.getConf(
        DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER_PARQUET)

    val targetAddFiles = if (shouldUpdateInsertionTime) {
      // The smallest copy modification time, in milliseconds, becomes the base in microseconds.
      // For example, 1500 and 1000 give 1000000.
      val startTime = targetAddFilesWithSourcePath.map { case (add, _) =>
        TimeUnit.MICROSECONDS.convert(add.modificationTime, TimeUnit.MILLISECONDS)
      }.min

      // Delta sources keep their existing insertionTime order, while parquet sources are ordered
      // by source path string.
      val sortedAddFiles = if (sourceIsDelta) {
        targetAddFilesWithSourcePath.sortBy { case (add, _) => add.insertionTime }
      } else {
        targetAddFilesWithSourcePath.sortBy { case (_, sourcePath) => sourcePath }
      }

      // The sorted files get base+0, base+1, and so on, written to the insertion, min-insertion
      // and max-insertion tags alike. With base 1000000, the third file gets 1000002.
      sortedAddFiles.zipWithIndex.map { case ((add, _), insertionTimeIncrement) =>
        val insertionTime = startTime + insertionTimeIncrement
        add.copyWithTag(AddFile.Tags.INSERTION_TIME, insertionTime.toString)
          .copyWithTag(AddFile.Tags.MIN_INSERTION_TIME, insertionTime.toString)
          .copyWithTag(AddFile.Tags.MAX_INSERTION_TIME, insertionTime.toString)
      }
    } else {
      targetAddFilesWithSourcePath.map { case (add, _) => add }
    }

    // Files whose stats are not null are kept as they are; only the others go to stats collection.
    val (filesWithStats, filesWithoutStats) = targetAddFiles.toSeq.partition(_.stats != null)

    val addedStats = if (spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_COLLECT_STATS)) {
      withStatusCode("DELTA", "Collecting stats on the copied parquet files") {
        val batchSize = spark.sessionState.conf.getConf(
          DeltaSQLConf.DELTA_IMPORT_BATCH_SIZE_STATS_COLLECTION)
        // Stats are computed batch by batch, and Seq.grouped needs a batch size above zero.
        filesWithoutStats.grouped(batchSize).flatMap { batch =>
          ConvertToDeltaCommand.computeStats(txn.deltaLog, txn.snapshot, batch)
        }.toSeq
      }
    } else {
      // With stats collection off, these files are returned without stats.
      filesWithoutStats
    }

    // The byte count sums the AddFile sizes taken from the copied files' statuses.
    recordDeltaEvent(
      txn.deltaLog,
      "delta.transaction.copyParquetFiles",
      data = Map(
        "version" -> txn.snapshot.version,
        "numFilesCopied" -> targetAddFiles.length,
        "numBytesCopied" -> targetAddFiles.foldLeft(0L) { (copiedBytes, file) =>
          copiedBytes + file.size
        },
        "sourceFormat" -> (if (sourceIsDelta) "delta" else "parquet")
      )
    )

    // This concatenation does not follow the insertion-time sort order above.
    filesWithStats ++ addedStats
  }
}

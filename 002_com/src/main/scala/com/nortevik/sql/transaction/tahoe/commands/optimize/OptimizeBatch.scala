package com.nortevik.sql.transaction.tahoe.commands.optimize

import scala.jdk.CollectionConverters._

import com.nortevik.spark.util.TagDefinition
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, CompactionInfo, RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.DeletionVectorUtils.deletionVectorsReadable
import com.nortevik.sql.transaction.tahoe.files.TransactionalWriteOptions
import com.nortevik.sql.transaction.tahoe.hooks.UpdateMACHook
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.fs.Path
import org.apache.parquet.format.converter.ParquetMetadataConverter

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Ascending, SortOrder}
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.execution.datasources.parquet.ParquetFooterReader
import org.apache.spark.sql.types.StructTypeEdge.StructTypeEdgeOps
import org.apache.spark.util.{SerializableConfiguration, UtilsEdge => Utils}
import org.apache.spark.SparkContextEdge._

/** A batch of OPTIMIZE tasks with the tags and parameters used to rewrite their files. */
case class OptimizeBatch(
    tasks: Seq[OptimizeTask],
    deltaTags: Map[String, String],
    usageTags: Map[TagDefinition, String],
    batchParams: DeltaOperations.OptimizeOrReorg)
  extends DeltaLogging with Serializable {

  /**
   * The split transaction, the files removed and the files added by one batch.
   */
  type BatchResult = (OptimisticTransaction, Seq[RemoveFile], Seq[AddFile])

  def execute(spark: SparkSession,
      origTxn: OptimisticTransaction,
      operationTimestamp: Long,
      batchStr: String): BatchResult = {
    CheckPermissions.trusted_2 {

    // Redact the table path before it is shown in job descriptions and call sites.
    val redactedPath =
      Utils.redact(spark.sessionState.conf.stringRedactionPattern,
        origTxn.deltaLog.dataPath.toUri.toString)

    // Put together a nice task description as it shows up on the
    // Spark Jobs UI.
    var taskNumber: Integer = 1
    val taskCount = tasks.size


    val taskRdds = recordDeltaOperation(origTxn.deltaLog, "delta.optimize.setupRdd", usageTags) {
      tasks.map{ task =>
        val taskDescription = s"($batchStr, task #$taskNumber/$taskCount) " +
          s"Reorganizing input data from $redactedPath"
        taskNumber += 1
        spark.sparkContext.withCallSite(taskDescription) {
          task.constructRdd(spark, origTxn)
        }
      }
    }

    val filesRead = tasks.flatMap(_.files)

    // The union concatenates partitions in task order. `assignOptimizeTags` relies on this order
    // to map partition ids back to tasks.
    val taskRdd = spark.sparkContext.union(taskRdds)

    // The split transaction reads exactly the files this batch rewrites.
    val txn = origTxn.split(filesRead)
    if (txn.deltaLog.shouldTrackAutoMaintenance) {
      txn.deltaLog.getCatalogTable.foreach { ct =>
        txn.registerPostCommitHook(UpdateMACHook(ct))
      }
    }

    // The rows are already in the right partition layout, so we don't need repartitioning
    val outputAttributes = origTxn.metadata.schema.toAttributes
    val partitionAttributes = txn.metadata.partitionColumns.map{ name =>
       // `get` throws if a partition column is missing from the table schema.
       outputAttributes.find(_.name == name).get
    }
    val sortOrder = partitionAttributes.map(SortOrder(_, Ascending, Nil))

    // Declares the rows sorted by partition columns, so the write does not add its own sort.
    val df = LogicalRDD(outputAttributes, taskRdd, outputOrdering = sortOrder)(spark)

    val description = s"($batchStr) Optimizing ${filesRead.length} files in $redactedPath"
    // The caller's job group is reused, so cancelling the caller also cancels these jobs.
    val jobGroup = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)

    spark.sparkContext.withJobGroup(jobGroup, description) {
      val added = try {
        txn.writeFiles(Dataset.ofRows(spark, df), TransactionalWriteOptions(), true, true)
          .collect {
            case a: AddFile =>
              // A null tag map becomes empty. On key clashes, `deltaTags` override the tags the
              // writer set.
              a.copy(dataChange = false, tags = Option(a.tags).getOrElse(Map.empty) ++ deltaTags)
            case other =>
              // A write that produces anything other than AddFiles aborts the batch.
              throw DeltaErrors.unexpectedActionInOptimize(other)
          }
      } catch {
        case e: InterruptedException =>
          // The running write jobs are cancelled before the interrupt is rethrown.
          spark.sparkContext.cancelJobGroup(jobGroup)
          throw e
      }
      val writtenNewFiles = added.nonEmpty
      val isZorder = batchParams.zOrderBy.nonEmpty

      // Check that compaction didn't drop any rows.
      if (!isZorder && writtenNewFiles) {
        validateNumberOfRecords(spark, txn, added)
      }

      // Don't add a lineage tag for ZOrder operation.
      val removedFiles =
        if (writtenNewFiles && shouldAddLineageTags(spark, txn, batchParams)) {
          createRemoveFilesWithLineage(spark, txn, added, operationTimestamp)
        } else {
          // Plain removes with dataChange false and no lineage. This is also the path when nothing
          // was written.
          filesRead.map(_.removeWithTimestamp(operationTimestamp, false))
        }

      val addedWithOptimizeTags = assignOptimizeTags(spark, taskRdds, added)

      (txn, removedFiles, addedWithOptimizeTags)
    }
  }

  }

  /**
   * Compaction info needs the conf and a snapshot whose deletion vectors are readable.
   */
  private def shouldAddCompactionInfoTag(
      spark: SparkSession,
      txn: OptimisticTransaction): Boolean = {
    spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_KEEP_COMPACTION_INFO) && deletionVectorsReadable(
      txn.snapshot)
  }

  private def shouldAddLineageTags(
      spark: SparkSession,
      txn: OptimisticTransaction,
      batchParams: DeltaOperations.OptimizeOrReorg): Boolean = {
    val isZorder = batchParams.zOrderBy.nonEmpty
    // Only add the lineage tag when it is compaction and called from MAC.
    val isOptimizeFromMacCluster = !isZorder &&
      batchParams.name == DeltaOperations.OPTIMIZE_OPERATION_NAME &&
      spark.conf.get(DatabricksSQLConf.IS_MAC_CLUSTER)
    val addCompactionInfo = !isZorder && shouldAddCompactionInfoTag(spark, txn)
    // Lineage needs the conf plus one of three triggers: auto compaction, compaction on a MAC
    // cluster, or compaction info.
    spark.conf.get(DeltaSQLConf.DELTA_OPTIMIZE_KEEP_FILE_LINEAGE) &&
    (batchParams.auto || isOptimizeFromMacCluster || addCompactionInfo)
  }

  /**
   * Assigns tags to the files added by this batch. When insertion order is preserved, every new
   * file gets the insertion time range of the files read by the task that produced it. For auto
   * compaction, the number of auto compactions of the task's files is incremented.
   */
  private def assignOptimizeTags(
      spark: SparkSession,
      taskRdds: Seq[RDD[InternalRow]],
      added: Seq[AddFile]): Seq[AddFile] = {

    val sessionConf = spark.sessionState.conf
    // Neither insertion order nor the auto-compaction count is kept, so the files are returned
    // untouched.
    if (!sessionConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER) &&
        (!batchParams.auto ||
          !sessionConf.getConf(DeltaSQLConf.DELTA_AUTO_COMPACT_NUM_AUTO_OPTIMIZE_ENABLED))) {
      return added
    }

    // Spark automatically assigns the partitions of target files. We use this information to decide
    // which optimizeTask generated the new files.
    val partitionIdToOptimizeTaskIndex = taskRdds
      .zipWithIndex
      .map { case (taskRdd, bucketId) => taskRdd.partitions.length -> bucketId }
      .foldLeft(Nil: Seq[(Int, Int)]) {
        // Example: task RDDs with 2 and 3 partitions map ids 0-1 to task 0 and ids 2-4 to task 1.
        case (acc, t) =>
          val partitionsUntilNow = acc.length
          // Map every partition id of this task's RDD to the task index.
          acc ++ (partitionsUntilNow until partitionsUntilNow + t._1).zip(Stream.continually(t._2))
      }.toMap

    // insertion time range of the files read by each task
    val insertionTimesPerTask = tasks.map { task =>
      val (insertionTimes, minInsertionTimes, maxInsertionTimes) =
        // Each task needs at least one file, because `min` and `max` throw on an empty list.
        task.files.map(f => (f.insertionTime, f.minInsertionTime, f.maxInsertionTime)).unzip3
      (insertionTimes.min, minInsertionTimes.min, maxInsertionTimes.max)
    }

    val maxNumAutoOptimizePerOptimizeTask = tasks.map { task =>
      task.files.map(_.numAutoCompactions).max
    }

    // assign different tags based on the optimizeTask that generated the file
    added.map { file =>
      val partitionId = file.tag(AddFile.Tags.PARTITION_ID)
      assert(partitionId.isDefined, "Partition id has not been written to AddFile tags.")
      val optimizeTaskIndex = partitionIdToOptimizeTaskIndex(partitionId.get.toInt)
      // The partition id tag only routes files inside this batch and is not committed.
      var finalFile = file.copyWithoutTag(AddFile.Tags.PARTITION_ID)
      if (sessionConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER)) {
        val (insertionTime, minInsertionTime, maxInsertionTime) =
          insertionTimesPerTask(optimizeTaskIndex)
        finalFile = finalFile.copyWithTag(AddFile.Tags.INSERTION_TIME, insertionTime.toString)
          .copyWithTag(AddFile.Tags.MIN_INSERTION_TIME, minInsertionTime.toString)
          .copyWithTag(AddFile.Tags.MAX_INSERTION_TIME, maxInsertionTime.toString)
      }

      if (batchParams.auto
          && sessionConf.getConf(DeltaSQLConf.DELTA_AUTO_COMPACT_NUM_AUTO_OPTIMIZE_ENABLED)) {
        // Increase the number of auto-optimizes performed.
        val numAutoOptimizes = (maxNumAutoOptimizePerOptimizeTask(optimizeTaskIndex) + 1).toString
        finalFile = finalFile.copyWithTag(AddFile.Tags.NUM_AUTO_COMPACTIONS, numAutoOptimizes)
      }

      finalFile
    }
  }

  /** Create [[RemoveFile]]s with lineage information for compacted files. */
  private def createRemoveFilesWithLineage(
      spark: SparkSession,
      txn: OptimisticTransaction,
      addFiles: Seq[AddFile],
      removeTimestamp: Long): Seq[RemoveFile] = {
    // Use the partition ids to find the compacted file for each task.
    val addFilesWithPartitionIds = addFiles.map { file =>
      val partitionId = file.tag(AddFile.Tags.PARTITION_ID)
      assert(partitionId.isDefined, "Partition id has not been written to AddFile tags.")
      (partitionId.get.toInt, file)
    }.toMap

    // Lineage assumes one output file per task. A task that writes several files shares a
    // partition id, so the map has fewer entries than `addFiles`.
    val numPartitions = addFilesWithPartitionIds.size
    if (numPartitions != tasks.length || numPartitions != addFiles.length) {
      logWarning("Compaction produced more than one file per task, skipping lineage")
      return tasks.flatMap(_.files).map(
        _.removeWithTimestamp(removeTimestamp, false))
    }

    val shouldAddCompactionInfo = shouldAddCompactionInfoTag(spark, txn)
    tasks.zipWithIndex.flatMap { case (task, taskId) =>
      // The output file of the task at index i is expected under partition id i.
      val newFile = addFilesWithPartitionIds(taskId)
      val allFilesHaveNumRecords = task.files.forall(_.numPhysicalRecords.isDefined)
      val taskFilesInScanOrder = if (shouldAddCompactionInfo) {
        task.getTaskFilesInScanOrder(txn.deltaLog)
      } else {
        None
      }
      val addCompactionInfo =
        shouldAddCompactionInfo && allFilesHaveNumRecords && taskFilesInScanOrder.isDefined
      // Running offset of each input's rows inside the target file. Example: inputs with 100 and
      // 50 logical records get offsets 0 and 100.
      var rowOffsetInTarget = 0L
      taskFilesInScanOrder.getOrElse(task.files).map { addFile =>
        val compactionInfo = if (addCompactionInfo) {
          assert(addFile.numPhysicalRecords.isDefined)
          val removeFileCompactionInto = CompactionInfo(
            rowOffsetInTarget,
            addFile.numPhysicalRecords.get)
          rowOffsetInTarget += addFile.numLogicalRecords.get
          Some(removeFileCompactionInto)
        } else None
        addFile
          .removeWithTimestamp(removeTimestamp, false, compactionInfo)
          .copyWithJsonTagValues(RemoveFile.COMPACTED_INTO_JSON_TAG, Array(newFile.path))
      }
    }
  }

  /**
   * Validate that optimize doesn't drop rows.
   *
   * Compare record count statistics between remove and add actions to check if OPTIMIZE or
   * REORG doesn't drop rows. However, OPTIMIZE or REORG may not have stats or stats may be out of
   * date. To make sure OPTIMIZE or REORG doesn't drop rows, we first compare metadata at the
   * partition level. If `totalAddedLogicalRecords != totalRemovedLogicalRecords`
   * returns true, then we make sure to compare the physical parquet files in that partition only.
   *
   * Note: we only check if the numbers of rows differ. The operation might reorder rows or even
   * modify column contents but we do not check for that.
   */
  private def validateNumberOfRecords(spark: SparkSession,
      txn: OptimisticTransaction,
      addFiles: Seq[AddFile]): Unit = {
    if (!spark.conf.get(DeltaSQLConf.COMPACTION_NUM_RECORDS_IN_FILES_VALIDATION_ENABLED)) {
      return
    }

    // Use the partition ids to find the compacted file from each task.
    val partitionIdToAddFiles =
      addFiles.map { file =>
        val partitionId = file.tag(AddFile.Tags.PARTITION_ID)
        assert(partitionId.isDefined, "Partition id has not been written to AddFile tags.")
        (partitionId.get.toInt, file)
      }.groupBy(_._1).map(x => (x._1, x._2.map(_._2)))

    tasks.zipWithIndex.foreach { case (task, taskId) =>
      // Each task index must have at least one added file, or the lookup throws.
      val addedFilesForThisPartition = partitionIdToAddFiles(taskId)
      // We assume that if num_records statistics are available for input files but not available
      // for the output compacted file, then num_records is actually not available for the
      // compacted file, not that the compacted file's num_records is zero.
      val allFilesHaveNumRecords = task.files.forall(_.numPhysicalRecords.isDefined) &&
        addedFilesForThisPartition.forall(_.numPhysicalRecords.isDefined)
      // Comparing metadata is cheaper than comparing the physical files in the partition. If the
      // numbers of rows in metadata match, no rows were lost. Therefore, we
      // only compare the physical files if the numbers of rows in metadata are different.
      if (allFilesHaveNumRecords) {
        val totalAddedLogicalRecords = addedFilesForThisPartition
          .map(_.numLogicalRecords.get)
          .sum
        val totalRemovedLogicalRecords = task.files.map(_.numLogicalRecords.get).sum
        // Check the number of rows in metadata first before heading to the physical file comparing.
        if (totalAddedLogicalRecords != totalRemovedLogicalRecords) {
          // Removed and added files of this task are both checked against their Parquet footers.
          validateNumberOfRecordsInFiles(spark,
            txn.deltaLog, task.files ++ addedFilesForThisPartition)
        }
      } else {
        // Missing stats fail tests. Otherwise an event is logged and the remaining tasks are
        // skipped.
        if (Utils.isTesting) {
          throw new IllegalStateException(
            "Optimize or Reorg operations are expected to have all remove action " +
              "statistics while testing.")
        }
        recordDeltaEvent(txn.deltaLog,
          "delta.optimize.validateNumberOfRecordsInFiles.numRecordsMissing",
          data = task.files.filter(_.numPhysicalRecords.isEmpty).map(_.path).mkString(","))
        // Skip the validation of the remaining tasks.
        return
      }
    }
  }

  /** Validate that OPTIMIZE and REORG doesn't drop rows in physical files. */
  private def validateNumberOfRecordsInFiles(spark: SparkSession,
      deltaLog: DeltaLog,
      files: Seq[AddFile]): Unit = {
    recordDeltaEvent(deltaLog, "delta.optimize.validateNumberOfRecordsInFiles.start",
      data = files.take(10).map(_.path).mkString(","))

    // Paths are made absolute and canonicalized before the files are opened on executors.
    val finalCanonicalizationFunc = deltaLog.getCanonicalPathFunction(false)
    val filePathsNumRecords =
      files.map(file => {
        val absolutePath = DeltaFileOperations.absolutePath(
          deltaLog.dataPath.toString, file.path).toString
        (finalCanonicalizationFunc(absolutePath), file.numPhysicalRecords.get)
      })
    val hadoopConf = new SerializableConfiguration(spark.sessionState.newHadoopConf())

    val description = s"Validating number of records in ${files.size} parquet files."
    val jobGroup = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)
    // Uses the caller's job group, with interrupt on cancel enabled.
    spark.sparkContext.withJobGroup(jobGroup, description, true) {
      import spark.implicits._
      val tuples =
        // Runs on executors. Only files whose footer row count differs from the Delta stats are
        // collected.
        filePathsNumRecords.toDF("path", "numDeltaRecords").flatMap { row =>
          val path = row.getAs[String]("path")
          val numDeltaRecords = row.getAs[Long]("numDeltaRecords")
          val footer = ParquetFooterReader.readFooter(
            hadoopConf.value,
            new Path(path),
            ParquetMetadataConverter.NO_FILTER)
          // The footer count is the sum of the row counts of all row groups.
          val numRowsFromFooter = footer.getBlocks().asScala.map(_.getRowCount).sum
          if (numDeltaRecords != numRowsFromFooter) {
            Some((path, numDeltaRecords, numRowsFromFooter))
          } else {
            None
          }
        }.collect()
      // Any mismatch fails the batch. The event and the message show at most 10 files, but
      // `totalInvalidFiles` counts all of them.
      if (!tuples.isEmpty) {
        val loggedFiles = tuples.take(10)
        recordDeltaEvent(
          deltaLog,
          ValidateNumberOfRecordsInFilesInfo.opType,
          data = ValidateNumberOfRecordsInFilesInfo(
            totalInvalidFiles = tuples.length,
            filePaths = loggedFiles.map(_._1),
            numberDeltaRecordsStats = loggedFiles.map(_._2),
            numberParquetRecords = loggedFiles.map(_._3)
          ))
        val invalidFilesStr = loggedFiles.map {
          case (path, numDeltaRecords, numParquetFooterRows) =>
            s"File $path has $numDeltaRecords records in delta log but " +
              s"$numParquetFooterRows rows in the parquet footer."
        }.mkString("\n")
        throw DeltaErrors.numRecordsMismatchInFiles(invalidFilesStr)
      }
    }
  }
}

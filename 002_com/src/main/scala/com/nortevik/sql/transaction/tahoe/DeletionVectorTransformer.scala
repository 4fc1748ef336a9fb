package com.nortevik.sql.transaction.tahoe

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe.actions._
import com.nortevik.sql.transaction.tahoe.commands.DMLUtils.DeletionVectorAction
import com.nortevik.sql.transaction.tahoe.commands.DeletionVectorUtils
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper.DMLMutableDeletionVectorMetrics
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray, StoredBitmap}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter.{DeletionVectorMapperContext, storeSerializedBitmap}
import com.nortevik.sql.transaction.tahoe.util.{DeltaEncoder, InitLazyValDuringSparkStartup}
import com.nortevik.sql.util.ScalaExtensions._
import org.apache.hadoop.fs.Path
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter.createDeletionVectorMapper

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{Encoder, SparkSession}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler.TaskSchedulerInternalEdge._

/**
 * This class is responsible for resolving physical conflicts between a current transaction
 * and a winning transaction by using Deletion Vectors.
 * When both transactions remove the same data file we look at files changes:
 * (a) Compaction operations - we check if the file has already been compacted in
 * the winning transaction and remap the current operation's update and the compacted file
 * deletion vector to the new file that contains the compacted data of the deleted file.
 * (b) Row data update operations - we check if the file has already been updated with
 * a superset of the deletion vector against which the current operation was run, if
 * so we map the new deletion vector to the newly written file from the winning tx.
 */
class DeletionVectorTransformer(
    spark: SparkSession,
    deltaLog: DeltaLog,
    currentTxn: CurrentTransactionInfoEdge,
    winningTxn: WinningCommitSummaryEdge,
    winningCommitVersion: Long) extends DeltaLogging {

  import DeletionVectorTransformer._

  // Map access to AddFile and RemoveFile actions by path from the assigned transactions.
  private val (winningTxnAddedFiles, winningTxnRemovedFiles) =
    (winningTxn.addedFilePathToActionMap, winningTxn.removedFiles.map(af => af.path -> af).toMap)
  /**
   * Built in one pass over the actions. If a path occurs twice, the later action replaces the
   * earlier one in the map.
   */
  private val (currentTxnAddedFiles, currentTxnRemovedFiles) = {
    val addedFiles = Map.newBuilder[String, AddFile]
    val removedFiles = Map.newBuilder[String, RemoveFile]
    currentTxn.actions.foreach {
      case a: AddFile => addedFiles += (a.path -> a)
      case r: RemoveFile => removedFiles += (r.path -> r)
      case _ =>
    }
    (addedFiles.result(), removedFiles.result())
  }

  // Actions to drop from and add to the current transaction, and the DV transformations
  // to apply per target file path.
  private val fileActionsToRemove = ArrayBuffer.empty[FileAction]
  /**
   * Keyed by path, so a later RemoveFile for the same path replaces the earlier one.
   */
  private val removeFileActionsToAdd = collection.mutable.Map.empty[String, RemoveFile]
  private val dvTransformationsToApply = collection.mutable.Map.empty[
    String, ArrayBuffer[DeletionVectorTransformation]]

  private def removeAction(action: FileAction): Unit = {
    fileActionsToRemove.append(action)
  }

  private def addRemoveFileAction(removeFile: RemoveFile): Unit = {
    removeFileActionsToAdd(removeFile.path) = removeFile
  }

  private def addDvTransformation(dvTransformation: DeletionVectorTransformation): Unit = {
    val targetPath = dvTransformation.targetFile.path
    // Several removed files compacted into one target accumulate under that target's path. They
    // are applied later in append order.
    val dvTransformations = dvTransformationsToApply.getOrElseUpdate(targetPath, ArrayBuffer.empty)
    dvTransformations.append(dvTransformation)
  }

  /**
   * Never returns normally. The return type lets call sites write `throw throwException(...)` as
   * an expression.
   */
  def throwException(
      message: String,
      data: Map[String, Any] = Map.empty): DeletionVectorTransformationError = {
    // Keys on the right of ++ win, so the three default keys override caller entries with the same
    // names.
    val dataWithDefaults = data ++ Map(
      "exceptionMessage" -> message,
      "currentTxn" -> currentTxn.commitInfo,
      "winningTxn" -> winningTxn.commitInfo
    )

    throw new DeletionVectorTransformationError(message, dataWithDefaults)
  }

  def resolvePhysicalConflicts(): (CurrentTransactionInfoEdge, DvTransformationsInfo) = {
    // First find paths that were deleted & exist in both transaction
    val deleteOverlaps = winningTxn.removedFiles.filter { rf =>
      currentTxn.removedPaths.contains(rf.path)
    }
    // With no path removed by both transactions there is nothing to remap, so the current
    // transaction is returned unchanged.
    if (deleteOverlaps.isEmpty) {
      val zeroInfo = DvTransformationsInfo.empty(winningCommitVersion)
      return (currentTxn, zeroInfo)
    }

    // When this passes, both commitInfos are defined and neither transaction is ZORDER.
    if (!DeletionVectorTransformer.canApplyDeletionVectorTransformations(
      spark, currentTxn, winningTxn)) {
      throw new UnsupportedOperationException("Unsupported DV transformation")
    }

    // Verify we have all required operations and none of the transactions are ZORDER.
    require(winningTxn.commitInfo.isDefined, "Winning transaction must contain 'commitInfo'")
    require(currentTxn.commitInfo.isDefined, "Current transaction must contain 'commitInfo'")
    if (Seq(currentTxn.commitInfo.get, winningTxn.commitInfo.get)
      .exists(ConflictCheckerEdge.transactionIsZOrder)) {
      throw throwException("Cannot resolve physical conflicts for ZORDER transactions")
    }

    logInfo(s"Computing DV transformations to resolve ${deleteOverlaps.size} conflicts. " +
      s" currentTxn=${currentTxn.commitInfo}, winningTxn=${winningTxn.commitInfo}")

    // The handler is chosen once for all overlaps. A conflict between two business transactions
    // throws here, before any overlap is processed.
    val resolveConflictFn: RemoveFile => Unit = {
      if (currentTxn.isDataReorgTxn) {
        if (winningTxn.isDataReorgTxn) remapDataReorgTxnOnDataReorgTxn
        else remapDataReorgTxnOnBusinessTxn
      } else {
        if (winningTxn.isDataReorgTxn) remapBusinessTxnOnDataReorgTxn
        else {
          throw throwException("Cannot resolve physical between business transactions")
        }
      }
    }

    // Resolve physical conflicts in the current transaction.
    for (rf <- deleteOverlaps) resolveConflictFn(rf)
    // Entries are grouped by target path, so every transformation in a group has the same
    // targetFile and the head stands for all of them.
    val dvTransformations = dvTransformationsToApply.values.map { dvs =>
      assert(dvs.nonEmpty)
      val targetFile = dvs.head.targetFile
      DeletionVectorTransformationData(targetFile, dvs)
    }.toSeq

    // Compute new deletion vectors for target files
    val dvTransformationResults = CheckPermissions.trusted_2 {
      computeDVTransformations(dvTransformations)
    }

    val addFileActionsToAdd = ArrayBuffer.empty[AddFile]
    val filesToRemove = ArrayBuffer.empty[AddFile]
    val dvActions = ArrayBuffer.empty[DeletionVectorAction]
    val dvTransformationMetrics = new DeletionVectorTransformationMutableMetrics
    dvTransformationResults.foreach { result =>
      // None means the callback found every physical record deleted. No AddFile is appended for
      // the target, so the file is only counted in the metrics.
      if (result.deletionVector.isEmpty) {
        // The file has no rows left, don't create a new version of the file.
        filesToRemove.append(result.targetFile)
      } else {
        // The file has changed.
        val (newFile, _) =
          result.targetFile.removeRows(
            spark,
            result.deletionVector.get,
            true,
            !currentTxn.isDataReorgTxn)
        addFileActionsToAdd.append(newFile)
        dvActions.append(DeletionVectorAction(newFile, result.targetFile))
      }
      dvTransformationMetrics.merge(result.metrics)
    }
    val dvMetrics = new DMLMutableDeletionVectorMetrics()
    // Only DVs change here and no data rows are rewritten, so the copied-row count is 0.
    dvMetrics.update(
      dvActions = dvActions,
      filesToRemove = filesToRemove,
      numRowsCopied = 0L)

    // All conflicts in the current transaction should be resolved, update the transaction.
    val oldActions = currentTxn.actions
    // Actions are dropped by equality with the collected ones, not by path. The result is the kept
    // old actions, then the queued RemoveFiles, then the rewritten AddFiles.
    val newActions = (oldActions.filterNot(fileActionsToRemove.contains)
      ++ removeFileActionsToAdd.values ++ addFileActionsToAdd)

    val oldCommitInfo = currentTxn.commitInfo.get
    // The winning version is appended so the commit records every commit it was rebased over.
    val newCommitInfo = oldCommitInfo.withPhysicalConflictCommitIds(
      oldCommitInfo.physicalConflictCommitIds :+ winningCommitVersion)

    val updatedTxnInfo = currentTxn.copy(
      actions = newActions,
      commitInfo = Some(newCommitInfo)
    )

    val info = DvTransformationsInfo(
      winningCommitId = winningCommitVersion,
      numFilesWithConflict = deleteOverlaps.size,
      dvTransformationMetrics = dvTransformationMetrics.toImmutableMetrics,
      deletionVectorMetrics = dvMetrics
    )

    (updatedTxnInfo, info)
  }

  /**
   * Extracts the relevant actions for the given path from the winning transaction.
   * Return a [[PathActions]] containing all the actions that are relevant to
   * the input path.
   */
  private def getWinningTxnActions(path: String, isCompaction: Boolean): PathActions =
    getActionsForPath(
      path,
      winningTxnRemovedFiles,
      winningTxnAddedFiles,
      winningTxn.commitInfo,
      isCompaction
    )

  /**
   * Extracts the relevant actions for the given path from the current transactions.
   * See the `getWinningTxnActions` doc for more details.
   */
  private def getCurrentTxnActions(path: String, isCompaction: Boolean): PathActions =
    getActionsForPath(
      path,
      currentTxnRemovedFiles,
      currentTxnAddedFiles,
      currentTxn.commitInfo,
      isCompaction
    )

  /**
   * Must call only from getWinningTxnActions / getCurrentTxnActions
   */
  private def getActionsForPath(
      path: String,
      removedFiles: Map[String, RemoveFile],
      addedFiles: Map[String, AddFile],
      commitInfo: Option[CommitInfo],
      isCompaction: Boolean): PathActions = {
    // The path must be a key of the given map: apply throws NoSuchElementException, which the
    // catch below does not turn into a DeletionVectorTransformationError.
    val removedFile = removedFiles(path)
    val addedFile = addedFiles.get(path)
    val compactedInto = removedFile.compactedInto
    val compactionInfo = removedFile.compactionInfo
    // Every require here throws IllegalArgumentException, which the catch rewraps with the path,
    // both actions and the txnId. commitInfo.get there relies on resolvePhysicalConflicts having
    // required commitInfo first.
    try {
      if (isCompaction) {
        // Can be either compacted by the current or the winning transaction.
        require(addedFile.isEmpty, "compaction with non-empty addFile")
        require(compactionInfo.isDefined, "compactionInfo tag is not defined")
        require(compactedInto.isDefined, "compactedInto tag is not defined")
        // The compaction target must be a single path, because all of the file's remaining rows
        // map to one new file.
        require(compactedInto.get.length == 1, "compactedInto tag must contain exactly one path")

        // The target is looked up among the same transaction's added files.
        val compactedIntoFile = addedFiles.get(compactedInto.get.head)
        require(compactedIntoFile.isDefined, "compaction target file does not exist")
        require(!removedFile.dataChange, "removeFile must be a non data change action")
        require(!compactedIntoFile.get.dataChange, "addFile must be a non data change action")
        PathActions(removedFile, addedFile, compactedIntoFile, compactionInfo)
      } else {
        // Can be either deleted or row-level updated by the current or the winning transaction.
        require(removedFile.dataChange, "removeFile must be data change action")
        require(addedFile.forall(_.dataChange), "addFile must be a data change action")
        require(compactionInfo.isEmpty, "compactionInfo tag must be empty")
        require(compactedInto.isEmpty, "compactedInto tag must be empty")

        // Make sure the next physical update has a superset of the soft-deleted rows
        // in the previous physical update to the file.
        addedFile.ifDefined { addedFile =>
          // Example: the added DV has 5 rows and the removed DV has 3, so 2 more rows are deleted,
          // which passes. With 3 added against 5 removed the result is -2 and the update is
          // rejected. A missing DV counts as 0 rows.
          val numRowsDeleted =
            Option(addedFile.deletionVector).map(_.cardinality).getOrElse(0L) -
              Option(removedFile.deletionVector).map(_.cardinality).getOrElse(0L)
          require(numRowsDeleted >= 0, "DV-update must be monotonic")
        }

        PathActions(removedFile, addedFile, compactedIntoFile = None, compactionInfo = None)
      }
    } catch {
      case e: IllegalArgumentException =>
        throw throwException(
          s"Invalid actions for path: ${e.getMessage}",
          Map[String, Any](
            "path" -> path,
            "removeFile" -> removedFile,
            "addFile" -> addedFile,
            "isCompaction" -> isCompaction,
            "txnIdWithInvalidAction" -> commitInfo.get.txnId)
        )
    }
  }

  def checkSameDeletionVector(currActions: PathActions, winnActions: PathActions): Unit = {
    // Descriptors are compared by equality. Both transactions must have acted on the same DV state
    // of the file; otherwise the rows cannot be remapped consistently.
    if (currActions.removedFile.deletionVector != winnActions.removedFile.deletionVector) {
      throw throwException(
        "Conflict for same path with different Deletion Vectors",
        Map[String, Any](
          "path" -> currActions.removedFile.path,
          "currActions" -> currActions,
          "winnActions" -> winnActions)
      )
    }
  }

  /**
   * Business Transaction vs Data Reorg Transaction.
   * The file from the Data Reorg Transaction won.
   * We need to rewrite the DV from the Business Transaction based on the
   * new file from the Data Reorg Transaction.
   */
  private def remapBusinessTxnOnDataReorgTxn(removedFile: RemoveFile): Unit = {
    val path = removedFile.path
    val currActions = getCurrentTxnActions(path, isCompaction = false)
    assert(currActions.compactionInfo.isEmpty)
    val winnActions = getWinningTxnActions(path, isCompaction = true)
    assert(winnActions.addedFile.isEmpty)
    assert(winnActions.compactedIntoFile.isDefined)
    assert(winnActions.compactionInfo.isDefined)

    checkSameDeletionVector(currActions, winnActions)

    // Drop the current transaction's actions on the original file.
    removeAction(currActions.removedFile)
    currActions.addedFile.ifDefined(removeAction)

    // Update the file to point to the DV from the Business Transaction.
    val compactedIntoFile = winnActions.compactedIntoFile.get
    // The winner's compacted file is removed in the current transaction. It comes back only
    // through the transformation result as a new AddFile, or stays removed if all its rows end up
    // deleted.
    addRemoveFileAction(compactedIntoFile.remove)
    addDvTransformation(DeletionVectorTransformation(
      targetFile = compactedIntoFile,
      removedFile = currActions.removedFile,
      addedFile = currActions.addedFile,
      compactionInfo = winnActions.compactionInfo
    ))
  }

  /**
   * Data Reorg Transaction vs Business Transaction.
   * The file from the Business Transaction won.
   * We need to rewrite the DV from the Data Reorg Transaction based on the
   * new file from the Business Transaction.
   */
  def remapDataReorgTxnOnBusinessTxn(removedFile: RemoveFile): Unit = {
    val path = removedFile.path
    val currActions = getCurrentTxnActions(path, isCompaction = true)
    assert(currActions.compactedIntoFile.isDefined)
    assert(currActions.compactionInfo.isDefined)
    assert(currActions.addedFile.isEmpty)
    val winnActions = getWinningTxnActions(path, isCompaction = false)
    assert(winnActions.compactionInfo.isEmpty)

    checkSameDeletionVector(currActions, winnActions)

    // Drop the current Data Reorg actions on the original file and its compaction target.
    removeAction(currActions.removedFile)
    // The current compaction target is never committed as is. Only its transformed version from
    // the results is added back.
    removeAction(currActions.compactedIntoFile.get)

    // If the winner only deleted the file, with no AddFile, there is no new winner file to remove.
    if (winnActions.addedFile.isDefined) {
      // Remove the file added by the winning transaction as a non data change action that
      // carries the compaction information of the current transaction.
      //
      // The compaction DV is taken from the old compaction information, else from the
      // current RemoveFile, else it is empty.
      val oldCompactionInfo = currActions.compactionInfo.get
      // Option(...) turns a null deletionVector into None, so the fallback reaches EMPTY instead
      // of keeping a null.
      val compactionDeletionVector = oldCompactionInfo.compactionDeletionVector
        .orElse(Option(currActions.removedFile.deletionVector))
        .orElse(Some(DeletionVectorDescriptor.EMPTY))
      val newCompactionInfo = oldCompactionInfo.copy(
        compactionDeletionVector = compactionDeletionVector)

      val tmpRemoveFile = winnActions.addedFile.get.removeWithTimestamp(
        currActions.removedFile
          .deletionTimestamp.getOrElse(System.currentTimeMillis()),
        false,
        Some(newCompactionInfo))

      // On a key clash, the tags of the winner-derived RemoveFile override those of the current
      // RemoveFile.
      val mergedTags = currActions.removedFile.tags ++ tmpRemoveFile.tags
      val newWinRemoveFile = tmpRemoveFile.copy(tags = mergedTags)

      addRemoveFileAction(newWinRemoveFile)
    }

    // The winner's business change, from its removed DV to its added DV, is replayed onto the
    // current compaction target.
    addDvTransformation(DeletionVectorTransformation(
      targetFile = currActions.compactedIntoFile.get,
      removedFile = winnActions.removedFile,
      addedFile = winnActions.addedFile,
      compactionInfo = currActions.compactionInfo
    ))
  }

  /**
   * Data Reorg Transaction vs Data Reorg Transaction.
   * The file from the Winning Transaction won.
   * We need to rewrite the DV from the Current Transaction based on the
   * new file from the Winning Transaction.
   */
  def remapDataReorgTxnOnDataReorgTxn(removedFile: RemoveFile): Unit = {
    val path = removedFile.path
    val currActions = getCurrentTxnActions(path, isCompaction = true)
    assert(currActions.compactedIntoFile.isDefined)
    assert(currActions.compactionInfo.isDefined)
    assert(currActions.addedFile.isEmpty)
    val currTargetFile = currActions.compactedIntoFile.get

    val winnActions = getWinningTxnActions(path, isCompaction = true)
    assert(winnActions.compactedIntoFile.isDefined)
    assert(winnActions.compactionInfo.isDefined)
    assert(winnActions.addedFile.isEmpty)

    checkSameDeletionVector(currActions, winnActions)

    // 1. Drop the current Data Reorg actions on the original file and its compaction target.
    // 2. Apply the winning transaction's removed file DV to the current target file.
    removeAction(currActions.removedFile)
    removeAction(currActions.compactedIntoFile.get)
    // The winner compacted the file itself, so there is no added DV; only the winner's
    // removed-file DV is mapped onto the current target.
    addDvTransformation(DeletionVectorTransformation(
      targetFile = currTargetFile,
      removedFile = winnActions.removedFile,
      addedFile = None,
      compactionInfo = currActions.compactionInfo
    ))
  }

  private def shouldRunSparkJob(dvTransformations: Seq[DeletionVectorTransformationData]): Boolean =
  {
    val driverThreshold =
      spark.conf.get(DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_DRIVER_THRESHOLD)
    // Strictly greater: a count equal to the threshold still runs on the driver.
    dvTransformations.size > driverThreshold
  }

  private def computeDVTransformations(dvTransformations: Seq[DeletionVectorTransformationData])
  : Seq[DeletionVectorTransformationResult] =
  {
    if (shouldRunSparkJob(dvTransformations)) {
      computeDVTransformationsOnExecutors(dvTransformations)
    } else {
      computeDVTransformationsOnDriver(dvTransformations)
    }
  }

  private def computeDVTransformationsOnDriver(
      dvTransformations: Seq[DeletionVectorTransformationData])
  : Seq[DeletionVectorTransformationResult] =
  {
    val mapperFn = DeletionVectorTransformer.createDVTransformationMapper(
      spark, deltaLog, currentTxn)
    // call the mapper-iterator function directly and collect the result
    mapperFn(dvTransformations.toIterator).toSeq
  }

  private def getNumExecutors: Int = {
    spark.sparkContext.taskScheduler.asInstanceOf[TaskSchedulerInternal]
      .getHostsWithExecutorsAlive().size
  }

  private def computeDVTransformationsOnExecutors(
      dvTransformations: Seq[DeletionVectorTransformationData])
  : Seq[DeletionVectorTransformationResult] =
  {
    // One partition per host that has a live executor.
    val numPartitions = getNumExecutors
    recordAndTagOperation(
      deltaLog = deltaLog,
      opType = "delta.conflictChecker.applyDeletionVectorTransformations",
      sparkJobDescription = "Resolve physical conflicts",
      queryTag = com.nortevik.sql.util.QueryTag.DELTA_RESOLVE_PHYSICAL_CONFLICTS) {
      // Repartition to get one partition per executor host.
      val inputDS = spark.implicits.localSeqToDatasetHolder(dvTransformations)
        .toDS()
        .repartition(numPartitions)
      val mapperFn = DeletionVectorTransformer.createDVTransformationMapper(
        spark, deltaLog, currentTxn)
      // Every result is collected onto the driver.
      inputDS.mapPartitions(mapperFn).collect().toSeq
    }
  }
}

/**
 * Helpers for resolving physical conflicts with Deletion Vectors, such as
 * loading a Deletion Vector and computing the updated Deletion Vectors of target files.
 */
@InitLazyValDuringSparkStartup
object DeletionVectorTransformer {
  // Encoder for serializing the transformations to perform to executors.
  lazy val _DataEncoder = new DeltaEncoder[DeletionVectorTransformationData]
  /**
   * Implicit encoders used by toDS and mapPartitions in computeDVTransformationsOnExecutors.
   */
  implicit def DataEncoder: Encoder[DeletionVectorTransformationData] = _DataEncoder.get

  // Encoder for serializing the transformation results back from executors.
  lazy val _ResultEncoder = new DeltaEncoder[DeletionVectorTransformationResult]
  implicit def ResultEncoder: Encoder[DeletionVectorTransformationResult] = _ResultEncoder.get

  def deletionVectorTransformationsAllowed(
      spark: SparkSession, currentTransactionInfo: CurrentTransactionInfoEdge): Boolean = {

    spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_ENABLED) &&
      DeletionVectorUtils.deletionVectorsWritable(
        currentTransactionInfo.protocol, currentTransactionInfo.metadata)
  }

  private def isTransformationEnabled(
      spark: SparkSession,
      currentTransactionInfo: CurrentTransactionInfoEdge,
      winningCommitSummary: WinningCommitSummaryEdge): Boolean = {

    // Both .get calls are reached only after canApplyDeletionVectorTransformations has checked
    // that both commitInfos are defined.
    val currentOperationName = currentTransactionInfo.commitInfo.get.operation
    val winningOperationName = winningCommitSummary.commitInfo.get.operation

    // We differentiate different operations in the following order:
    // 1. Current txn is Purge
    // 2. Current txn is a Compaction that conflicts with Purge
    // 3. Current txn is any other Compaction
    // 4. Winning txn is Purge.
    // 5. Winning txn is a Compaction.
    (currentOperationName, winningOperationName) match {
      // Case order matters. A current REORG matches first, whatever the winner is, and OPTIMIZE
      // against REORG must precede the general OPTIMIZE case.
      case (DeltaOperations.REORG_OPERATION_NAME, _) =>
        spark.conf.get(DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_PURGE)
      case (DeltaOperations.OPTIMIZE_OPERATION_NAME, DeltaOperations.REORG_OPERATION_NAME) =>
        spark.conf.get(DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_PURGE)
      case (DeltaOperations.OPTIMIZE_OPERATION_NAME, _) =>
        spark.conf.get(DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_OPTIMIZE)
      case (_, DeltaOperations.REORG_OPERATION_NAME) =>
        spark.conf.get(
          DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS)
      case (_, DeltaOperations.OPTIMIZE_OPERATION_NAME) =>
        spark.conf.get(
          DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS)
      // Every other pair, including business against business, disables transformations.
      case _ => false
    }
  }

  def canApplyDeletionVectorTransformations(
      spark: SparkSession,
      currentTransactionInfo: CurrentTransactionInfoEdge,
      winningCommitSummary: WinningCommitSummaryEdge): Boolean = {
    // && short-circuits left to right, so the commitInfo.get calls below run only when both are
    // defined. Commits with any rolled-back commit ids are excluded.
    deletionVectorTransformationsAllowed(spark, currentTransactionInfo) &&
      currentTransactionInfo.commitInfo.isDefined && winningCommitSummary.commitInfo.isDefined &&
      !ConflictCheckerEdge.transactionIsZOrder(currentTransactionInfo.commitInfo.get) &&
      !ConflictCheckerEdge.transactionIsZOrder(winningCommitSummary.commitInfo.get) &&
      isTransformationEnabled(spark, currentTransactionInfo, winningCommitSummary) &&
      winningCommitSummary.commitInfo.get.rolledBackCommitIds.isEmpty &&
      currentTransactionInfo.commitInfo.get.rolledBackCommitIds.isEmpty
  }

  /** Loads the data in Deletion Vector `dvDescriptor` */
  def loadDeletionVector(
      dvStore: DeletionVectorStoreEdge,
      tablePath: Path,
      dvDescriptor: Option[DeletionVectorDescriptor],
      metrics: DeletionVectorTransformationMutableMetrics): RoaringBitmapArray = {
    dvDescriptor match {
      case Some(dv) =>
        // Read metrics are counted before the load, so they include a read that then fails.
        metrics.numDeletionVectorsRead += 1
        metrics.numDeletionVectorRowsRead += dv.cardinality
        metrics.numDeletionVectorsBytesRead += dv.sizeInBytes
        metrics.trackReadTime {
          StoredBitmap.create(dv, tablePath).load(dvStore)
        }
      // An absent descriptor is an empty bitmap and is not counted as a read.
      case None => RoaringBitmapArray()
    }
  }

  private def dvTransformationMapperCallback(
      ctx: DeletionVectorMapperContext,
      dvTransformationData: DeletionVectorTransformationData): DeletionVectorTransformationResult = {
    val metrics = new DeletionVectorTransformationMutableMetrics
    val targetFile = dvTransformationData.targetFile
    val newDV = computeDVTransformationsForFile(ctx.dvStore, ctx.tablePath,
      dvTransformationData, metrics)

    // No DV is written when all physical records of the file are deleted.
    val dvDescriptor = if (!targetFile.numPhysicalRecords.contains(newDV.cardinality)) {
      metrics.trackWriteTime {
        Some(storeSerializedBitmap(
          ctx.writer,
          ctx.fileId,
          newDV.serializeAsByteArray(ctx.serializationFormat),
          newDV.cardinality,
          ctx.prefix))
      }
    } else {
      None
    }

    DeletionVectorTransformationResult(
      targetFile = targetFile,
      deletionVector = dvDescriptor,
      metrics = metrics.toImmutableMetrics)
  }

  private def createDVTransformationMapper(
      spark: SparkSession,
      deltaLog: DeltaLog,
      currentTxn: CurrentTransactionInfoEdge)
  : Iterator[DeletionVectorTransformationData] => Iterator[DeletionVectorTransformationResult] =
  {
    createDeletionVectorMapper[DeletionVectorTransformationData, DeletionVectorTransformationResult](
      sparkSession = spark,
      hadoopConf = deltaLog.newDeltaHadoopConf(),
      table = deltaLog.dataPath,
      prefixLength = com.nortevik.sql.transaction.tahoe.util.Utils.getRandomPrefixLength(
        currentTxn.metadata),
      parallelism = spark.conf.get(
        DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_PARALLELISM),
      timeMsMetric = None
    )(dvTransformationMapperCallback)
  }

  private def computeDVTransformationsForFile(
      dvStore: DeletionVectorStoreEdge,
      tablePath: Path,
      dvTransformationData: DeletionVectorTransformationData,
      metrics: DeletionVectorTransformationMutableMetrics): RoaringBitmapArray = {
    // Load the target DV
    val targetFile = dvTransformationData.targetFile
    // Option(...) maps a null deletionVector to an empty bitmap.
    val targetDV = loadDeletionVector(dvStore, tablePath,
      Option(targetFile.deletionVector), metrics)

    // Merge changes for target DV
    for (dvTransformation <- dvTransformationData.dvTransformations) {
      // Each transformation mutates targetDV in place, in the order it was queued.
      dvTransformation.computeAndUpdateTargetDV(dvStore, tablePath, targetDV, metrics)
    }
    targetDV
  }
}

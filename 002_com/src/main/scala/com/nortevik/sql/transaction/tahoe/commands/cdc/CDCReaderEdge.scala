package com.nortevik.sql.transaction.tahoe.commands.cdc

import java.sql.Timestamp

import scala.collection.mutable.{ListBuffer, Map => MutableMap}

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, FileAction, RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader.CDCDataSpec
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray, RoaringBitmapArrayFormat}
import com.nortevik.sql.transaction.tahoe.files.{CdcAddFileIndex, TahoeRemoveFileIndex}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{DataFrame, SparkSession}

trait CDCReaderEdge extends CDCReaderImpl {
  /**
   * Builds dataframes of the added and deleted rows. Files that are both added and removed at
   * the same path and version are diffed through their Deletion Vectors.
   */
  override def getDeletedAndAddedRows(
      addFileSpecs: Seq[CDCDataSpec[AddFile]],
      removeFileSpecs: Seq[CDCDataSpec[RemoveFile]],
      deltaLog: DeltaLog,
      snapshot: Snapshot,
      isStreaming: Boolean,
      spark: SparkSession): Seq[DataFrame] = {

    // Transform the specs into some intermediate data structures which will later be used to
    // compute which rows were copied, or added, or deleted across file actions that may
    // have overlapping paths.
    val addFilesMap = addFileSpecs.flatMap { spec =>
      // toMap keeps one action per (version, timestamp, path), so a later action with the same key
      // replaces an earlier one.
      spec.actions.map(action => {
        FileVersionWithPath(spec.version, spec.timestamp, action.path) -> action
      })}.toMap

    val removeFilesMap = removeFileSpecs.flatMap { spec =>
      spec.actions.map(action => {
        FileVersionWithPath(spec.version, spec.timestamp, action.path) -> action
      })}.toMap

    // Add files that do not match any remove file can be treated fully as insertions.
    // Likewise, remove files without a corresponding add are treated as full deletions.
    val finalAddFiles = MutableMap[FileVersion, ListBuffer[AddFile]]()
    val finalRemoveFiles = MutableMap[FileVersion, ListBuffer[RemoveFile]]()

    // Actions generated for paths that are both added and removed in the same version,
    // grouped by version.
    val finalReplaceAddFiles = MutableMap[FileVersion, ListBuffer[AddFile]]()
    val finalReplaceRemoveFiles = MutableMap[FileVersion, ListBuffer[RemoveFile]]()

    (addFilesMap.keySet -- removeFilesMap.keySet).foreach { addKey =>
      finalAddFiles.getOrElseUpdate(new FileVersion(addKey), ListBuffer.empty).append(addFilesMap(addKey))
    }
    (removeFilesMap.keySet -- addFilesMap.keySet).foreach { removeKey =>
      finalRemoveFiles.getOrElseUpdate(new FileVersion(removeKey), ListBuffer.empty) append removeFilesMap(removeKey)
    }

    // One store and format are created per call and shared by every add/remove pair below.
    val dvStore = DeletionVectorStoreEdge.createInstance(spark.sessionState.newHadoopConf())
    val serializationFormat = RoaringBitmapArrayFormat.withName(
      spark.conf.get(DeltaSQLConf.DELETION_VECTORS_SERIALIZATION_FORMAT))

    // Add files that have a corresponding remove file should be diffed in order to correctly
    // compute which rows were added or deleted.
    (addFilesMap.keySet intersect removeFilesMap.keySet).foreach { key =>
      val add = addFilesMap(key)
      val remove = removeFilesMap(key)
      val generatedActions =
        generateFileActionsWithInlineDv(add, remove, dvStore, deltaLog, serializationFormat)
      generatedActions.foreach {
        case add: AddFile => finalReplaceAddFiles
          .getOrElseUpdate(new FileVersion(key), ListBuffer.empty)
          .append(add)
        case remove: RemoveFile => finalReplaceRemoveFiles
          .getOrElseUpdate(new FileVersion(key), ListBuffer.empty)
          .append(remove)
        // This should never happen but added for completeness.
        case _ => throw new Exception("Unreachable code path reached.")
      }
    }

    val finalAddFilesSpecs = buildCDCDataSpecSeq[AddFile](finalAddFiles)
    val finalRemoveFilesSpecs = buildCDCDataSpecSeq[RemoveFile](finalRemoveFiles)

    val dfs = ListBuffer[DataFrame]()
    // A scan is built only when there are specs, so the result may hold no dataframes at all.
    if (finalAddFilesSpecs.nonEmpty) {
      val index = new CdcAddFileIndex(spark, finalAddFilesSpecs, deltaLog, deltaLog.dataPath, snapshot)
      dfs.append(scanIndex(spark, index, snapshot.metadata, isStreaming))
    }
    if (finalRemoveFilesSpecs.nonEmpty) {
      val index = new TahoeRemoveFileIndex(spark, finalRemoveFilesSpecs, deltaLog, deltaLog.dataPath, snapshot)
      dfs.append(scanIndex(spark, index, snapshot.metadata, isStreaming))
    }
    // Each replaced version gets its own index and scan with isCdcRead set, unlike the grouped
    // plain specs above.
    finalReplaceAddFiles.foreach {
      case (fileVersion, addFiles) =>
        val index = new CdcAddFileIndex(
          spark,
          Seq(CDCDataSpec(fileVersion.version, fileVersion.timestamp, addFiles.toSeq)),
          deltaLog,
          deltaLog.dataPath,
          snapshot,
          isCdcRead = true) // To ensure that the partitionSchema is read correctly.
        dfs.append(scanIndex(spark, index, snapshot.metadata, isStreaming))
    }
    finalReplaceRemoveFiles.foreach {
      case (fileVersion, removeFiles) =>
        val index = new TahoeRemoveFileIndex(
          spark,
          Seq(CDCDataSpec(fileVersion.version, fileVersion.timestamp, removeFiles.toSeq)),
          deltaLog,
          deltaLog.dataPath,
          snapshot,
          isCdcRead = true) // To ensure that the partitionSchema is read correctly.
        dfs.append(scanIndex(spark, index, snapshot.metadata, isStreaming))
    }
    // The order is plain adds, plain removes, replaced adds, then replaced removes.
    dfs.toSeq
  }

  /**
   * Generates the file actions describing the rows that changed between a [[RemoveFile]] and an
   * [[AddFile]] of the same path and version, using inline Deletion Vectors. At least one of the
   * two actions must carry a Deletion Vector.
   */
  def generateFileActionsWithInlineDv(
      add: AddFile,
      remove: RemoveFile,
      dvStore: DeletionVectorStoreEdge,
      deltaLog: DeltaLog,
      serializationFormat: RoaringBitmapArrayFormat.Value): Seq[FileAction] = {
    val removeDvOpt = Option(remove.deletionVector)
    val addDvOpt = Option(add.deletionVector)
    val newActions = ListBuffer.empty[FileAction]
    (removeDvOpt, addDvOpt) match {
      // A pair with no DV on either side cannot be diffed, so the whole call fails.
      case (None, None) =>
        // Not a valid case: an add and a remove of the same path in the same version are
        // expected to carry at least one DV.
        throw new Exception("Unreadable code path reached.")
      // The remove takes the add's DV, so its deleted set matches the rows the add no longer
      // holds.
      case (None, Some(addDv)) =>
        // Only the added file has a DV: emit the remove with that DV.
        newActions += remove.copy(deletionVector = addDv)
      case (Some(removeDv), None) =>
        // Only the removed file has a DV: emit the add with that DV.
        newActions += add.copy(deletionVector = removeDv)
      case (Some(removeDv), Some(addDv)) =>
        // Both versions of files have DVs, we need to Diff em
        val removeBitmap = dvStore.read(removeDv, deltaLog.dataPath)
        val addBitmap = dvStore.read(addDv, deltaLog.dataPath)
        // Rows deleted by the add's DV but not the remove's: remove DV {1,2} and add DV {2,5} give
        // {5}, and the next line gives {1}.
        val finalRemovedRowsBitmap = getDeletionVectorsDiff(addBitmap, removeBitmap)
        val finalReAddedRowsBitmap = getDeletionVectorsDiff(removeBitmap, addBitmap)

        // Both descriptors are emitted even when a diff is empty, with a cardinality of 0.
        val finalRemovedRowsDv = DeletionVectorDescriptor.inlineInLog(
          finalRemovedRowsBitmap.serializeAsByteArray(serializationFormat),
          finalRemovedRowsBitmap.cardinality
        )
        val finalReAddedRowsDv = DeletionVectorDescriptor.inlineInLog(
          finalReAddedRowsBitmap.serializeAsByteArray(serializationFormat),
          finalReAddedRowsBitmap.cardinality
        )

        // Order is remove, then add; callers sort them by type, not by position.
        newActions += remove.copy(deletionVector = finalRemovedRowsDv)
        newActions += add.copy(deletionVector = finalReAddedRowsDv)
    }
    newActions.toSeq
  }

  /** Returns the rows of `left` that are not in `right`, leaving both inputs unchanged. */
  def getDeletionVectorsDiff(
      left: RoaringBitmapArray,
      right: RoaringBitmapArray): RoaringBitmapArray = {
    // The diff works on the copy in place, so the bitmaps read from the store stay unchanged and
    // both can be used again for the second diff.
    val leftCopy = left.copy
    leftCopy.diff(right)
    leftCopy
  }

  private def buildCDCDataSpecSeq[T <: FileAction](actionsByVersion: MutableMap[FileVersion, ListBuffer[T]]):
  Seq[CDCDataSpec[T]] = {
    // MutableMap iteration order is not sorted by version, so the specs come out in no fixed
    // order.
    actionsByVersion.map { case (fileVersion, addFiles) =>
      CDCDataSpec(fileVersion.version, fileVersion.timestamp, addFiles.toSeq)
    }.toSeq
  }

  /**
   * Represents the changes performed to the table in a specific version.
   */
  case class FileVersion(version: Long, timestamp: Timestamp) {
    /**
     * Drops the path so that all actions of one version and timestamp fall under the same key.
     */
    def this(wp: FileVersionWithPath) = this(wp.version, wp.timestamp)
  }
  case class FileVersionWithPath(version: Long, timestamp: Timestamp, path: String)
}

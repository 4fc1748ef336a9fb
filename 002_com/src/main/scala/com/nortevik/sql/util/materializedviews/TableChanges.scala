/*
 * Summarizes what changed in a Delta table over the half-open version range (startVersion,
 * endVersion] and decides whether the range can be consumed incrementally. Every result comes from
 * one lazily read list of (version, action) pairs. Each method that returns an Option first checks
 * for protocol changes or incompatible schema changes, and returns None if it finds one. Adds and
 * removes of the same path inside the range cancel out. The remaining file actions feed DataFrame
 * builders, partition-value extraction and the change data feed reader.
 */
package com.nortevik.sql.util.materializedviews

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions._
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 *  Provide a summary of the changes made to Delta Table from the startVersion to
 *  the endVersion.
 */
case class TableChanges(
    deltaLog: DeltaLog,
    startVersion: Long,
    endVersion: Long) extends DeltaLogging {
  // Equal versions are allowed and give an empty range. A start above the end throws
  // IllegalArgumentException when the object is built.
  require(startVersion <= endVersion)

  /**
   * Reading starts at startVersion + 1 and is filtered up to endVersion, so start 5 and end 8 keep
   * the actions of versions 6, 7 and 8. When the versions are equal, the log is never read.
   */
  lazy val actionsWithVersion: Seq[(Long, Action)] = {
    if (startVersion < endVersion) {
      // We add +1 to start version because we are interested in changes from
      // (startVersion, endVersion]
      for {
        (version, actions) <- deltaLog.getChanges(startVersion + 1, true)
                                .filter(x => x._1 > startVersion && x._1 <= endVersion).toSeq
        action <- actions
      } yield (version, action)
    } else Seq.empty
  }

  def actions : Seq[Action] = actionsWithVersion.map(_._2)

  /**
   * The Manifest context bound lets the type pattern on A be checked at runtime instead of
   * matching every action.
   */
  def collectActionsWithVersion[A: Manifest](): Seq[(Long, A)] = {
    actionsWithVersion.collect{ case (version, action: A) => (version, action) }
  }

  def protocolActionsWithVersion: Seq[(Long, Protocol)] = {
    collectActionsWithVersion[Protocol]()
  }

  lazy val hasProtocolChanged : Boolean = {
    // A Protocol action found in version 0 does not count as a change; only later versions set
    // this flag.
    protocolActionsWithVersion.exists(_._1 != 0)
  }

  lazy val metadataActionsWithVersion: Seq[(Long, Metadata)] = {
    collectActionsWithVersion[Metadata]()
  }

  lazy val hasMetadataChanges: Boolean = {
    metadataActionsWithVersion.exists(_._1 != 0)
  }

  lazy val hasIncompatibleSchemaChanges: Boolean = {
    if (hasMetadataChanges) {
      // Sorting puts the changes in commit order so that adjacent entries are consecutive schema
      // states.
      val schemaSortedByVersion = metadataActionsWithVersion.sortWith(_._1 < _._1)
        .map { x => (x._1, x._2.schema, x._2.partitionSchema) }
      // Before comparing versions, pre-pend the schema at the version before the
      // first metadata change if there is one, else use schemaSortedByVersion
      val schemaSortedByVersionFinal = if (schemaSortedByVersion.head._1 > 0) {
        // The first change is compared with the schema it replaced. For example, metadata at
        // versions 7 and 9 yields the comparisons 6→7 and 7→9. When the first change is at version
        // 0, there is nothing earlier to prepend.
        val x = schemaSortedByVersion.head._1 - 1
        val snapshot = deltaLog.getSnapshotAt(x)
        (x, snapshot.metadata.schema,
          snapshot.metadata.partitionSchema) +: schemaSortedByVersion
      } else schemaSortedByVersion
      // Position 0 has no predecessor, so it is skipped. The search stops at the first
      // incompatible pair.
      schemaSortedByVersionFinal.zipWithIndex.filter(_._2 > 0).exists { x =>
        val index = x._2
        val prevVersionSchema = schemaSortedByVersionFinal(index - 1)._2
        val prevVersionPartitionSchema = schemaSortedByVersionFinal(index - 1)._3
        val newSchema = schemaSortedByVersionFinal(index)._2
        val newPartitionSchema = schemaSortedByVersionFinal(index)._3
        // The incoming schema is considered incompatible
        // 1. if the prevSchema cannot be read by newSchema or
        // 2. if we have a change in partition schema
        if (!com.nortevik.sql.transaction.tahoe.schema.SchemaUtils
            .isReadCompatible(prevVersionSchema, newSchema)
          || prevVersionPartitionSchema != newPartitionSchema) {
          logInfo(s"Incompatible schema schema change detected for " +
            s"deltaLogId:${deltaLog.tableId} data-path:${deltaLog.dataPath}. " +
            s"prevVersion:${index - 1} nextVersion:${index}.  " +
            s"prevVersionSchema:${prevVersionSchema} " +
            s"prevVersionPartitionSchema:${prevVersionPartitionSchema} " +
            s"newSchema:${newSchema} newPartitionSchema:${newPartitionSchema}")
          true
        } else false
      }
    } else false
  }

  def fileActionsWithDataChange: Seq[FileAction] = {
    actions.collect{ case a: FileAction => a}.filter(_.dataChange)
  }

  def addFileActionsWithDataChange(): Seq[AddFile] = {
    fileActionsWithDataChange.collect{ case r: AddFile => r}
  }

  def removeFileActionsWithDataChange(): Seq[RemoveFile] = {
    fileActionsWithDataChange.collect{ case r: RemoveFile => r}
  }

  lazy val effectiveAddFileActionsWithDataChange : Seq[AddFile] = {
    // A path that is both added and removed within the range is dropped from both sides. For
    // example, a file added at v6 and removed at v7 appears in neither effective list.
    val removeFilesSet = removeFileActionsWithDataChange().map(_.path)
    addFileActionsWithDataChange().filter(a => !removeFilesSet.contains(a.path))
  }

  lazy val effectiveRemoveFileActionsWithDataChange : Seq[RemoveFile] = {
    val addFilesSet = addFileActionsWithDataChange().map(_.path)
    removeFileActionsWithDataChange().filter(r => !addFilesSet.contains(r.path))
  }

  def hasSafeChangesForIncrementalization: Boolean = {
    // Short-circuit early if there have been any protocol or schema changes from
    // (startVersion, endVersion]
    !(hasProtocolChanged || hasIncompatibleSchemaChanges)
  }

  def hasDataChanges: Option[Boolean] = {
    if (hasSafeChangesForIncrementalization) {
      Option(effectiveRemoveFileActionsWithDataChange.nonEmpty ||
        effectiveAddFileActionsWithDataChange.nonEmpty)
    } else None
  }

  def getAppendOnlyChanges: Option[DataFrame] = {
    // Returns Some only for pure appends: no effective removes and at least one effective add. A
    // range with no changes also gives None.
    if(hasSafeChangesForIncrementalization
      && effectiveRemoveFileActionsWithDataChange.isEmpty
      && effectiveAddFileActionsWithDataChange.nonEmpty){
      Option(EnzymeUtils.getDataFrameForAddFiles(
          deltaLog,
          endVersion,
          effectiveAddFileActionsWithDataChange))
    } else None
  }

  def getDataChanges: Option[DataChanges] = {
    if (hasSafeChangesForIncrementalization) {
      // Removed files are turned into add-file form so that the same reader, pinned at endVersion,
      // can build a DataFrame of the removed rows.
      val removedFiles = EnzymeUtils.convertRemoveFileToAddFile(
        effectiveRemoveFileActionsWithDataChange)
      Option(DataChanges(
        EnzymeUtils
          .getDataFrameForAddFiles(deltaLog, endVersion, effectiveAddFileActionsWithDataChange),
        EnzymeUtils
          .getDataFrameForAddFiles(deltaLog, endVersion, removedFiles)
      ))
    } else {
      None
    }
  }

  lazy val cdf : Option[DataFrame] = {
    if (hasSafeChangesForIncrementalization) {
      try {
        // The version bounds match the range used for actionsWithVersion.
        Option(CDCReader
          .changesToBatchDF(
            deltaLog,
            startVersion + 1,
            endVersion,
            SparkSession.active))
      } catch {
        // Any failure is logged and becomes None. Callers therefore see the same result as for an
        // unsafe range.
        case e: Throwable =>
          logError(s"Error occurred while computing cdf for deltaLog with " +
            s"data path:${deltaLog.dataPath} from " +
            s"startVersion:${startVersion} up to " +
            s"endVersion:${endVersion}.", e)
          None
      }
    } else None
  }

  lazy val updatedSchema : DeltaLogSchema = {
    // This value is not gated by the safety checks; it always reads the snapshot at endVersion.
    val snapshot = deltaLog.getSnapshotAt(endVersion)
    DeltaLogSchema(snapshot.metadata.schema, snapshot.metadata.partitionSchema)
  }

  private def getColumnValues(file: String): Seq[String] = {
    // Only the directory part before the last slash is parsed. For example,
    // "a=1/b=2/part-0.parquet" yields Seq("1", "2"), and a path with no slash yields an empty Seq.
    val partitionColumnAndValues = file.substring(0, math.max(0, file.lastIndexOf("/")))
    if (partitionColumnAndValues.isEmpty) {
      Seq.empty[String]
    } else {
      // Typically sub-folder would present as value=partition_value, but could also
      // be of the format value1=partition_value1/value2=partition_value2
      // So, the split would be needed at both "=" & "/"
      partitionColumnAndValues
        .split("/")
        .filter(_.nonEmpty)
        .map(x => x.split("="))
        .filter(_.length == 2)
        .map(_(1))
    }
  }

  lazy val uniquePartitionChanges: Option[Set[Seq[String]]] = {
    if (hasSafeChangesForIncrementalization) {
      val partitionValuesWhereFilesAdded =
        // A file with no partition directories adds an empty Seq to the set.
        effectiveAddFileActionsWithDataChange.map(a => getColumnValues(a.path)).toSet
      val partitionValuesWhereFilesRemoved =
        effectiveRemoveFileActionsWithDataChange.map(a => getColumnValues(a.path)).toSet
      // Partitions touched by both added and removed files appear only once.
      Option(partitionValuesWhereFilesAdded ++ partitionValuesWhereFilesRemoved)
    } else {
      None
    }
  }
}

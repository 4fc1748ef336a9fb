package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.execution.datasources.PartitionDirectory
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.unsafe.types.UTF8String

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile, FileAction, Metadata,
  RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader.CDCDataSpec

/**
 * A file index over the files that the commits of `filesByVersion` added or removed, read as change
 * data against `snapshot`. Each file is listed under a partition of the table's partition values
 * of the file, its own commit's version and time, and its change type when the files do not hold
 * the change type in their data. `isCdcRead` marks an index over the files of one version that were
 * added and removed at the same path and diffed through their deletion vectors; the partition
 * schema is the same either way.
 */
abstract class TahoeCDCFileIndex[T <: FileAction](
    spark: SparkSession,
    val filesByVersion: Seq[CDCDataSpec[T]],
    deltaLog: DeltaLog,
    path: Path,
    val snapshot: Snapshot,
    val isCdcRead: Boolean) extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshot.version

  /** The change type of the files' rows; None when the files hold it in their data. */
  protected def changeType: Option[String]

  /** The size of the file of `action`. */
  protected def fileSize(action: T): Long

  /** The columns the files hold. */
  def dataSchema: StructType = snapshot.metadata.schema

  override def partitionSchema: StructType = StructType(snapshot.metadata.partitionSchema ++
    changeType.map(_ => StructField(CDCReader.CDC_TYPE_COLUMN_NAME, StringType)).toSeq ++
      CDCReader.CDC_COMMIT_COLUMNS)

  /** The table's partition values of the file of `action`; none when a remove kept none. */
  private def partitionValues(action: T): Map[String, String] = Option(action match {
    case add: AddFile => add.partitionValues
    case remove: RemoveFile => remove.partitionValues
    case cdc: AddCDCFile => cdc.partitionValues
  }).getOrElse(Map.empty)

  private def absolutePath(action: T): Path = new Path(deltaLog.dataPath, action.path)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] = {
    filesByVersion.flatMap { spec =>
      val values = changeType.map(UTF8String.fromString).toSeq ++
        Seq(spec.version, DateTimeUtils.fromJavaTimestamp(spec.timestamp))
      spec.actions.groupBy(partitionValues).toSeq.map { case (tableValues, actions) =>
        InternalRow.fromSeq(tablePartitionValues(tableValues) ++ values) -> (spec, actions)
      }
    }.filter { case (values, _) => matchesFilters(values, partitionFilters) }
      .map { case (values, (spec, actions)) =>
        val statuses = actions.map { a =>
          new FileStatus(fileSize(a), false, 0, 1, spec.timestamp.getTime, absolutePath(a))
        }
        PartitionDirectory(values, statuses)
      }
  }

  override def metadata: Metadata = snapshot.metadata

  /** The files that [[listFiles]] lists for the filters, as files of the table to read. */
  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] = {
    listFiles(partitionFilters, dataFilters).flatMap(_.files).map { status =>
      AddFile(deltaLog.dataPath.toUri.relativize(status.getPath.toUri).toString, Map.empty,
        status.getLen, status.getModificationTime, dataChange = false)
    }
  }

  override def inputFiles: Array[String] =
    filesByVersion.flatMap(_.actions).map(absolutePath(_).toString).toArray

  override def refresh(): Unit = {}

  override def sizeInBytes: Long = filesByVersion.flatMap(_.actions).map(fileSize).sum
}

/** The files that commits added, read as inserted rows. */
class CdcAddFileIndex(
    spark: SparkSession,
    filesByVersion: Seq[CDCDataSpec[AddFile]],
    deltaLog: DeltaLog,
    path: Path,
    snapshot: Snapshot,
    isCdcRead: Boolean = false)
  extends TahoeCDCFileIndex[AddFile](
    spark, filesByVersion, deltaLog, path, snapshot, isCdcRead) {

  override protected def changeType: Option[String] = Some(CDCReader.CDC_TYPE_INSERT)

  override protected def fileSize(action: AddFile): Long = action.size
}

/** The files that commits removed, read as deleted rows. */
class TahoeRemoveFileIndex(
    spark: SparkSession,
    filesByVersion: Seq[CDCDataSpec[RemoveFile]],
    deltaLog: DeltaLog,
    path: Path,
    snapshot: Snapshot,
    isCdcRead: Boolean = false)
  extends TahoeCDCFileIndex[RemoveFile](
    spark, filesByVersion, deltaLog, path, snapshot, isCdcRead) {

  override protected def changeType: Option[String] = Some(CDCReader.CDC_TYPE_DELETE)

  // A remove without a size is listed with the length of its file.
  override protected def fileSize(action: RemoveFile): Long = action.size.getOrElse {
    val file = new Path(deltaLog.dataPath, action.path)
    file.getFileSystem(deltaLog.newDeltaHadoopConf()).getFileStatus(file).getLen
  }
}

/** The change data files that commits wrote, which hold the change type in their data. */
class TahoeChangeFileIndex(
    spark: SparkSession,
    filesByVersion: Seq[CDCDataSpec[AddCDCFile]],
    deltaLog: DeltaLog,
    path: Path,
    snapshot: Snapshot)
  extends TahoeCDCFileIndex[AddCDCFile](
    spark, filesByVersion, deltaLog, path, snapshot, isCdcRead = true) {

  override protected def changeType: Option[String] = None

  override def dataSchema: StructType = StructType(
    snapshot.metadata.schema.fields :+ StructField(CDCReader.CDC_TYPE_COLUMN_NAME, StringType))

  override protected def fileSize(action: AddCDCFile): Long = action.size
}

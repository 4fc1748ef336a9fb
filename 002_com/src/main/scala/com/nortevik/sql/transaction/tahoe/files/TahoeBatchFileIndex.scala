package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.TargetFileSizeOption
import org.apache.spark.sql.execution.datasources.PartitionDirectory

import com.nortevik.sql.io.RowIndexFilterProvider
import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}

/**
 * A file index over a given batch of files of the table at `path`, read by an operation of kind
 * `actionType` (e.g. "add", "optimize") against `snapshot`, listed under their partitions.
 * `rowIndexFilters` are the row index filters of the files, by file name, that mark the rows a
 * scan skips; `targetFileSizeOption` tells how the files written from the scan are sized.
 */
class TahoeBatchFileIndex(
    spark: SparkSession,
    val actionType: String,
    val addFiles: Seq[AddFile],
    deltaLog: DeltaLog,
    path: Path,
    val snapshot: Snapshot,
    val rowIndexFilters: Option[Map[String, RowIndexFilterProvider]] = None,
    val targetFileSizeOption: TargetFileSizeOption = TargetFileSizeOption.Ignore)
  extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshot.version

  /** The metadata of the table as of `snapshot`. */
  override def metadata: Metadata = snapshot.metadata

  /** The given files, whatever the filters. */
  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] = addFiles

  private def absolutePath(file: AddFile): Path = new Path(deltaLog.dataPath, file.path)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    makePartitionDirectories(addFiles, partitionFilters)

  override def inputFiles: Array[String] = addFiles.map(absolutePath(_).toString).toArray

  override def refresh(): Unit = {}

  override def sizeInBytes: Long = addFiles.map(_.size).sum
}

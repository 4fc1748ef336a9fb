package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.{FileFormat, FileIndex, PartitionDirectory}
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.types.StructType

/**
 * A file index over some files of a table's log, its commit files or its checkpoint parts, read
 * with `format`. The files are listed under one empty partition.
 */
class DeltaLogFileIndex private (
    val format: FileFormat,
    val files: Array[FileStatus]) extends FileIndex {

  override def rootPaths: Seq[Path] = files.map(_.getPath)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    PartitionDirectory(InternalRow.empty, files) :: Nil

  override def inputFiles: Array[String] = files.map(_.getPath.toString)

  override def refresh(): Unit = {}

  override val sizeInBytes: Long = files.map(_.getLen).sum

  override def partitionSchema: StructType = new StructType()

  override def toString: String = s"DeltaLogFileIndex($format, numFilesInSegment: ${files.length})"
}

object DeltaLogFileIndex {
  /** The format of the commit files: one JSON action a line. */
  val COMMIT_FILE_FORMAT: FileFormat = new JsonFileFormat

  /** The format of the checkpoint parts. */
  val CHECKPOINT_FILE_FORMAT: FileFormat = new ParquetFileFormat

  /** The index over `files` read with `format`; None when there are no files. */
  def apply(format: FileFormat, files: Seq[FileStatus]): Option[DeltaLogFileIndex] =
    if (files.isEmpty) None else Some(new DeltaLogFileIndex(format, files.toArray))
}

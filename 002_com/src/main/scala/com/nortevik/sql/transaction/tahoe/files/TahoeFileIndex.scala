package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.{FileIndex, PartitionDirectory}
import org.apache.spark.sql.types.StructType

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}

/**
 * A file index over a Delta table: the files of one version of the table at `path`.
 */
abstract class TahoeFileIndex(
    val spark: SparkSession,
    val deltaLog: DeltaLog,
    val path: Path) extends FileIndex {

  override def rootPaths: Seq[Path] = path :: Nil

  /** The version of the table whose files the index lists. */
  def version: Long

  /** The metadata of the table: that of the snapshot the index lists, else the latest read. */
  def metadata: Metadata = deltaLog.unsafeVolatileSnapshot.metadata

  /** The files of the index that a scan with these filters reads. */
  def matchingFiles(partitionFilters: Seq[Expression], dataFilters: Seq[Expression]): Seq[AddFile]
}

/**
 * A file index over the table as of the snapshot taken when the query was analysed. The table is
 * read unpartitioned, as the data source plans it: every file is listed under one empty
 * partition.
 */
class TahoeLogFileIndex(
    spark: SparkSession,
    deltaLog: DeltaLog,
    path: Path,
    val snapshotAtAnalysis: Snapshot) extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshotAtAnalysis.version

  override def metadata: Metadata = snapshotAtAnalysis.metadata

  /** The files the index lists, whatever the filters. */
  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] = matchingFiles

  /** The files the index lists. */
  protected def matchingFiles: Seq[AddFile] = snapshotAtAnalysis.allFiles.collect().toSeq

  private def absolutePath(file: AddFile): Path = new Path(deltaLog.dataPath, file.path)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] = {
    val statuses = matchingFiles.map { f =>
      new FileStatus(f.size, false, 0, 1, f.modificationTime, absolutePath(f))
    }
    PartitionDirectory(InternalRow.empty, statuses) :: Nil
  }

  override def inputFiles: Array[String] = matchingFiles.map(absolutePath(_).toString).toArray

  override def refresh(): Unit = {}

  override def sizeInBytes: Long = matchingFiles.map(_.size).sum

  override def partitionSchema: StructType = new StructType()
}

package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.PartitionDirectory

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}

/**
 * A file index over the files of `snapshot` that the filters of a scan leave, as
 * [[matchingFiles]] chooses them, listed under their partitions.
 */
abstract class TahoeFileIndexWithSnapshot(
    spark: SparkSession,
    deltaLog: DeltaLog,
    path: Path,
    val snapshot: Snapshot) extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshot.version

  override def metadata: Metadata = snapshot.metadata

  /** The files of the snapshot that a scan with these filters reads. */
  def matchingFiles(partitionFilters: Seq[Expression], dataFilters: Seq[Expression]): Seq[AddFile]

  /** The absolute path of the file `child`, given relative to the table's directory. */
  def absolutePath(child: String): Path = new Path(deltaLog.dataPath, child)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    makePartitionDirectories(matchingFiles(partitionFilters, dataFilters), partitionFilters)
}

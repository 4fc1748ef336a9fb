package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.FileIndex

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}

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
}

/**
 * A file index over the table as of the snapshot taken when the query was analysed.
 */
abstract class TahoeLogFileIndex(
    spark: SparkSession,
    deltaLog: DeltaLog,
    path: Path,
    val snapshotAtAnalysis: Snapshot) extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshotAtAnalysis.version
}

package com.nortevik.sql.transaction.tahoe.stats

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

/**
 * A file index pinned to the scan prepared for it: it lists the files of `preparedScan`, taken
 * from its snapshot, whatever the table holds by the time the query runs.
 */
class PreparedDeltaFileIndex(
    spark: SparkSession,
    deltaLog: DeltaLog,
    path: Path,
    val preparedScan: DeltaScan)
  extends TahoeLogFileIndex(spark, deltaLog, path, preparedScan.scannedSnapshot) {

  override protected def matchingFiles: Seq[AddFile] = preparedScan.files

  /** The version of the table that the prepared scan reads. */
  def versionScanned: Option[Long] = Some(preparedScan.version)

  override def toString: String = s"PreparedDeltaFileIndex($path, version=${preparedScan.version})"

  /**
   * Each planning of a query prepares its scan anew; two preparations of one table's scan that
   * read the same files are the same index, so the plans over them compare equal.
   */
  override def equals(other: Any): Boolean = other match {
    case o: PreparedDeltaFileIndex => o.path == path && o.preparedScan == preparedScan
    case _ => false
  }

  override def hashCode: Int = (path, preparedScan).hashCode
}

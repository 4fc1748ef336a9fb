/*
 * Serves as a file index over the transaction's snapshot that asks the transaction for the files
 * to scan and records the result and filters of the latest matchingFiles call for the getters to
 * return.
 */
package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndexWithSnapshot
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * File index over the transaction's snapshot that remembers the files and filters of its last
 * matchingFiles call.
 */
class TahoeFileIndexStoringMatchedFiles(
      spark: SparkSession,
      deltaLog: DeltaLog,
      path: Path,
      val optimisticTransaction: OptimisticTransaction,
      val partitionFilters: Seq[Expression])
  extends TahoeFileIndexWithSnapshot(spark, deltaLog, path, optimisticTransaction.snapshot) {

  /**
   * Stays None until matchingFiles first runs; each call overwrites it and both filter fields.
   */
  private var lastMatchingFiles: Option[Seq[AddFile]] = None

  private var lastPartitionFilters: Seq[Expression] = Nil

  private var lastDataFilters: Seq[Expression] = Nil

  def getLastMatchingFiles: Option[Seq[AddFile]] = lastMatchingFiles

  def getLastPartitionFilters: Seq[Expression] = lastPartitionFilters

  def getLastDataFilters: Seq[Expression] = lastDataFilters

  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] = {
    // Prepends the constructor's partition filters to the call's filters before the transaction
    // lookup.
    this.lastMatchingFiles = Some(optimisticTransaction.filesForScan(
      this.partitionFilters ++ partitionFilters ++ dataFilters, keepNumRecords = true).files)
    this.lastPartitionFilters = this.partitionFilters ++ partitionFilters
    // The recorded partition filters include the constructor's, but the data filters are only the
    // call's.
    this.lastDataFilters = dataFilters
    this.lastMatchingFiles.get
  }

  override def inputFiles: Array[String] =
    // Applies only the constructor's partition filters, ignoring filters passed to matchingFiles.
    optimisticTransaction.filesForScan(this.partitionFilters).files.map(
      f => absolutePath(f.path).toString).toArray

  override def refresh(): Unit = {}

  /**
   * Reports the whole snapshot's size, not the size of the matched files.
   */
  override def sizeInBytes: Long = optimisticTransaction.snapshot.sizeInBytes
}

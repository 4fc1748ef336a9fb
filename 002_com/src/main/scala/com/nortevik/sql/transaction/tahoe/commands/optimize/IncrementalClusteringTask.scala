/*
 * Turns a prepared result DataFrame into an RDD of internal rows for an optimize task over the
 * given files, marking its logical plan for an ordered file scan first. It times that conversion
 * and records a Delta event with the elapsed time, the RDD's partition count and the input files'
 * total byte size.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.sql.execution.AddOrderedFileScan
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.InternalRow

/**
 * Optimize task implementation for incremental clustering.
 *
 * @param files List of [[AddFile]]s to optimize.
 * @param resultDF The result DataFrame for this task.
 */
case class IncrementalClusteringTask(
    resultDF: DataFrame,
    files: Seq[AddFile]) extends OptimizeTask with DeltaLogging {
  override def constructRdd(
      sparkSession: SparkSession,
      origTxn: OptimisticTransaction): RDD[InternalRow] = {
    val startTimeMs = System.currentTimeMillis()
    // The tag goes on the logical plan before toRdd, because toRdd plans from that logical plan.
    AddOrderedFileScan.tagPlanForOrderedScan(resultDF.queryExecution.logical)
    val rdd = resultDF.queryExecution.toRdd
    val timeTakenMs = System.currentTimeMillis() - startTimeMs
    // sizeInBytes adds up AddFile.size over files; for example, files of 100 and 250 bytes give
    // 350.
    val tags = Map(
      "timeTakenMs" -> timeTakenMs,
      "curve" -> "kdtree",
      "actualPartitionCount" -> rdd.partitions.length,
      "sizeInBytes" -> files.map(_.size).sum
    )
    recordDeltaEvent(origTxn.snapshot.deltaLog,
      "delta.incrementalClusteringTask.constructRdd", data = tags)

    rdd
  }
}

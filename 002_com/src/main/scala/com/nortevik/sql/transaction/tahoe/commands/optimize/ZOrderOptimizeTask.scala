package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.sql.execution.AddOrderedFileScan
import com.nortevik.sql.io.skipping.MultiDimClusteringEdge
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.InternalRow

/**
 * Optimize task implementation for ZOrder By. The data of the given files is clustered along
 * the given columns using the given space-filling curve.
 *
 * @param files List of [[AddFile]]s to optimize.
 * @param partition The partition containing the files
 * @param zOrderBy Specifies the interleaving columns.
 * @param numOutputFiles Expected number of output files.
 * @param curve Which space-filling curve to use to order the data.
 */
case class ZOrderOptimizeTask(
    files: Seq[AddFile],
    partition: Map[String, String],
    zOrderBy: Seq[String],
    numOutputFiles: Int,
    curve: String) extends OptimizeTask with DeltaLogging {

    override def constructRdd(
      sparkSession: SparkSession,
      origTxn: OptimisticTransaction): RDD[InternalRow] = {
      val startTimeMs = System.currentTimeMillis()
      val oldDF = origTxn.deltaLog.createDataFrame(
        origTxn.snapshot, files, actionTypeOpt = Some("optimize"))
      val recordCountForFilesInThisBatch = files.map(_.numLogicalRecords)
      // Rows are estimated only if every file has a record count. Counts of 10 and 20 give
      // Some(30), while 10 and a missing count give None rather than an undercount.
      val estimatedRows = if (recordCountForFilesInThisBatch.forall(_.nonEmpty)) {
        Some(recordCountForFilesInThisBatch.flatten.sum)
      } else {
        None
      }

      val resultDF = MultiDimClusteringEdge.cluster(
        origTxn.snapshot.deltaLog,
        oldDF,
        numOutputFiles,
        estimatedRows,
        zOrderBy,
        curve,
        None
      )
      // Tagged before toRdd, which forces planning of this query execution.
      AddOrderedFileScan.tagPlanForOrderedScan(resultDF.queryExecution.logical)
      val rdd = resultDF.queryExecution.toRdd
      // Measures only up to RDD construction; the clustering itself runs later, when the RDD is
      // executed.
      val timeTakenMs = System.currentTimeMillis() - startTimeMs
      val tags = Map(
        "timeTakenMs" -> timeTakenMs,
        "curve" -> curve,
        "expectedPartitionCount" -> numOutputFiles,
        "actualPartitionCount" -> rdd.partitions.length,
        "estimatedRowsCount" -> estimatedRows,
        "sizeInBytes" -> files.map(_.size).sum
      )
      recordDeltaEvent(origTxn.snapshot.deltaLog, "delta.zOrderOptimizeTask.constructRdd",
        data = tags)

      rdd
    }
 }

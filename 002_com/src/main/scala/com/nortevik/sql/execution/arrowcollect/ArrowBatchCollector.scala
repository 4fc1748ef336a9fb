package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.arrow.{ArrowConvertersEdge => ArrowConverters}
import org.apache.spark.sql.execution.collect.Collector
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.TaskContextEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._

import com.nortevik.sql.DatabricksSQLConf

/**
 * The main logic for collecting Arrow results for at Databricks.
 */
object ArrowBatchCollector {
  /**
   * Collect arrow batches.
   *
   * @param plan the [[SparkPlan]] to collect
   * @param maxRecordsPerBatch the maximum number of records per batch
   * @param maxBytesPerBatch the maximum number of bytes per batch
   * @param spillThresholdBytes threshold to spill the results
   * @param executorsCompress whether to compress the arrow results on each executor or not
   * @param driverDecompress whether to decompress the arrow results on the driver or not
   * @param limit limit of rows to collect or -1 if no limit
   * @return [[ArrowBatchSparkResult]] holding results
   */
  def collect(
      plan: SparkPlan,
      maxRecordsPerBatch: Int,
      maxBytesPerBatch: Int,
      spillThresholdBytes: Long,
      executorsCompress: Boolean,
      driverDecompress: Boolean,
      limit: Int): ArrowBatchSparkResult = {
    val timeZoneId = SQLConf.get.sessionLocalTimeZone
    // The driver-side paths are used only when the plan provides its own executeTake or
    // executeCollect, which avoids launching a job per partition.
    if (limit >= 0 && Collector.overridesExecuteTake(plan)) {
      // Batches are built on the driver here, so compress only when the result should stay
      // compressed; compressing and then decompressing on the same driver would be wasted work.
      val compress = executorsCompress && !driverDecompress
      val rows = plan.executeTake(limit)
      // One partition holds every batch, no driver decompression is done, and no limit (-1) is
      // applied, since rows are already limited.
      val result = new SpillableArrowBatchSparkResult(
        plan.sparkContext.getConf, 1, spillThresholdBytes, false, -1)
      val batches: Iterator[ArrowBatch] = ArrowConverters.toBatchIterator(
        rows.iterator, plan.schema, maxRecordsPerBatch, maxBytesPerBatch, compress,
        timeZoneId, TaskContext.empty(), limit)
      // Every batch goes to partition 0, the only partition of this result.
      batches.foreach { taskResult => result.addResult(0)(taskResult) }
      // Finalize only after all batches are added.
      result.finalizeResults()
      result
    } else if (Collector.overridesExecuteCollect(plan)) {
      val compress = executorsCompress && !driverDecompress
      val result = new SpillableArrowBatchSparkResult(
        plan.sparkContext.getConf, 1, spillThresholdBytes, false, -1)
      val rowsArray = plan.executeCollect()
      // A limit of 0 yields an empty array and so no rows; -1 keeps every row.
      val limitedRows = if (limit >= 0) rowsArray.take(limit) else rowsArray
      val batches: Iterator[ArrowBatch] = ArrowConverters.toBatchIterator(
        limitedRows.iterator, plan.schema, maxRecordsPerBatch, maxBytesPerBatch, compress,
        timeZoneId, TaskContext.empty(), limit)
      batches.foreach { taskResult => result.addResult(0)(taskResult) }
      result.finalizeResults()
      result
    } else {
      // Conversion runs on executors, using each task's own context.
      val arrowBatchRDD: RDD[ArrowBatch] = plan.execute().mapPartitionsInternal {
        iter =>
          val context = TaskContext.get()
          ArrowConverters.toBatchIterator(iter,
            plan.schema,
            maxRecordsPerBatch,
            maxBytesPerBatch,
            executorsCompress,
            timeZoneId,
            context,
            limit)
      }
      // The driver decompresses only batches that the executors actually compressed.
      val result = new SpillableArrowBatchSparkResult(
        plan.sparkContext.getConf,
        arrowBatchRDD.partitions.length,
        spillThresholdBytes,
        executorsCompress && driverDecompress,
        limit)
      new RDDBatchCollector(plan.conf, result, arrowBatchRDD, limit, None, plan).collect()
    }
  }

  /**
   * Collect arrow batches with the default max rows and bytes configurations for each batch.
   */
  def collect(
      plan: SparkPlan,
      executorsCompress: Boolean = false,
      driverDecompress: Boolean = false,
      limit: Int = -1): ArrowBatchSparkResult = {
    val spillThresholdBytes = SQLConf.get.getConf(DatabricksSQLConf.COLLECT_SPILL_THRESHOLD)
    val maxRecordsPerBatch =
      SQLConf.get.getConf(DatabricksSQLConf.ARROW_COLLECT_MAX_RECORDS_PER_BATCH)
    val maxBytesPerBatch =
      SQLConf.get.getConf(DatabricksSQLConf.ARROW_COLLECT_MAX_BYTES_PER_BATCH)
    collect(plan, maxRecordsPerBatch, maxBytesPerBatch, spillThresholdBytes,
      executorsCompress, driverDecompress, limit)
  }
}

package com.nortevik.sql

import java.text.SimpleDateFormat

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.arrow.{ArrowConvertersEdge => ArrowConverters}
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}
import org.apache.spark.TaskContext
import org.apache.spark.TaskContextEdge._

import com.nortevik.sql.io.parquet.CachingPageReadStore

object NephosWarmupHelper extends Logging {
  private val timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS")

  def warmupExecutor(): Unit = {
    logInfo("Starting executor warm-up process")
    logDebugWithTimestamp("pre-initialize CachingPageReadStore.cache") {
      // Reference the class so that it gets loaded
      classOf[CachingPageReadStore]
    }
    logDebugWithTimestamp("pre-initialize ArrowConverters") {
      // Pre-initialize ArrowConverters and its dependencies by converting a batch of data
      // to Arrow.
      val inputRows =
        (0 until 9).map(i => InternalRow(i)) :+ InternalRow(null)
      // The column is nullable because the last input row holds a null, so null handling is
      // exercised too.
      val schema = StructType(Seq(StructField("int", IntegerType, nullable = true)))
      // No task is running during warm-up, so an empty context is supplied.
      val ctx = TaskContext.empty()

      // We can throw away the result batch since we just want to initialize dependencies.
      ArrowConverters.toBatchIterator(inputRows.toIterator, schema, 5, null, ctx)
    }
    logInfo("Finished executor warm-up process")
  }

  /**
   * Wrap `execution` with a debug log message that includes the time at which execution started
   * and finished.
   */
  def logDebugWithTimestamp[T](optimizationName: String)(execution: => T): T = {
    // With debug off, no timestamps are formatted; execution runs exactly once on either branch.
    if (log.isDebugEnabled) {
      val startTimestampStr = timeFormat.format(System.currentTimeMillis())
      logDebug(s"$startTimestampStr, start $optimizationName")
      // The finish message is logged even when execution throws, and the exception still
      // propagates.
      try {
        execution
      } finally {
        val endTimestampStr = timeFormat.format(System.currentTimeMillis())
        logDebug(s"$endTimestampStr, finished $optimizationName")
      }
    } else {
      execution
    }
  }
}

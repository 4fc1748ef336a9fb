package com.nortevik.sql.transaction.tahoe.sources

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, SaveMode, SQLContext}
import org.apache.spark.sql.execution.streaming.Sink
import org.apache.spark.sql.streaming.OutputMode

/**
 * The streaming sink of the table format: each micro-batch is written to the table at `path`,
 * appended, or replacing the table's rows in complete mode. Its description names the path as
 * "DeltaSink[path]".
 */
class DeltaSink(
    sqlContext: SQLContext,
    path: Path,
    outputMode: OutputMode,
    options: Map[String, String]) extends Sink {

  override def addBatch(batchId: Long, data: DataFrame): Unit = {
    val mode = if (outputMode == OutputMode.Complete()) SaveMode.Overwrite else SaveMode.Append
    new DeltaDataSource().createRelation(
      sqlContext, mode, options + ("path" -> path.toString), data)
  }

  override def toString: String = s"DeltaSink[$path]"
}

package com.nortevik.sql.transaction.tahoe.sources

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, SaveMode, SQLContext}
import org.apache.spark.sql.execution.streaming.{Sink, StreamExecution}
import org.apache.spark.sql.streaming.OutputMode

/**
 * The streaming sink of the table format: each micro-batch is written to the table at `path`,
 * appended, or replacing the table's rows in complete mode. A batch that the table already
 * committed for the query (one re-run after a restart) is not written again. Its description
 * names the path as "DeltaSink[path]".
 */
class DeltaSink(
    sqlContext: SQLContext,
    path: Path,
    outputMode: OutputMode,
    options: Map[String, String]) extends Sink {

  override def addBatch(batchId: Long, data: DataFrame): Unit = {
    val mode = if (outputMode == OutputMode.Complete()) SaveMode.Overwrite else SaveMode.Append
    val queryId = sqlContext.sparkContext.getLocalProperty(StreamExecution.QUERY_ID_KEY)
    new DeltaDataSource().createRelation(sqlContext, mode, options + ("path" -> path.toString) +
      (DeltaSink.QUERY_ID_OPTION -> queryId) + (DeltaSink.BATCH_ID_OPTION -> batchId.toString),
      data)
  }

  override def toString: String = s"DeltaSink[$path]"
}

object DeltaSink {
  /** The write options that carry the query id and the batch id of a micro-batch. */
  private[sources] val QUERY_ID_OPTION = "__deltaSinkQueryId"
  private[sources] val BATCH_ID_OPTION = "__deltaSinkBatchId"
}

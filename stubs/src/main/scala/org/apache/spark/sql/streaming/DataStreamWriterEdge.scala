// Stand-in for the private Spark fork's member of the DataStreamWriter companion object: the list
// of streaming sinks allowed where permissions are enforced (shared clusters). Callers import
// `org.apache.spark.sql.streaming.DataStreamWriterEdge._`.
package org.apache.spark.sql.streaming

object DataStreamWriterEdge {
  implicit class DataStreamWriterObjectEdgeOps(obj: DataStreamWriter.type) {

    /** Sinks a stream may write to where permissions are enforced. */
    def ALLOWED_WRITER_SOURCES_ON_PE: Set[String] = Set(
      "delta", "tahoe", "text", "parquet", "csv", "json", "orc", "kafka",
      DataStreamWriter.SOURCE_NAME_MEMORY,
      DataStreamWriter.SOURCE_NAME_CONSOLE,
      DataStreamWriter.SOURCE_NAME_FOREACH,
      DataStreamWriter.SOURCE_NAME_FOREACH_BATCH,
      DataStreamWriter.SOURCE_NAME_NOOP)
  }
}

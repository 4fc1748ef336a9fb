// Stand-in for the private Spark fork's DataStreamReader companion object, which stock Spark 3.4
// lacks, with the list of streaming sources allowed where permissions are enforced (shared
// clusters). Callers import it as `DataStreamReader`:
// `import org.apache.spark.sql.streaming.{DataStreamReaderEdge => DataStreamReader}`.
package org.apache.spark.sql.streaming

object DataStreamReaderEdge {

  /** Sources a stream may read from where permissions are enforced. */
  val ALLOWED_READER_SOURCES_ON_PE: Set[String] = Set(
    "delta", "tahoe", "cloudFiles", "rate", "rate-micro-batch", "text", "parquet", "csv", "json",
    "orc", "kinesis", "kafka",
    "com.nortevik.pipelines.execution.service.RateFunctionStreamProvider")
}

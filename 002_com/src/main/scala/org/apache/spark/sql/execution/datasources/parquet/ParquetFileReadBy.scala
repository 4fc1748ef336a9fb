package org.apache.spark.sql.execution.datasources.parquet

/**
 * Names of the readers that can read a Parquet file, as the scan metrics report them.
 */
object ParquetFileReadBy {
  /** The parquet-mr record reader. */
  val PARQUET_MR_READER = "parquet-mr"
  /** Spark's own vectorized reader. */
  val OSS_VECTORIZED_READER = "OSS vectorized"
  /** The runtime's vectorized reader. */
  val DATABRICKS_VECTORIZED_READER = "Vectorized"
  /** The runtime's native reader. */
  val DATABRICKS_NATIVE_READER = "Native"
}

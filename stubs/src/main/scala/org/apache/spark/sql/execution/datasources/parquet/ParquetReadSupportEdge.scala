// Stand-in for the private Spark fork's rescued-data keys on the ParquetReadSupport object,
// which stock Spark 3.4 lacks. Java callers reach them as
// `ParquetReadSupportEdge.RESCUED_DATA_COLUMN_KEY()`.
package org.apache.spark.sql.execution.datasources.parquet

/** Hadoop configuration keys through which a scan hands its rescued-data settings to a reader. */
object ParquetReadSupportEdge {

  /** The name of the rescued data column, set only when the scan rescues data. */
  val RESCUED_DATA_COLUMN_KEY = "org.apache.spark.sql.parquet.rescuedDataColumn"

  /** Whether a file column that the data schema does not know fails the read. */
  val FAIL_ON_UNKNOWN_FIELDS_KEY = "org.apache.spark.sql.parquet.failOnUnknownFields"

  /** The data schema of the scan as JSON, set when the scan rescues data. */
  val DATA_SCHEMA_KEY = "org.apache.spark.sql.parquet.dataSchema"

  /** Whether the reader matches file columns to the data schema by exact name. */
  val READER_CASE_SENSITIVITY_KEY = "org.apache.spark.sql.parquet.readerCaseSensitive"
}

/*
 * Reports which Parquet reader each task used, as a Spark custom metric. A task stores its reader
 * name as a number from getNum, since task metrics are Long values. aggregateTaskMetrics turns
 * each number back into a name with getString and counts the tasks for each name.
 */
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.spark.sql.connector.metric.CustomMetric

class ParquetFileReadMetrics extends CustomMetric {
  import ParquetFileReadByNum.getString

  override def name(): String = "parquet_file_read_by"
  override def description(): String = "used parquet file reader"
  override def aggregateTaskMetrics(taskMetrics: Array[Long]): String =
    // For inputs [1, 1, 2], this gives the PARQUET_MR_READER name with "(2 tasks)" and the
    // OSS_VECTORIZED_READER name with "(1 tasks)". Entries come in Map iteration order, not input
    // order.
    taskMetrics.map(num => getString(num)).groupBy(identity)
      .map { case (reader, count) => s"$reader (${count.length} tasks)" }.mkString(", ")
}

// Numeric codes for the reader names in ParquetFileReadBy, so they can be reported as task metrics.
object ParquetFileReadByNum {
  val UNKNOWN_READER: Int = 0
  val PARQUET_MR_READER: Int = 1
  val OSS_VECTORIZED_READER = 2
  val DATABRICKS_VECTORIZED_READER: Int = 3
  val DATABRICKS_NATIVE_READER: Int = 4

  /**
   * Names are matched by equality against the ParquetFileReadBy constants. Any unmatched string
   * gets 0.
   */
  def getNum(reader: String): Int = {
    reader match {
      case ParquetFileReadBy.PARQUET_MR_READER =>
        PARQUET_MR_READER
      case ParquetFileReadBy.OSS_VECTORIZED_READER =>
        OSS_VECTORIZED_READER
      case ParquetFileReadBy.DATABRICKS_VECTORIZED_READER =>
        DATABRICKS_VECTORIZED_READER
      case ParquetFileReadBy.DATABRICKS_NATIVE_READER =>
        DATABRICKS_NATIVE_READER
      case _ =>
        UNKNOWN_READER
    }
  }

  /**
   * The Long input is compared numerically with the Int codes, so 3L matches
   * DATABRICKS_VECTORIZED_READER. A code of 0 or any unlisted value gives "Unknown".
   */
  def getString(num: Long): String = {
    num match {
      case PARQUET_MR_READER =>
        ParquetFileReadBy.PARQUET_MR_READER
      case OSS_VECTORIZED_READER =>
        ParquetFileReadBy.OSS_VECTORIZED_READER
      case DATABRICKS_VECTORIZED_READER =>
        ParquetFileReadBy.DATABRICKS_VECTORIZED_READER
      case DATABRICKS_NATIVE_READER =>
        ParquetFileReadBy.DATABRICKS_NATIVE_READER
      case _ =>
        "Unknown"
    }
  }
}

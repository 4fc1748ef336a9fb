/*
 * Checks how ParquetFileReadMetrics folds per-task reader codes into one summary string, each name
 * followed by its task count. It also checks that ParquetFileReadByNum maps a name it doesn't know
 * to the unknown code.
 */
package org.apache.spark.sql.execution.datasources.parquet

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

/** The scan metric that names the Parquet readers its tasks used. */
class ParquetFileReadMetricsSuite {

  @Test
  def tasksAreCountedPerReader(): Unit = {
    val summary = new ParquetFileReadMetrics().aggregateTaskMetrics(Array(
      ParquetFileReadByNum.getNum(ParquetFileReadBy.PARQUET_MR_READER).toLong, 1L,
      ParquetFileReadByNum.getNum(ParquetFileReadBy.DATABRICKS_NATIVE_READER).toLong))
    // The bare 1 counts as a second parquet-mr task, so that reader shows 2 tasks and the native
    // reader 1.
    assertEquals(Set("parquet-mr (2 tasks)", "Native (1 tasks)"), summary.split(", ").toSet)
  }

  @Test
  def unknownNamesAndCodesReadAsUnknown(): Unit = {
    assertEquals(ParquetFileReadByNum.UNKNOWN_READER, ParquetFileReadByNum.getNum("other"))
    // Codes 0 and 9 both read as Unknown, so they merge into a single entry of 2 tasks.
    assertEquals("Unknown (2 tasks)",
      new ParquetFileReadMetrics().aggregateTaskMetrics(Array(0L, 9L)))
  }
}

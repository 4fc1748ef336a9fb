/*
 * Checks that DatabricksIOCacheCommand, wrapped by DatasetEdge.ofRows, evaluates its query yet
 * returns no rows. A UDF adds one to an accumulator for each row it sees. After counting, the
 * result count is 0 while the accumulator holds 5, one for each row of range(5).
 */
package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DatasetEdge, SparkSession}
import org.apache.spark.sql.functions.{col, udf}

/** CACHE SELECT in a session of the runtime: the query is run and its rows are dropped. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DatabricksIOCacheCommandSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DatabricksIOCacheCommandSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def everyRowOfTheQueryIsReadAndNoneReturned(): Unit = {
    val read = spark.sparkContext.longAccumulator("rows read")
    val readRow = udf { (id: Long) => read.add(1); id }
    val query = spark.range(5).select(readRow(col("id"))).queryExecution.logical
    val result = DatasetEdge.ofRows(spark, DatabricksIOCacheCommand(query, replicas = 1))
    assertEquals(0L, result.count())
    // The accumulator is read only after count has run the command, so all five UDF calls are in
    // it.
    assertEquals(5L, read.value.longValue())
  }
}

/*
 * Checks that the filters of a streaming query over a delta table reach the table's DeltaSource,
 * using one session shared by all tests. Each test writes a small table to a fresh temp directory
 * and starts a memory-sink stream with its own checkpoint. It then drains the stream with
 * processAllAvailable and reads the filters off the stream execution's plan through executionPlan
 * and sourceFilters. Every query is stopped in a finally block. A union of two differently
 * filtered reads must leave its sources unfiltered, and a rate source must come back from
 * DeltaFilterPushdown as the identical plan.
 */
package com.nortevik.sql.transaction.tahoe.perf

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.sources.DeltaSource
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.execution.streaming.{StreamingExecutionRelation, StreamingQueryWrapper}
import org.apache.spark.sql.streaming.StreamingQuery

/**
 * The filters of a streaming query over a table of the format, which [[DeltaFilterPushdown]]
 * gives to the table's streaming source.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaFilterPushdownSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  /**
   * Stops any query a test left running, but leaves the session itself open.
   */
  @AfterAll
  def stopStreams(): Unit = spark.streams.active.foreach(_.stop())

  private def newDir(name: String): String =
    // A new temp directory on every call, so tables and checkpoints of different tests, or of one
    // test, never share a path; the named child is not created here.
    new File(Files.createTempDirectory("delta-pushdown").toFile, name).getPath

  /**
   * The plan that the stream execution of `query` built, with its streaming sources, once the
   * query's thread has built it.
   */
  private def executionPlan(query: StreamingQuery): LogicalPlan = {
    // The wrapper is unwrapped to reach the stream execution, whose logical plan is only set once
    // its thread has initialized; awaitInitialization waits up to 60000 ms for that before the
    // plan is read.
    val execution = query.asInstanceOf[StreamingQueryWrapper].streamingQuery
    execution.awaitInitialization(60000)
    execution.logicalPlan
  }

  private def sourceFilters(plan: LogicalPlan): Seq[Seq[String]] = plan.collect {
    // Gives one entry per DeltaSource relation, holding that source's filters as SQL text; an
    // empty inner Seq means the source got none, and relations of other sources add nothing.
    case StreamingExecutionRelation(source: DeltaSource, _, _) => source.filters.map(_.sql)
  }

  @Test
  def theFiltersOverAStreamOfTheTableGoToItsSource(): Unit = {
    val path = newDir("t")
    spark.range(0, 5).write.format("delta").save(path)
    val query = spark.readStream.format("delta").load(path).filter("id = 1")
      .writeStream.format("memory").queryName("delta_filter_pushdown")
      .option("checkpointLocation", newDir("checkpoint"))
      .start()
    try {
      query.processAllAvailable()
      val plan = executionPlan(query)
      // The literal is cast to BIGINT because range gives a long id column.
      assertEquals(Seq(Seq("(id = CAST(1 AS BIGINT))")), sourceFilters(plan))
      // The filter stays above the source.
      assertEquals(1, plan.collect { case f: Filter => f }.size)
      // Of ids 0 to 4, only 1 passes, so the sink holds exactly that one row.
      assertEquals(Seq(Row(1L)), spark.table("delta_filter_pushdown").collect().toSeq)
    } finally {
      query.stop()
    }
  }

  @Test
  def theFiltersOverAStreamOfTheTableByNameGoToItsSource(): Unit = {
    val path = newDir("t")
    spark.range(0, 5).write.format("delta").save(path)
    // A catalog table over the same path; read by name, the pushed filter carries the fully
    // qualified column, as the expected string shows.
    spark.sql(s"CREATE TABLE delta_pushdown_by_name USING delta LOCATION '$path'")
    val query = spark.readStream.table("delta_pushdown_by_name").filter("id = 1")
      .writeStream.format("memory").queryName("delta_filter_pushdown_by_name")
      .option("checkpointLocation", newDir("checkpoint"))
      .start()
    try {
      query.processAllAvailable()
      val column = "spark_catalog.default.delta_pushdown_by_name.id"
      assertEquals(Seq(Seq(s"($column = CAST(1 AS BIGINT))")), sourceFilters(executionPlan(query)))
    } finally {
      query.stop()
      // Dropped in finally so the fixed name is free for a later run even when an assertion fails.
      spark.sql("DROP TABLE delta_pushdown_by_name")
    }
  }

  @Test
  def withPartitionPushdownTheSourceReadsOnlyThePartitionsItsFiltersAdmit(): Unit = {
    val path = newDir("t")
    // p = id % 3 gives partitions 0, 1, 2 holding ids {0,3}, {1,4}, {2,5}; repartition(1) writes
    // one file per partition value.
    spark.range(0, 6).selectExpr("id", "id % 3 AS p").repartition(1)
      .write.format("delta").partitionBy("p").save(path)
    // Partition pushdown is only on under this setting, which is unset in finally so the other
    // tests see the default.
    spark.conf.set("spark.databricks.delta.streaming.partitionPushdown.enabled", "true")
    // With one file per trigger, every file the source admitted would make its own batch; a single
    // batch 0 shows the files of p = 0 and p = 2 were skipped.
    val query = spark.readStream.format("delta").option("maxFilesPerTrigger", "1").load(path)
      .filter("p = 1")
      .writeStream.format("memory").queryName("delta_partition_pushdown")
      .option("checkpointLocation", newDir("checkpoint"))
      .start()
    try {
      query.processAllAvailable()
      // One batch a file: the files of the other partitions make none.
      assertEquals(Seq(0L), query.recentProgress.map(_.batchId).distinct.toSeq)
      // Ids 1 and 4 are the only ones with id % 3 == 1.
      assertEquals(Set(1L, 4L),
        spark.table("delta_partition_pushdown").collect().map(_.getLong(0)).toSet)
    } finally {
      query.stop()
      spark.conf.unset("spark.databricks.delta.streaming.partitionPushdown.enabled")
    }
  }

  @Test
  def twoReadsOfTheTableUnderOtherFiltersKeepAllRows(): Unit = {
    val path = newDir("t")
    spark.range(0, 5).write.format("delta").save(path)
    def read(filter: String) = spark.readStream.format("delta").load(path).filter(filter)
    // Two reads of one path under different filters; both sources are expected to get no filters
    // (Nil, Nil), so that together they still return ids 1 and 2.
    val query = read("id = 1").union(read("id = 2"))
      .writeStream.format("memory").queryName("delta_filter_pushdown_twice")
      .option("checkpointLocation", newDir("checkpoint"))
      .start()
    try {
      query.processAllAvailable()
      assertEquals(Seq(Nil, Nil), sourceFilters(executionPlan(query)))
      assertEquals(Set(1L, 2L),
        spark.table("delta_filter_pushdown_twice").collect().map(_.getLong(0)).toSet)
    } finally {
      query.stop()
    }
  }

  @Test
  def anotherSourceIsLeftAsItIs(): Unit = {
    // No processAllAvailable here, since a rate source never runs dry; executionPlan still waits
    // for the plan to be built.
    val query = spark.readStream.format("rate").load().filter("value = 1")
      .writeStream.format("memory").queryName("rate_filter_pushdown")
      .option("checkpointLocation", newDir("checkpoint"))
      .start()
    try {
      val plan = executionPlan(query)
      // assertSame: with no DeltaSource in the plan, the rule must return the very same object.
      assertSame(plan, DeltaFilterPushdown(plan))
    } finally {
      query.stop()
    }
  }
}

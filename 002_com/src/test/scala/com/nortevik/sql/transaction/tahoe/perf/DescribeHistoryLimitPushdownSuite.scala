/*
 * Tests the rows DescribeDeltaHistory gives for a three-commit table, the DESCRIBE HISTORY and
 * DESC HISTORY statements, and DescribeHistoryLimitPushdown. The rule is applied directly to
 * analyzed plans, and the limit it leaves on the history node is read back through pushedLimit.
 * Each test builds its own table in a temp directory and reaches the shared local session through
 * session().
 */
package com.nortevik.sql.transaction.tahoe.perf

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.DeltaAnalysisException
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.functions.{col, rand}

/**
 * The history of a table's commits, and the limit that [[DescribeHistoryLimitPushdown]] pushes
 * into it.
 */
class DescribeHistoryLimitPushdownSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("DescribeHistoryLimitPushdownSuite")
    .set("spark.ui.enabled", "false"))

  /** A table of three commits. */
  private def newTable(): String = {
    val spark = session()
    // Commit 0 writes, commit 1 appends, commit 2 overwrites; all three are recorded as WRITE
    // operations.
    val path = new File(Files.createTempDirectory("delta-history").toFile, "t").getPath
    spark.range(2).write.format("delta").save(path)
    spark.range(2, 4).write.format("delta").mode("append").save(path)
    spark.range(4, 6).write.format("delta").mode("overwrite").save(path)
    path
  }

  private def history(path: String): DataFrame =
    // No limit is set on the history node here; only the pushdown rule adds one.
    DatasetEdge.ofRows(session(), DescribeDeltaHistory(Some(path), None))

  /**
   * collectFirst gives Option[Option[Int]], flattened so both "no history node" and "no limit"
   * come out as None.
   */
  private def pushedLimit(plan: LogicalPlan): Option[Int] =
    DescribeHistoryLimitPushdown(plan).collectFirst { case h: DescribeDeltaHistory => h.limit }
      .flatten

  @Test
  def historyListsTheCommitsNewestFirst(): Unit = {
    val rows = history(newTable()).collect()
    assertEquals(Seq(2L, 1L, 0L), rows.map(_.getLong(0)).toSeq)
    assertEquals(Seq("WRITE", "WRITE", "WRITE"), rows.map(_.getString(2)).toSeq)
    // The newest row, version 2, is expected to have read version 1.
    assertEquals(1L, rows.head.getAs[Long]("readVersion"))
    assertTrue(rows.last.isNullAt(3))
    // Newest first: the overwrite (version 2) is not a blind append, while the append and the
    // first write are.
    assertEquals(Seq(false, true, true), rows.map(_.getAs[Boolean]("isBlindAppend")).toSeq)
  }

  @Test
  def describeHistoryStatementsReadTheHistoryOfATableByPathOrDirectory(): Unit = {
    val path = newTable()
    // The backquoted delta.`path` form with LIMIT 2 keeps versions 2 and 1; the quoted-path DESC
    // form below lists all three commits.
    val rows = session().sql(s"DESCRIBE HISTORY delta.`$path` LIMIT 2").collect()
    assertEquals(Seq(2L, 1L), rows.map(_.getLong(0)).toSeq)
    assertEquals(3L, session().sql(s"DESC HISTORY '$path'").count())
  }

  @Test
  def aLimitAboveDeterministicProjectionsIsPushedIntoTheHistory(): Unit = {
    val path = newTable()
    val limited = history(path).select(col("version"), col("operation")).limit(2)
    // The rule runs on the analyzed plan, not through the optimizer, so any limit found on the
    // history node was put there by this rule alone.
    val optimized = DescribeHistoryLimitPushdown(limited.queryExecution.analyzed)
    assertEquals(Some(2), optimized.collectFirst { case h: DescribeDeltaHistory => h.limit }.get)
    val rows = DatasetEdge.ofRows(session(), optimized).collect()
    assertEquals(Seq(2L, 1L), rows.map(_.getLong(0)).toSeq)

    // The smaller of two limits stays.
    val nested = DatasetEdge.ofRows(session(), optimized).limit(5)
    // An outer limit of 5 over a pushed 2 must leave 2, and an outer limit of 1 must narrow it to
    // 1.
    assertEquals(Some(2), pushedLimit(nested.queryExecution.analyzed))
    val narrower = DatasetEdge.ofRows(session(), optimized).limit(1)
    assertEquals(Some(1), pushedLimit(narrower.queryExecution.analyzed))
  }

  @Test
  def aNonDeterministicProjectionKeepsTheLimitAbove(): Unit = {
    val path = newTable()
    val random = history(path).select(col("version"), rand().as("r")).limit(1)
    // rand() is non-deterministic, so the limit stays above the projection and the history node
    // gets none.
    assertEquals(None, pushedLimit(random.queryExecution.analyzed))
    // A limit of Int.MaxValue is expected to make the pushdown throw, with a message that mentions
    // Int.MaxValue - 8.
    val e = assertThrows(classOf[IllegalArgumentException],
      () => pushedLimit(history(path).limit(Int.MaxValue).queryExecution.analyzed))
    assertTrue(e.getMessage.contains("Int.MaxValue - 8"))
  }

  @Test
  def aPathWithoutATableHasNoHistory(): Unit = {
    val missing = new File(Files.createTempDirectory("delta-history").toFile, "none").getPath
    // Building the DataFrame is not checked; the DeltaAnalysisException is expected once the rows
    // are collected.
    assertThrows(classOf[DeltaAnalysisException], () => history(missing).collect())
  }
}

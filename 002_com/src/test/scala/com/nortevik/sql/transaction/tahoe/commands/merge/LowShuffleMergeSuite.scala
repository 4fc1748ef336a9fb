package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.execution.CommandResultExec
import org.apache.spark.sql.execution.command.ExecutedCommandExec

/**
 * MERGE INTO catalog tables with the low shuffle merge on, run as SQL in a session of the runtime:
 * the unmodified rows of the touched files are kept by their row indexes, not joined again.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LowShuffleMergeSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "LowShuffleMergeSuite",
      "spark.databricks.delta.merge.enableLowShuffle" -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private var tables = 0

  /** A catalog table of (id, v) rows, all in one file. */
  private def newTable(rows: (Long, String)*): String = {
    tables += 1
    val name = s"lsm_t$tables"
    val session = spark
    import session.implicits._
    rows.toDF("id", "v").repartition(1).write.format("delta").saveAsTable(name)
    name
  }

  private def read(table: String): Set[(Long, String)] =
    spark.table(table).collect().map(r => (r.getLong(0), r.getString(1))).toSet

  private val source =
    "(SELECT * FROM VALUES (2L, 'B'), (3L, 'C'), (4L, 'd') AS s(id, v)) s ON t.id = s.id"

  /** The metrics of the merge that `result` ran. */
  private def metrics(result: DataFrame): Map[String, Long] =
    result.queryExecution.executedPlan.collectFirst {
      case c: CommandResultExec => c.commandPhysicalPlan
    }.collect {
      case e: ExecutedCommandExec => e.cmd.metrics.map { case (k, m) => k -> m.value }
    }.get

  @Test
  def mergeRewritesTheUnmodifiedRowsByTheirRowIndexes(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    val result = spark.sql(
      s"""MERGE INTO $table t USING $source
         |WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v
         |WHEN NOT MATCHED THEN INSERT *""".stripMargin)
    assertEquals(Set((1L, "a"), (2L, "B"), (3L, "c"), (4L, "d"), (5L, "e")), read(table))
    val m = metrics(result)
    // Rows 1, 3 and 5 of the touched file are copied by the write-unmodified job.
    assertEquals(3L, m("numTargetRowsCopied"))
    assertTrue(m("numTargetBytesRewrittenUnmodified") > 0)
    assertEquals(1L, m("numTargetRowsUpdated"))
    assertEquals(1L, m("numTargetRowsInserted"))
    assertEquals(1L, m("numTargetFilesRemoved"))
  }

  @Test
  def aDeleteOnlyMergeCountsTheDeletedRowsWhileFindingTouchedFiles(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    val m = metrics(spark.sql(s"MERGE INTO $table t USING $source WHEN MATCHED THEN DELETE"))
    assertEquals(Set((1L, "a"), (5L, "e")), read(table))
    assertEquals(2L, m("numTargetRowsDeleted"))
    assertEquals(2L, m("numTargetRowsMatchedDeleted"))
    assertEquals(3L, m("numSourceRows"))
  }

  @Test
  def notMatchedBySourceRowsAreFoundByTheirOwnJob(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    spark.sql(
      s"""MERGE INTO $table t USING $source
         |WHEN MATCHED THEN UPDATE SET v = s.v
         |WHEN NOT MATCHED BY SOURCE AND t.id = 5 THEN DELETE""".stripMargin)
    assertEquals(Set((1L, "a"), (2L, "B"), (3L, "C")), read(table))
  }

  @Test
  def multipleSourceRowsMatchingOneTargetRowFailTheMerge(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"))
    assertThrows(classOf[UnsupportedOperationException], () => spark.sql(
      s"""MERGE INTO $table t USING (SELECT * FROM VALUES (1L, 'x'), (1L, 'y') AS s(id, v)) s
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET v = s.v""".stripMargin))
    assertEquals(Set((1L, "a"), (2L, "b")), read(table))
  }
}

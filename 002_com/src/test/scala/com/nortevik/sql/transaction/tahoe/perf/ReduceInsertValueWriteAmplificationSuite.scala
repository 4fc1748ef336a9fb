/*
 * Checks that ReduceInsertValueWriteAmplification makes INSERT ... VALUES write fewer files into a
 * delta table. It does so end to end through SQL, comparing files added with the rule off and on.
 * It also applies the rule directly to a hand-built DataWritingCommandExec over a local scan.
 * withRuleEnabled scopes the rule's flag to each block, and the two cores of the local session set
 * the partition counts the expectations rely on.
 */
package com.nortevik.sql.transaction.tahoe.perf

import java.nio.file.Files
import java.util.UUID

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.commands.WriteIntoDeltaCommand
import com.nortevik.sql.transaction.tahoe.files.TableWriteCommitProtocol
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.execution.{LocalTableScanExec, SparkPlan}
import org.apache.spark.sql.execution.LocalTableScanExecEdge._
import org.apache.spark.sql.execution.command.DataWritingCommandExec
import org.apache.spark.sql.execution.datasources.FileFormatWriter.OutputSpec

/**
 * INSERT of VALUES into a table of the format, whose rows [[ReduceInsertValueWriteAmplification]]
 * keeps in fewer, larger files.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReduceInsertValueWriteAmplificationSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // local[2] gives two cores, which fixes the two files and two partitions expected below.
    spark = DatabricksTestSession.startWithWarehouse(
      "local[2]", "ReduceInsertValueWriteAmplificationSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * The flag holds only while thunk runs and is unset afterwards even if it throws, which restores
   * the default rather than any earlier value.
   */
  private def withRuleEnabled[T](enabled: Boolean)(thunk: => T): T = {
    spark.conf.set(DatabricksSQLConf.REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED.key, enabled)
    try thunk finally {
      spark.conf.unset(DatabricksSQLConf.REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED.key)
    }
  }

  /** The number of files that `INSERT INTO ... VALUES (1), (2), (3)` adds to a new table. */
  private def filesAddedByInsertOfThreeValues(): Long = {
    // The nanoTime suffix gives each call a fresh table, so the two calls in one test do not
    // collide.
    val name = s"values_${System.nanoTime()}"
    spark.sql(s"CREATE TABLE $name USING delta AS SELECT id FROM range(0)")
    val deltaLog = DeltaLog.forTable(
      spark, spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)))
    // Files from the CREATE are counted first, so the difference is only what the INSERT added.
    val before = deltaLog.update().numOfFiles
    spark.sql(s"INSERT INTO $name VALUES (1), (2), (3)")
    // Checks the rows too, so fewer files never hides lost values.
    assertEquals(Seq(1L, 2L, 3L), spark.table(name).collect().map(_.getLong(0)).sorted.toSeq)
    deltaLog.update().numOfFiles - before
  }

  @Test
  def anInsertOfValuesWritesOneFileWhenTheRuleIsOn(): Unit = {
    // Without the rule the three rows are spread over the two cores, one file each.
    assertEquals(2L, withRuleEnabled(false)(filesAddedByInsertOfThreeValues()))
    // With the rule on, all three rows land in one file.
    assertEquals(1L, withRuleEnabled(true)(filesAddedByInsertOfThreeValues()))
  }

  /** The write of the table's command over the physical plan of `data`. */
  private def writeOf(data: DataFrame): DataWritingCommandExec = {
    val dir = Files.createTempDirectory("values").toFile.getPath
    val deltaLog = DeltaLog.forTable(spark, dir)
    val plan = data.queryExecution.executedPlan
    // Builds the write command by hand over the executed plan, unpartitioned and without stats
    // trackers, so the rule can be applied straight to a physical plan.
    DataWritingCommandExec(WriteIntoDeltaCommand(
      query = data.queryExecution.analyzed,
      outputColumnNames = data.columns.toSeq,
      outputSpec = OutputSpec(dir, Map.empty, plan.output),
      deltaLog = deltaLog,
      metadata = Metadata(schemaString = data.schema.json),
      partitionColExprIds = Nil,
      committer = new TableWriteCommitProtocol(UUID.randomUUID().toString, dir),
      options = Map.empty,
      hadoopConf = deltaLog.newDeltaHadoopConf(),
      statsTrackers = Nil,
      overridingConfs = Map.empty), plan)
  }

  private def minRowsOfScans(plan: SparkPlan): Seq[Int] =
    plan.collect { case l: LocalTableScanExec => l.minRowsPerPartition }

  @Test
  def theScanOfValuesGetsTheLeastRowsOfAPartition(): Unit = {
    // A stable val is needed because Scala can only import implicits from a stable path, and spark
    // is a var.
    val session = spark
    import session.implicits._
    spark.conf.set(DatabricksSQLConf.INSERT_VALUE_MIN_ROWS_PER_PARTITION.key, 2)
    try {
      val rewritten = withRuleEnabled(true) {
        ReduceInsertValueWriteAmplification(writeOf(Seq(1L, 2L, 3L, 4L, 5L).toDF("id")))
      }
      assertEquals(Seq(2), minRowsOfScans(rewritten))
      // Five rows at two a partition fill three partitions, capped by the two cores.
      assertEquals(2, rewritten.children.head.execute().getNumPartitions)
      val single = withRuleEnabled(true) {
        ReduceInsertValueWriteAmplification(writeOf(Seq(1L).toDF("id")))
      }
      // A single row gives a single partition.
      assertEquals(1, single.children.head.execute().getNumPartitions)
    } finally {
      spark.conf.unset(DatabricksSQLConf.INSERT_VALUE_MIN_ROWS_PER_PARTITION.key)
    }
  }

  @Test
  def anInputWithAnExchangeIsLeftAsItIs(): Unit = {
    val session = spark
    import session.implicits._
    // repartition(2) puts an exchange over the scan; the rule must return that child as the same
    // instance.
    val shuffled = writeOf(Seq(1L, 2L, 3L).toDF("id").repartition(2))
    val rewritten = withRuleEnabled(true)(ReduceInsertValueWriteAmplification(shuffled))
    assertSame(shuffled.child, rewritten.children.head)
    // Another command's write is not the rule's.
    val scan = Seq(1L).toDF("id").queryExecution.executedPlan
    // A bare scan plan, not a write command, comes back as the same object.
    assertSame(scan, withRuleEnabled(true)(ReduceInsertValueWriteAmplification(scan)))
  }
}

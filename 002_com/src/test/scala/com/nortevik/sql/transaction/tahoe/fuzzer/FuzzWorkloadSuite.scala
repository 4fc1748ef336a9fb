/*
 * Runs fuzzer-generated workloads on temporary directories. The first test runs a seeded
 * PlainOptimize workload, after which the table must exist with the generated column names. The
 * second appends twice to a random table and then optimizes it; the file count must drop while the
 * rows stay the same.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

import java.nio.file.Files

import scala.util.Random

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

/** Random tables and random DML and OPTIMIZE run on them, in a session of the runtime. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FuzzWorkloadSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "FuzzWorkloadSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def aWorkloadOfPlainOptimizeRunsOnTheTableAtItsLocation(): Unit = {
    val dir = Files.createTempDirectory("fuzzWorkload").toFile
    val workload = FuzzWorkload.generateWorkload(1L, Array(dir), PlainOptimize, 5)
    FuzzExecutor.execute(workload, spark)

    // A log with no commit reports version -1, so a version of at least 0 shows that the table was
    // created at the directory.
    assertTrue(DeltaLog.forTable(spark, dir.getPath).update().version >= 0)
    assertEquals(
      workload.tables.head.columns.map(_.name).toSeq,
      spark.read.format("delta").load(dir.getPath).columns.toSeq)
  }

  private def rows(dir: String): Seq[String] =
    // Sorting the rows' string forms makes the comparison independent of file order, which
    // compaction changes.
    spark.read.format("delta").load(dir).collect().map(_.toString).sorted.toSeq

  @Test
  def optimizeAfterAppendsCompactsTheFilesAndKeepsTheContent(): Unit = {
    val dir = Files.createTempDirectory("fuzzOptimize").toFile
    val table = FuzzWorkload.randomTable(new Random(3), dir, PlainOptimize, isJenkins = false)
    FuzzExecutor.execute(FuzzWorkload(Array(table), Array(FuzzAppend, FuzzAppend)), spark)
    val log = DeltaLog.forTable(spark, dir.getPath)
    val filesBefore = log.update().numOfFiles
    val rowsBefore = rows(dir.getPath)

    FuzzOptimize.execute(spark, Array(table))

    // The two appends leave several files, and compaction must leave fewer.
    assertTrue(log.update().numOfFiles < filesBefore)
    assertEquals(rowsBefore, rows(dir.getPath))
  }
}

/*
 * These tests run OPTIMIZE, OPTIMIZE ZORDER BY and REORG ... APPLY (PURGE) on path tables built by
 * `OptimizeTestTables`. Each such table is made of one append of ten ids per file, so a table of n
 * files sits at version n - 1 before the test starts. A command runs either as SQL or as an
 * `OptimizeTableCommandEdge` built directly and run through `execute`. Field 1 of the result row
 * holds two counts; in every test the first equals the files written and the second the files
 * removed, so five files compacted into one give Row(1, 5). Any session setting a test changes is
 * unset in `finally`.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * OPTIMIZE and REORG ... APPLY (PURGE), as SQL and as commands, in a session of the runtime on
 * tables written through the "delta" data source.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OptimizeTableCommandEdgeSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "OptimizeTableCommandEdgeSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newTable(prefix: String, numFiles: Int): String =
    OptimizeTestTables.newTable(spark, prefix, numFiles)

  private def ids(dir: String): Seq[Long] = OptimizeTestTables.ids(spark, dir)

  private def log(dir: String): DeltaLog = DeltaLog.forTable(spark, dir)

  /** Runs `command` through the session: analyzed, planned and executed as a query. */
  private def execute(command: LogicalPlan): Row = DatasetEdge.ofRows(spark, command).head()

  @Test
  def optimizeCompactsTheSmallFilesIntoOneCommitWithoutDataChange(): Unit = {
    // Five appends make versions 0 to 4, so the compaction commits version 5.
    val dir = newTable("optimize", 5)
    val before = ids(dir)
    val result = spark.sql(s"OPTIMIZE delta.`$dir`").head()

    assertEquals(Row(1L, 5L), result.getStruct(1))
    val snapshot = log(dir).update()
    assertEquals(5L, snapshot.version)
    assertEquals(1L, snapshot.numOfFiles)
    assertEquals(before, ids(dir))
    val commit = log(dir).readDeltaFile(
      new Path(log(dir).logPath, f"${5}%020d.json"), log(dir).newDeltaHadoopConf())
    assertTrue(commit.exists(_.toString.contains("OPTIMIZE")))
    // Compaction only rearranges rows, so no added or removed file in the commit may be marked as
    // a data change.
    assertFalse(commit.exists {
      case a: com.nortevik.sql.transaction.tahoe.actions.FileAction => a.dataChange
      case _ => false
    })

    // A second run finds a single file, nothing to compact, and commits nothing.
    assertEquals(Row(0L, 0L), execute(OptimizeTableCommandEdge(Some(dir), None, Nil)(Nil))
      .getStruct(1))
    assertEquals(5L, log(dir).update().version)
  }

  @Test
  def optimizeThatPreservesInsertionOrderTagsTheInsertionTimesOfItsInputs(): Unit = {
    val dir = newTable("optimize-insertion", 3)
    val inputs = log(dir).update().allFiles.collect()
    // Turns on preserving insertion order so that the merged file carries the insertion times of
    // its inputs.
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER.key, "true")
    try {
      spark.sql(s"OPTIMIZE delta.`$dir`")
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER.key)
    }
    // The destructuring expects exactly one file after compaction and throws a MatchError
    // otherwise.
    val Array(output) = log(dir).update().allFiles.collect()
    val times = inputs.map(_.insertionTime)
    // The merged file's insertion-time tag is the earliest time among the inputs, and its min and
    // max span all of them.
    assertEquals(Some(times.min.toString), output.tag(AddFile.Tags.INSERTION_TIME))
    assertEquals(times.min, output.minInsertionTime)
    assertEquals(times.max, output.maxInsertionTime)
    // Three appends of ten ids give ids 0 to 29, in order, after the merge.
    assertEquals((0L until 30L).toSeq, ids(dir))
  }

  @Test
  def optimizeOfACatalogTableByName(): Unit = {
    val dir = newTable("optimize-named", 3)
    // Registers a catalog table over the existing path, so that OPTIMIZE can name it; the three
    // files become one.
    spark.catalog.createTable("optimize_named", "delta", Map("path" -> dir))
    assertEquals(Row(1L, 3L), spark.sql("OPTIMIZE optimize_named").head().getStruct(1))
    assertEquals(1L, log(dir).update().numOfFiles)
    assertEquals((0L until 30L).toSeq, ids(dir))
  }

  @Test
  def optimizeLeavesFilesAboveTheMinimumSizeAndSplitsBinsAtTheMaximum(): Unit = {
    val dir = newTable("optimize-sizes", 4)
    val sizes = log(dir).update().allFiles.collect().map(_.size)
    // Setting the minimum to the smallest file's size means no file is below it.
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE.key, sizes.min.toString)
    try {
      // Every file is as large as the minimum: none is small, none is rewritten.
      assertEquals(Row(0L, 0L), execute(OptimizeTableCommandEdge(Some(dir), None, Nil)(Nil))
        .getStruct(1))
      // Four appends make version 3; nothing was rewritten, so no new version appears.
      assertEquals(3L, log(dir).update().version)

      // Bins of at most two files: four files become two.
      spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE.key, (sizes.max + 1).toString)
      spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE.key, (2 * sizes.max).toString)
      assertEquals(Row(2L, 4L), execute(OptimizeTableCommandEdge(Some(dir), None, Nil)(Nil))
        .getStruct(1))
      assertEquals(2L, log(dir).update().numOfFiles)
      assertEquals((0L until 40L).toSeq, ids(dir))
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE.key)
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE.key)
    }
  }

  @Test
  def optimizeZOrderByRewritesTheFilesClusteredOnTheColumn(): Unit = {
    val dir = newTable("zorder", 3)
    // Three ids-only files are removed, and the rewrite commits version 3, after versions 0 to 2
    // of the appends.
    val result = spark.sql(s"OPTIMIZE delta.`$dir` ZORDER BY (id)").head()
    assertEquals(3L, result.getStruct(1).getLong(1))
    assertEquals(3L, log(dir).update().version)
    assertEquals((0L until 30L).toSeq, ids(dir))
    // The new files make one ZCube on `id`.
    val added = log(dir).update().allFiles.collect()
    // Every new file carries the same ZCube id, and the columns it is ordered by are recorded as a
    // JSON array holding only "id".
    assertEquals(1, added.flatMap(_.tag(AddFile.Tags.ZCUBE_ID)).distinct.length)
    assertEquals(Seq("[\"id\"]"),
      added.flatMap(_.tag(AddFile.Tags.ZCUBE_ZORDER_BY)).distinct.toSeq)
  }

  @Test
  def optimizeOfADirectoryThatIsNoTableFails(): Unit = {
    // A fresh empty temp directory, with no Delta log in it.
    val notATable = Files.createTempDirectory("not-delta").toFile.getPath
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      execute(OptimizeTableCommandEdge(Some(notATable), None, Nil)(Nil)))
    assertTrue(e.getMessage.contains("is not a Delta table"))
  }

  @Test
  def reorgPurgeWithoutDeletionVectorsCommitsNothing(): Unit = {
    val dir = newTable("reorg", 3)
    // With no deletion vectors there is nothing to purge: both counts are 0, the version stays at
    // 2 after three appends, and all 3 files remain.
    val result = spark.sql(s"REORG TABLE delta.`$dir` APPLY (PURGE)").head()
    assertEquals(Row(0L, 0L), result.getStruct(1))
    assertEquals(2L, log(dir).update().version)
    assertEquals(3L, log(dir).update().numOfFiles)
  }
}

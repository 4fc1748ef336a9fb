/*
 * These tests run MERGE INTO as SQL against catalog tables in a single session that the whole
 * class shares. The PER_CLASS lifecycle lets `@BeforeAll` and `@AfterAll` be instance methods that
 * set and stop `spark`. Each test builds a fresh table with `newTable`, runs one merge, and then
 * checks the result in several ways: the rows through `read`, the newest history entry through
 * `lastOperation`, the raw actions of the log through `log`, and the command's SQL metrics through
 * `metrics`. The tests that expect a failure also check that the log version did not move.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.RemoveFile
import org.apache.commons.lang3.exception.ExceptionUtils
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.execution.CommandResultExec
import org.apache.spark.sql.execution.command.ExecutedCommandExec
import org.apache.spark.sql.types.{LongType, StringType, StructType}

/**
 * MERGE INTO catalog tables written through the "delta" data source, run as SQL in a session of
 * the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MergeIntoCommandEdgeSuite {

  /**
   * Shared by every test: `startSession` sets it and `stopSession` stops it, so any setting a test
   * changes must be unset before that test ends.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "MergeIntoCommandEdgeSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Counts the tables made so far, so each table gets a distinct name (merge_t1, merge_t2, ...)
   * within the shared session; `saveAsTable` in its default mode fails if the name already exists.
   */
  private var tables = 0

  /** A catalog table of (id, v) rows, one file a row. */
  private def newTable(rows: (Long, String)*): String = {
    tables += 1
    val name = s"merge_t$tables"
    // `spark` is a var, and `import ... implicits._` needs a stable identifier, so the session is
    // copied into a val first.
    val session = spark
    import session.implicits._
    // One partition per row makes one data file per row, so a merge that touches one row rewrites
    // only that row's file; the first test counts on this when it expects exactly one
    // `RemoveFile`.
    rows.toDF("id", "v").repartition(rows.size).write.format("delta").saveAsTable(name)
    name
  }

  private def read(table: String): Set[(Long, String)] =
    // Compares as a set, so row order is ignored and a duplicated row would go unseen;
    // `getLong(0)` also needs `id` to stay BIGINT.
    spark.table(table).collect().map(r => (r.getLong(0), r.getString(1))).toSet

  private def dir(table: String): String =
    // The table's storage location from the catalog, which `log` and `lastOperation` use to reach
    // its Delta log.
    spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)).location.toString

  private def log(table: String): DeltaLog = DeltaLog.forTable(spark, dir(table))

  /**
   * Wraps literal rows such as "(1L, 'x'), (4L, 'y')" as a subquery aliased `s` with columns `id`
   * and `v`, ready to follow USING.
   */
  private def source(rows: String): String = s"(SELECT * FROM VALUES $rows AS s(id, v))"

  private def lastOperation(table: String): String =
    // Asks for a history of only one entry, the newest commit; field 2 of that row is the
    // operation name that the tests compare with "MERGE".
    DescribeDeltaHistory(Some(dir(table)), None, Some(1)).history(spark).head.getString(2)

  /** The metrics of the merge that `result` ran. */
  private def metrics(result: DataFrame): Map[String, Long] =
    // Takes the first `CommandResultExec` in the executed plan and reads every SQL metric of its
    // command as a plain Long; if the plan has another shape, `.get` throws
    // NoSuchElementException.
    result.queryExecution.executedPlan.collectFirst {
      case c: CommandResultExec => c.commandPhysicalPlan
    }.collect {
      case e: ExecutedCommandExec => e.cmd.metrics.map { case (k, m) => k -> m.value }
    }.get

  @Test
  def mergeUpdatesMatchedRowsAndInsertsTheOthers(): Unit = {
    // Creating the table is version 0, so the merge commits version 1, and that version's delta
    // file is the one read below.
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"))
    val result = spark.sql(
      s"""MERGE INTO $table t USING ${source("(1L, 'x'), (4L, 'y')")}
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET t.v = s.v
         |WHEN NOT MATCHED THEN INSERT (id, v) VALUES (s.id, s.v)""".stripMargin)

    assertEquals(Set((1L, "x"), (2L, "b"), (3L, "c"), (4L, "y")), read(table))
    assertEquals("MERGE", lastOperation(table))
    // Only the file of the matched row is rewritten.
    val removed = log(table).readDeltaFile(
      FileNames.deltaFile(log(table).logPath, 1), spark.sessionState.newHadoopConf())
      .collect { case r: RemoveFile => r }
    assertEquals(1, removed.size)
    // Source ids 1 and 4 count as 2 source rows: id 1 matches and is updated, id 4 is inserted.
    // Row 1's file holds only that row, so no other target row is copied and exactly one file is
    // removed.
    val m = metrics(result)
    assertEquals(2L, m("numSourceRows"))
    assertEquals(1L, m("numTargetRowsUpdated"))
    assertEquals(1L, m("numTargetRowsInserted"))
    assertEquals(0L, m("numTargetRowsCopied"))
    assertEquals(1L, m("numTargetFilesRemoved"))
  }

  @Test
  def clausesApplyInOrderAndMatchedDeleteRemovesRows(): Unit = {
    // Row 1 matches both MATCHED clauses, but only the first clause whose condition holds applies,
    // so it is deleted rather than updated. Row 2 is set to 'x' and row 3 has no source row.
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"))
    spark.sql(
      s"""MERGE INTO $table t USING ${source("(1L, 'del'), (2L, 'x'), (5L, 'z')")}
         |ON t.id = s.id
         |WHEN MATCHED AND s.v = 'del' THEN DELETE
         |WHEN MATCHED THEN UPDATE SET *
         |WHEN NOT MATCHED AND s.id > 10 THEN INSERT *""".stripMargin)

    // Row 5 fits no insert clause and is not inserted.
    assertEquals(Set((2L, "x"), (3L, "c")), read(table))
  }

  @Test
  def notMatchedBySourceClausesChangeTheRowsNoSourceRowMatches(): Unit = {
    // Row 1 is updated from the source. Rows 2 and 3 have no source row: row 2 meets the first BY
    // SOURCE clause and is deleted, and row 3 falls through to the unconditional update to 'old'.
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"))
    spark.sql(
      s"""MERGE INTO $table t USING ${source("(1L, 'x')")}
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET v = s.v
         |WHEN NOT MATCHED BY SOURCE AND t.id = 2 THEN DELETE
         |WHEN NOT MATCHED BY SOURCE THEN UPDATE SET v = 'old'""".stripMargin)

    assertEquals(Set((1L, "x"), (3L, "old")), read(table))
  }

  @Test
  def multipleSourceRowsMatchingOneTargetRowFailTheMerge(): Unit = {
    // Two source rows with id 1 match one target row under an UPDATE, which is ambiguous, so the
    // merge throws.
    val table = newTable((1L, "a"), (2L, "b"))
    val e = assertThrows(classOf[UnsupportedOperationException], () => spark.sql(
      s"""MERGE INTO $table t USING ${source("(1L, 'x'), (1L, 'y')")}
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET v = s.v""".stripMargin))
    assertTrue(e.getMessage.contains("multiple source rows matched"), e.getMessage)
    // Nothing was committed.
    assertEquals(0L, log(table).update().version)
    assertEquals(Set((1L, "a"), (2L, "b")), read(table))
  }

  @Test
  def anUnconditionalDeleteMayBeMatchedByMultipleSourceRows(): Unit = {
    // The same two duplicate source rows are accepted here because the only action is an
    // unconditional DELETE; row 1 is removed once.
    val table = newTable((1L, "a"), (2L, "b"))
    spark.sql(
      s"""MERGE INTO $table t USING ${source("(1L, 'x'), (1L, 'y')")}
         |ON t.id = s.id
         |WHEN MATCHED THEN DELETE""".stripMargin)

    assertEquals(Set((2L, "b")), read(table))
  }

  @Test
  def anInsertOnlyMergeAddsFilesAndRemovesNone(): Unit = {
    val table = newTable((1L, "a"))
    // The file count before the merge, used to check that exactly one file is added.
    val filesBefore = log(table).update().numOfFiles
    // A broadcast of the target's scan fails the check of the Photon plan's broadcasts
    // (ValidateSparkPlanEdge compares the scan, columnar before the transitions are in, with the
    // join), so the anti join is not broadcast here.
    spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
    try {
      spark.sql(
        s"""MERGE INTO $table t USING ${source("(1L, 'x'), (7L, 'y')")}
           |ON t.id = s.id
           |WHEN NOT MATCHED THEN INSERT *""".stripMargin)
    } finally {
      // Unset in `finally` so that the tests after this one, which share the session, plan with
      // the default threshold even if the merge throws.
      spark.conf.unset("spark.sql.autoBroadcastJoinThreshold")
    }

    assertEquals(Set((1L, "a"), (7L, "y")), read(table))
    val snapshot = log(table).update()
    // Source id 1 matches and so is skipped; only id 7 is written, as one new file, and no file is
    // removed.
    assertEquals(filesBefore + 1, snapshot.numOfFiles)
    assertEquals(0L, snapshot.numOfRemoves)
  }

  @Test
  def assignedValuesTakeTheTypesOfTheTargetColumns(): Unit = {
    // `SET *` and `INSERT *` cast the INT source values to the BIGINT target column; `read` calls
    // `getLong` and expects the ids to still be BIGINT.
    val table = newTable((1L, "a"))
    // The source ids are INT; the target's are BIGINT.
    spark.sql(
      s"""MERGE INTO $table t USING (SELECT * FROM VALUES (1, 'x'), (2, 'y') AS s(id, v))
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET *
         |WHEN NOT MATCHED THEN INSERT *""".stripMargin)

    assertEquals(Set((1L, "x"), (2L, "y")), read(table))
  }

  @Test
  def aMergeThatMatchesNothingChangesNoFile(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"))
    // The `AddFile` actions before the merge, compared as a set with those after it.
    val filesBefore = log(table).update().allFiles.collect().toSet
    spark.sql(
      s"""MERGE INTO $table t USING ${source("(9L, 'x')")}
         |ON t.id = s.id
         |WHEN MATCHED THEN DELETE""".stripMargin)

    val snapshot = log(table).update()
    // Source id 9 matches no row, yet the merge still commits version 1, recorded as MERGE, and
    // the set of files is unchanged.
    assertEquals(1L, snapshot.version)
    assertEquals(filesBefore, snapshot.allFiles.collect().toSet)
    assertEquals("MERGE", lastOperation(table))
  }

  @Test
  def aMergeThatBreaksANotNullConstraintFailsAndCommitsNothing(): Unit = {
    val table = newTable((1L, "a"))
    // Commits version 1 by hand: the metadata is kept except for a schema in which `id` is
    // non-nullable. A failed merge must therefore leave the version at 1.
    val txn = log(table).startTransaction()
    txn.commit(Seq(txn.metadata.copy(schemaString = new StructType()
      .add("id", LongType, nullable = false).add("v", StringType).json)),
      DeltaOperations.ManualUpdate)

    // The analyzer makes the values inserted into a NOT NULL column assert that they are not null.
    val e = assertThrows(classOf[SparkException], () => spark.sql(
      s"""MERGE INTO $table t USING (SELECT CAST(NULL AS BIGINT) AS id, 'x' AS v) s
         |ON t.id = s.id
         |WHEN NOT MATCHED THEN INSERT *""".stripMargin))
    // The null check fails inside a job, so its message is found on the root cause of the
    // SparkException and not on the exception itself.
    assertTrue(ExceptionUtils.getRootCause(e).getMessage.contains("non-nullable"), e.getMessage)
    assertEquals(1L, log(table).update().version)
    assertEquals(Set((1L, "a")), read(table))
  }
}

/*
 * Runs MERGE INTO as SQL on catalog tables whose rows start in one file, with low shuffle merge on
 * for the whole session. It checks the table contents, the command's metrics, the usage log, file
 * tags and the change feed. The shared source holds ids 2, 3 and 4 and ends in the ON clause, so
 * each statement adds only its WHEN clauses. Against a table of 1, 2, 3 and 5, ids 2 and 3 match,
 * 4 is not matched, and 1 and 5 are left as they were. Tests that change a session setting unset
 * it in finally.
 */
package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.DMLWithDeletionVectorsSuite
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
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
    // The session starts once, so low shuffle merge is on for every test in the class.
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "LowShuffleMergeSuite",
      "spark.databricks.delta.merge.enableLowShuffle" -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Tables made by earlier tests stay in the session's catalog, so each new table takes the next
   * number in its name.
   */
  private var tables = 0

  /** A catalog table of (id, v) rows, all in one file. */
  private def newTable(rows: (Long, String)*): String = {
    tables += 1
    val name = s"lsm_t$tables"
    // Importing implicits needs a stable identifier, so the var spark is copied into a val.
    val session = spark
    import session.implicits._
    // repartition(1) writes every row into one file, so a merge that matches any row touches the
    // table's only file.
    rows.toDF("id", "v").repartition(1).write.format("delta").saveAsTable(name)
    name
  }

  /**
   * Turns deletion vectors on for `table`, with the table properties `properties`, and has low
   * shuffle merges write them; returns the table's log.
   */
  private def withDeletionVectors(table: String, properties: (String, String)*): DeltaLog = {
    // The session flag makes low shuffle merges write persistent deletion vectors. It stays set
    // for later tests until the caller unsets it, which each caller does in finally.
    val deltaLog = DMLWithDeletionVectorsSuite.allowDeletionVectors(spark, table, properties: _*)
    spark.conf.set(DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS.key, "true")
    deltaLog
  }

  private def read(table: String): Set[(Long, String)] =
    spark.table(table).collect().map(r => (r.getLong(0), r.getString(1))).toSet

  private val source =
    "(SELECT * FROM VALUES (2L, 'B'), (3L, 'C'), (4L, 'd') AS s(id, v)) s ON t.id = s.id"

  /** The metrics of the merge that `result` ran. */
  private def metrics(result: DataFrame): Map[String, Long] =
    // The command runs under CommandResultExec, whose command physical plan is an
    // ExecutedCommandExec holding the merge command and its SQL metrics. .get throws if the plan
    // has any other shape.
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
    // Positive, because rows 1, 3 and 5 are written again into a new file.
    assertTrue(m("numTargetBytesRewrittenUnmodified") > 0)
    assertEquals(1L, m("numTargetRowsUpdated"))
    assertEquals(1L, m("numTargetRowsInserted"))
    // The single touched file is removed and replaced.
    assertEquals(1L, m("numTargetFilesRemoved"))
  }

  @Test
  def theMergeRecordsItsLowShuffleStats(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    // Captures the usage events raised while the block runs. Only those tagged
    // delta.dml.merge.stats carry the merge's stats, and their blob is parsed as JSON.
    val usage = TestUsageLogging.captureUsage(spark.sparkContext) {
      spark.sql(s"MERGE INTO $table t USING $source " +
        "WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v")
    }
    val stats = usage.filter(_.tags.get(TagDefinitions.TAG_OP_TYPE)
      .contains("delta.dml.merge.stats")).flatMap(_.blob).map(JsonUtils.mapper.readTree)
    // One stats record per merge; if not, the message shows every captured event.
    assertEquals(1, stats.size, usage.toString)
    val merge = stats.head
    // The touched file's unmodified rows were written again, found by the row index sets that
    // the merge stored as deletion vectors.
    assertEquals(0L, merge.get("numberOfFilesSkippedDuringWriteUnmodified").asLong)
    assertTrue(merge.get("deletionVectorStats").get("numDeletionVectors").asLong > 0,
      merge.toString)
    // Only the type is checked, because the time depends on the run.
    assertTrue(merge.get("writeUnmodifiedTimeMs").isNumber)
    // The table is unpartitioned, so this counter is JSON null.
    assertTrue(merge.get("targetPartitionsWithUnmodifiedRewrites").isNull)
    // No tuning was applied, so the target size is the session's max file size setting.
    assertEquals(spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE),
      merge.get("targetTableTargetFileSize").asLong)
  }

  @Test
  def theRewrittenUnmodifiedRowsKeepTheInsertionTimeOfTheirFile(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    val deltaLog = DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)))
    // The table's single file before the merge; its insertion time is what the rewritten copy must
    // keep.
    val touched = deltaLog.update().allFiles.head()
    spark.sql(s"MERGE INTO $table t USING $source " +
      "WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v")
    // Reads each file's insertion-time tag as an Option of its string; a file without the tag
    // gives None.
    val times = deltaLog.update().allFiles.collect().map(_.tag(AddFile.Tags.INSERTION_TIME))
    assertTrue(times.contains(Some(touched.insertionTime.toString)), times.toSeq.toString)
  }

  @Test
  def aDeleteOnlyMergeCountsTheDeletedRowsWhileFindingTouchedFiles(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    // Ids 2 and 3 match and are deleted, id 4 has no clause, and all three source rows are
    // counted.
    val m = metrics(spark.sql(s"MERGE INTO $table t USING $source WHEN MATCHED THEN DELETE"))
    assertEquals(Set((1L, "a"), (5L, "e")), read(table))
    assertEquals(2L, m("numTargetRowsDeleted"))
    assertEquals(2L, m("numTargetRowsMatchedDeleted"))
    assertEquals(3L, m("numSourceRows"))
  }

  @Test
  def notMatchedBySourceRowsAreFoundByTheirOwnJob(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    // Both matched rows, 2 and 3, take the source value. Of the unmatched target rows 1 and 5,
    // only 5 meets the BY SOURCE condition and is deleted. Id 4 is not inserted because there is
    // no NOT MATCHED clause.
    spark.sql(
      s"""MERGE INTO $table t USING $source
         |WHEN MATCHED THEN UPDATE SET v = s.v
         |WHEN NOT MATCHED BY SOURCE AND t.id = 5 THEN DELETE""".stripMargin)
    assertEquals(Set((1L, "a"), (2L, "B"), (3L, "C")), read(table))
  }

  @Test
  def multipleSourceRowsMatchingOneTargetRowFailTheMerge(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"))
    // Target row 1 matches two source rows, so the merge fails. The read after it shows the table
    // unchanged.
    assertThrows(classOf[UnsupportedOperationException], () => spark.sql(
      s"""MERGE INTO $table t USING (SELECT * FROM VALUES (1L, 'x'), (1L, 'y') AS s(id, v)) s
         |ON t.id = s.id
         |WHEN MATCHED THEN UPDATE SET v = s.v""".stripMargin))
    assertEquals(Set((1L, "a"), (2L, "b")), read(table))
  }

  @Test
  def persistentDeletionVectorsMarkTheUpdatedRowsInsteadOfRewritingTheFile(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    val deltaLog = withDeletionVectors(table)
    try {
      val m = metrics(spark.sql(s"MERGE INTO $table t USING $source " +
        "WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v"))
      assertEquals(Set((1L, "a"), (2L, "B"), (3L, "c"), (5L, "e")), read(table))
      // No rows are copied: row 2 is marked in a deletion vector, and its updated value is written
      // as new data.
      assertEquals(0L, m("numTargetRowsCopied"))
      assertEquals(1L, m("numTargetDeletionVectorsAdded"))
      // The next merge reads the file's deletion vector and adds its own rows to it.
      spark.sql(s"MERGE INTO $table t USING $source WHEN MATCHED AND s.id = 3 THEN DELETE")
      assertEquals(Set((1L, "a"), (2L, "B"), (5L, "e")), read(table))
      // Files without a vector give null and are dropped by Option. The one remaining vector marks
      // two rows: 2 from the update and 3 from the delete.
      val dvs = deltaLog.update().allFiles.collect().flatMap(f => Option(f.deletionVector))
      assertEquals(Seq(2L), dvs.map(_.cardinality).toSeq)
    } finally {
      // Unset even on failure, so later tests rewrite files instead of writing deletion vectors.
      spark.conf.unset(DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS.key)
    }
  }

  /** The change data of the last commit of the table, as (id, v, change type). */
  private def lastChanges(deltaLog: DeltaLog): Set[(Long, String, String)] = {
    val version = deltaLog.update().version
    CDCReader.changesToBatchDF(deltaLog, version, version, spark)
      .select("id", "v", CDCReader.CDC_TYPE_COLUMN_NAME).collect()
      .map(r => (r.getLong(0), r.getString(1), r.getString(2))).toSet
  }

  @Test
  def theChangeDataOfAMergeRewritingFilesAreTheRowsItsClausesChange(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"), (5L, "e"))
    // The change feed is turned on after the rows are written, so only the merge's commit produces
    // change data.
    spark.sql(s"ALTER TABLE $table SET TBLPROPERTIES ('delta.enableChangeDataFeed' = 'true')")
    val deltaLog = DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)))
    val m = metrics(spark.sql(
      s"""MERGE INTO $table t USING $source
         |WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v
         |WHEN MATCHED THEN DELETE
         |WHEN NOT MATCHED THEN INSERT *""".stripMargin))
    // Row 2 is updated, row 3 is deleted by the second matched clause, row 4 is inserted, and rows
    // 1 and 5 are unchanged.
    assertEquals(Set((1L, "a"), (2L, "B"), (4L, "d"), (5L, "e")), read(table))
    // Rows 1 and 5, copied from the rewritten file, are no change.
    assertEquals(Set((2L, "b", "update_preimage"), (2L, "B", "update_postimage"),
      (3L, "c", "delete"), (4L, "d", "insert")), lastChanges(deltaLog))
    // Rows 1 and 5 are copied from the rewritten file into the new one.
    assertEquals(2L, m("numTargetRowsCopied"))
  }

  @Test
  def unmodifiedRowsMixedIntoTheModifiedWriteAreNoChange(): Unit = {
    // Takes a name the same way newTable does, because this table needs its own partitioned
    // schema.
    tables += 1
    val table = s"lsm_t$tables"
    // Partitioned by v with change feed on: ids 1 and 2 share partition a, and id 3 is in
    // partition b.
    spark.sql(s"CREATE TABLE $table (id BIGINT, v STRING) USING delta PARTITIONED BY (v) " +
      "TBLPROPERTIES ('delta.enableChangeDataFeed' = 'true')")
    // The hint writes all rows from one task, so partition a's file holds both 1 and 2.
    spark.sql(s"INSERT INTO $table SELECT /*+ REPARTITION(1) */ * " +
      "FROM VALUES (1L, 'a'), (2L, 'a'), (3L, 'b') AS r(id, v)")
    val deltaLog = DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)))
    // With this set to all, the touched file of partition a is mixed into the write of modified
    // rows, as the metric below counts.
    spark.conf.set(DeltaSQLConf.MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED.key, "all")
    val m = try {
      metrics(spark.sql(s"MERGE INTO $table t USING (SELECT 2L AS id) s ON t.id = s.id " +
        "WHEN MATCHED THEN UPDATE SET id = 20"))
    } finally {
      spark.conf.unset(DeltaSQLConf.MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED.key)
    }
    assertEquals(1L, m("numTargetFilesMixedIntoWriteModified"))
    assertEquals(Set((1L, "a"), (20L, "a"), (3L, "b")), read(table))
    // Row 1 is written again beside row 20 but is not change data; only the update of id 2 to 20
    // is.
    assertEquals(Set((2L, "a", "update_preimage"), (20L, "a", "update_postimage")),
      lastChanges(deltaLog))
  }

  @Test
  def theChangeDataOfAMergeWritingDeletionVectorsAreTheRowsTheyMark(): Unit = {
    val table = newTable((1L, "a"), (2L, "b"), (3L, "c"))
    // Turns on the change feed as a table property in the same call that enables deletion vectors.
    val deltaLog = withDeletionVectors(table, "delta.enableChangeDataFeed" -> "true")
    try {
      // Source id 3 matches but fails s.id = 2, so it stays as it was; id 2 is updated and id 4 is
      // inserted.
      spark.sql(s"MERGE INTO $table t USING $source " +
        "WHEN MATCHED AND s.id = 2 THEN UPDATE SET v = s.v WHEN NOT MATCHED THEN INSERT *")
      assertEquals(Set((1L, "a"), (2L, "B"), (3L, "c"), (4L, "d")), read(table))
      // The file keeps its rows 1 and 3: only the rows the merge changed are change data.
      assertEquals(Set((2L, "b", "update_preimage"), (2L, "B", "update_postimage"),
        (4L, "d", "insert")), lastChanges(deltaLog))
    } finally {
      // Unset even on failure, so later tests rewrite files instead of writing deletion vectors.
      spark.conf.unset(DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS.key)
    }
  }
}

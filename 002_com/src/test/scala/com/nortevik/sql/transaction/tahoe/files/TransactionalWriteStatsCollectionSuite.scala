/*
 * Checks the per-file statistics that a Delta write records in each AddFile. A CREATE TABLE AS
 * SELECT that is forced into one file is read back through the log's latest snapshot, and its
 * stats JSON is parsed with Jackson. A second test commits a property that limits the indexed
 * columns, and a third turns collection off for the session. The helpers chain: dir resolves a
 * catalog table name to its location, files loads the log at that location and lists the
 * snapshot's files, and stats parses one file's stats string. All tests share one session and use
 * distinct table names.
 */
package com.nortevik.sql.transaction.tahoe.files

import com.fasterxml.jackson.databind.JsonNode
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * The statistics that a write through a transaction records in the files it adds, for tables
 * written as SQL in a session of the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TransactionalWriteStatsCollectionSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse(
      "local[2]", "TransactionalWriteStatsCollectionSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def dir(table: String): String =
    spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)).location.toString

  /** The files of `table`'s latest version. */
  private def files(table: String): Seq[AddFile] =
    // update() brings the log to its latest version, so the files written by the statement that
    // just ran are included; collect brings the file list to the driver.
    DeltaLog.forTable(spark, dir(table)).update().allFiles.collect().toSeq

  /**
   * Parses the stats string into a tree whose numRecords, minValues, maxValues and nullCount
   * fields the tests read.
   */
  private def stats(file: AddFile): JsonNode = JsonUtils.mapper.readTree(file.stats)

  @Test
  def writtenFilesCarryTheStatsOfTheirRows(): Unit = {
    // The REPARTITION(1) hint puts all three rows into one file, which the single-element pattern
    // below depends on.
    spark.sql("CREATE TABLE stats_t USING delta AS SELECT /*+ REPARTITION(1) */ * FROM VALUES " +
      "(3L, 'c', true), (1L, NULL, false), (7L, 'a', true) AS v(id, name, flag)")

    // The pattern throws a MatchError unless the table has exactly one file.
    val Seq(file) = files("stats_t")
    val s = stats(file)
    assertEquals(3L, s.get("numRecords").asLong)
    assertEquals(Some(3L), file.numLogicalRecords)
    // Worked example: ids 3, 1 and 7 give min 1 and max 7; names c, NULL and a give min a, max c
    // and one null.
    assertEquals(1L, s.get("minValues").get("id").asLong)
    assertEquals(7L, s.get("maxValues").get("id").asLong)
    assertEquals("a", s.get("minValues").get("name").asText)
    assertEquals("c", s.get("maxValues").get("name").asText)
    assertEquals(1L, s.get("nullCount").get("name").asLong)
    assertEquals(0L, s.get("nullCount").get("flag").asLong)
    // Booleans have no order the stats keep: only their nulls are counted.
    assertFalse(s.get("minValues").has("flag"))
  }

  @Test
  def onlyTheIndexedColumnsGetStats(): Unit = {
    spark.sql("CREATE TABLE stats_first USING delta AS SELECT 5L AS id, 'e' AS name")
    val log = DeltaLog.forTable(spark, dir("stats_first"))
    // The transaction reads the current metadata so that its copy can be committed with the new
    // configuration.
    val txn = log.startTransaction()
    val indexFirstColumn = Map("delta.dataSkippingNumIndexedCols" -> "1")
    // copy replaces the whole configuration map with this one property; the commit is recorded as
    // a SetTableProperties operation.
    txn.commit(Seq(txn.metadata.copy(configuration = indexFirstColumn)),
      DeltaOperations.SetTableProperties(indexFirstColumn))
    // This file is written after the property commit, so it carries stats for id alone.
    spark.sql("INSERT INTO stats_first VALUES (2L, 'b')")

    // The file written before the property was set keeps the stats of both columns.
    val (after, before) =
      // The inserted row has id 2 and the CTAS row has id 5, so splitting on min id separates the
      // new file from the old one.
      files("stats_first").partition(f => stats(f).get("minValues").get("id").asLong == 2L)
    assertTrue(stats(before.head).get("minValues").has("name"))
    val s = stats(after.head)
    assertEquals(1L, s.get("numRecords").asLong)
    assertFalse(s.get("minValues").has("name"))
    assertFalse(s.get("nullCount").has("name"))
    assertEquals(2, files("stats_first").size)
  }

  @Test
  def noStatsWhenTheSessionCollectsNone(): Unit = {
    // The finally block unsets the setting even if the create fails, so the other tests in the
    // shared session still collect stats.
    spark.conf.set(DeltaSQLConf.DELTA_COLLECT_STATS.key, "false")
    try {
      spark.sql("CREATE TABLE stats_off USING delta AS SELECT 1L AS id")
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_COLLECT_STATS.key)
    }
    assertTrue(files("stats_off").forall(_.stats == null))
  }
}

/*
 * Creates small Delta source tables of (k, v) rows and materialized views over them, then runs
 * REFRESH MATERIALIZED VIEW and checks the view's rows and Delta history. A view whose query
 * passes Incrementalizer.isEligible is written first and later merged with the changes since the
 * last refresh; any other view is written again each time. Further tests check eligibility reasons
 * and the refusal of non-deterministic or non-Delta inputs. They also check how TableChanges and
 * ChangeSet read a source's Delta log.
 */
package com.nortevik.sql.util.materializedviews

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTableEdge}
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * Incremental maintenance of materialized views stored in Delta: REFRESH MATERIALIZED VIEW merges
 * the changes of the view's input since the provenance of the last refresh into the view, when
 * the view's query allows it.
 */
@TestInstance(Lifecycle.PER_CLASS)
class IncrementalizerSuite {

  private var spark: SparkSession = _
  /**
   * Shared counter: newTable increments it before naming, so the first source is mv_src1, and
   * newView reuses the current value.
   */
  private var tables = 0

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "IncrementalizerSuite",
      "spark.databricks.materializedView.enabled" -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** A Delta table of (k, v) rows. */
  private def newTable(rows: (Long, Long)*): String = {
    tables += 1
    val name = s"mv_src$tables"
    val session = spark
    import session.implicits._
    rows.toDF("k", "v").write.format("delta").saveAsTable(name)
    name
  }

  private def location(table: String): String =
    spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)).location.toString

  private def analyzed(sql: String) = spark.sql(sql).queryExecution.analyzed

  /** A materialized view stored in Delta with the query `query`. */
  private def newView(query: String): TableIdentifier = {
    // Named after the current counter, so each view must follow its own newTable call or two views
    // would share a name.
    val mv = TableIdentifier(s"mv$tables", Some("default"))
    // The entry starts with an empty schema and its own fresh temporary location, which the first
    // refresh fills.
    spark.sessionState.catalog.createTable(CatalogTableEdge(
      identifier = mv,
      tableType = CatalogTableEdge.MATERIALIZED_VIEW,
      storage = CatalogStorageFormat.empty.copy(
        locationUri = Some(Files.createTempDirectory("mv").resolve("t").toUri)),
      schema = new StructType(),
      provider = Some("delta"),
      viewText = Some(query)), ignoreIfExists = false)
    mv
  }

  private def operations(mv: TableIdentifier): Seq[String] = {
    val dir = spark.sessionState.catalog.getTableMetadata(mv).location.toString
    // History comes newest first; reversing gives the operations in commit order, read from each
    // row's third column.
    DescribeDeltaHistory(Some(dir), None, None).history(spark).map(_.getString(2)).reverse
  }

  private def rows(mv: TableIdentifier): Set[(Long, Long, Long, Long)] = {
    val dir = spark.sessionState.catalog.getTableMetadata(mv).location.toString
    spark.read.format("delta").load(dir).select("k", "s", "c", "n").collect()
      .map(r => (r.getLong(0), r.getLong(1), r.getLong(2), r.getLong(3))).toSet
  }

  @Test
  def aRefreshMergesTheChangesOfTheInputSinceTheLastRefresh(): Unit = {
    val src = newTable((1L, 10L), (1L, 5L), (2L, 7L))
    val mv = newView(
      s"SELECT k, sum(v) AS s, count(v) AS c, count(1) AS n FROM $src GROUP BY k")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    // Key 1 has v 10 and 5, so s is 15 and both counts are 2; key 2 has just 7.
    assertEquals(Set((1L, 15L, 2L, 2L), (2L, 7L, 1L, 1L)), rows(mv))
    // Each refresh adds two commits: the data write, then a manual update.
    assertEquals(Seq("WRITE", "Manual Update"), operations(mv))

    spark.sql(s"INSERT INTO $src VALUES (1, 1), (3, 4)")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    // The merge only adds the new rows: key 1 gains v 1 to reach 16 with counts of 3, and key 3
    // appears with 4.
    assertEquals(Set((1L, 16L, 3L, 3L), (2L, 7L, 1L, 1L), (3L, 4L, 1L, 1L)), rows(mv))
    assertEquals(Seq("WRITE", "Manual Update", "MERGE", "Manual Update"), operations(mv))

    // A key whose rows are all deleted leaves the view.
    spark.sql(s"DELETE FROM $src WHERE k = 2")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    assertEquals(Set((1L, 16L, 3L, 3L), (3L, 4L, 1L, 1L)), rows(mv))
  }

  @Test
  def aKeyAddedAndDeletedBetweenRefreshesStaysOutOfTheView(): Unit = {
    val src = newTable((1L, 10L))
    val mv = newView(
      s"SELECT k, sum(v) AS s, count(v) AS c, count(1) AS n FROM $src GROUP BY k")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    spark.sql(s"INSERT INTO $src VALUES (1, 1), (4, 9)")
    spark.sql(s"DELETE FROM $src WHERE k = 4")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    // Key 4's insert and delete cancel within the range, yet the refresh still merges, and only
    // key 1 changes, from 10 to 11 with counts of 2.
    assertEquals(Seq("WRITE", "Manual Update", "MERGE", "Manual Update"), operations(mv))
    assertEquals(Set((1L, 11L, 2L, 2L)), rows(mv))
  }

  @Test
  def aQueryThatCannotBeMaintainedIsComputedAgain(): Unit = {
    val src = newTable((1L, 10L))
    // No count(1): the view is written over at each refresh.
    val mv = newView(s"SELECT k, sum(v) AS s, count(v) AS c, count(v) AS n FROM $src GROUP BY k")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    spark.sql(s"INSERT INTO $src VALUES (1, 2)")
    spark.sql(s"REFRESH MATERIALIZED VIEW ${mv.quotedString}")
    assertEquals(Set((1L, 12L, 2L, 2L)), rows(mv))
    // Both refreshes are full writes, yet the result of 12 with counts of 2 matches what a merge
    // would give.
    assertEquals(Seq("WRITE", "Manual Update", "WRITE", "Manual Update"), operations(mv))
  }

  @Test
  def eligibilityNamesTheFirstRuleThePlanBreaks(): Unit = {
    val a = newTable((1L, 1L))
    val b = newTable((1L, 1L))
    // isEligible gives a reason only when the plan breaks a rule; None means the query can be
    // maintained.
    def reason(sql: String) = Incrementalizer.isEligible(analyzed(sql)).reason
    assertEquals(None, reason(s"SELECT k, sum(v) s, count(v) c, count(1) n FROM $a GROUP BY k"))
    assertEquals(Some(NonIncrementalizableReason.MORE_THAN_ONE_INPUT),
      reason(s"SELECT $a.k, count(1) n FROM $a JOIN $b ON $a.k = $b.k GROUP BY $a.k"))
    assertEquals(Some(NonIncrementalizableReason.TIMESTMAP_FUNC),
      reason(s"SELECT k, count(1) n FROM $a WHERE current_timestamp() > '2000-01-01' GROUP BY k"))
    assertEquals(Some(NonIncrementalizableReason.NON_AGGREGATION), reason(s"SELECT k FROM $a"))
    assertEquals(Some(NonIncrementalizableReason.NON_ATTR_REF_GROUPING_EXPR),
      reason(s"SELECT count(1) n FROM $a GROUP BY k + 1"))
    assertEquals(Some(NonIncrementalizableReason.UNSUPPORTED_AGG_EXPR),
      reason(s"SELECT k, max(v) m, count(1) n FROM $a GROUP BY k"))
    // A sum needs a count of the same column beside it and every query needs count(1); a sum with
    // only count(1) fails the first rule.
    assertEquals(Some(NonIncrementalizableReason.NO_COUNT_FOR_SUM),
      reason(s"SELECT k, sum(v) s, count(1) n FROM $a GROUP BY k"))
    assertEquals(Some(NonIncrementalizableReason.NO_COUNT_STAR_EXPR),
      reason(s"SELECT k, sum(v) s, count(v) c FROM $a GROUP BY k"))
  }

  @Test
  def viewsOfOtherInputsOrNonDeterministicQueriesAreRefused(): Unit = {
    val src = newTable((1L, 1L))
    // Returns the message of the analysis error the check must raise.
    def check(sql: String): String = assertThrows(classOf[AnalysisException],
      () => EnzymeUtils.checkMVEligibility(spark, analyzed(sql), sql)).getMessage
    EnzymeUtils.checkMVEligibility(spark, analyzed(s"SELECT k FROM $src"), s"SELECT k FROM $src")
    assertTrue(check(s"SELECT k, rand() r FROM $src").contains("deterministic"))
    assertTrue(check(s"SELECT k, current_user() u FROM $src").contains("deterministic"))
    spark.range(1).write.format("parquet").saveAsTable("mv_parquet_src")
    // A Parquet table is refused because inputs must be Delta, and a temporary view is refused as
    // an input too.
    assertTrue(check("SELECT id FROM mv_parquet_src").contains("Delta"))
    spark.sql(s"CREATE OR REPLACE TEMPORARY VIEW mv_view_src AS SELECT * FROM $src")
    assertTrue(check("SELECT k FROM mv_view_src").contains("views"))
  }

  @Test
  def changesOfARangeCancelFilesAddedAndRemovedInIt(): Unit = {
    val src = newTable((1L, 1L))
    val deltaLog = DeltaLog.forTable(spark, location(src))
    spark.sql(s"INSERT INTO $src VALUES (2, 2)")
    // Takes the files that version 1 added with a data change and commits their removes, undoing
    // the insert.
    val added = TableChanges(deltaLog, 0, 1).addFileActionsWithDataChange()
    deltaLog.startTransaction().commit(added.map(_.remove), DeltaOperations.Delete(Nil))
    val end = deltaLog.update().version
    val changes = TableChanges(deltaLog, 0, end)
    // Over 0 to end the added and removed files cancel, so there are no data changes and no
    // append-only change set.
    assertEquals(Some(false), changes.hasDataChanges)
    assertEquals(None, changes.getAppendOnlyChanges)
    assertEquals(Some(true), TableChanges(deltaLog, 0, 1).hasDataChanges)
    // Over 0 to 1 alone the insert is append-only, giving the one new row with k equal to 2.
    assertEquals(Some(Seq(2L)),
      TableChanges(deltaLog, 0, 1).getAppendOnlyChanges.map(_.collect().map(_.getLong(0)).toSeq))
    assertEquals(Some(false), TableChanges(deltaLog, end, end).hasDataChanges)

    // A nullable column added keeps the old rows readable; a column dropped does not, and then no
    // changes are given.
    def commitSchema(schema: StructType): TableChanges = {
      // Commits only new metadata with the given schema and returns the changes from the version
      // before it to the one after.
      val before = deltaLog.update()
      deltaLog.startTransaction().commit(
        Seq(before.metadata.copy(schemaString = schema.json)), DeltaOperations.ManualUpdate)
      TableChanges(deltaLog, before.version, deltaLog.update().version)
    }
    val widened = commitSchema(new StructType().add("k", LongType).add("v", LongType)
      .add("w", LongType))
    assertTrue(widened.hasMetadataChanges)
    assertFalse(widened.hasIncompatibleSchemaChanges)
    val narrowed = commitSchema(new StructType().add("k", LongType))
    assertTrue(narrowed.hasIncompatibleSchemaChanges)
    // After an incompatible schema change, hasDataChanges gives None instead of an answer.
    assertEquals(None, narrowed.hasDataChanges)
  }

  @Test
  def aChangeSetNeedsTheLogOfEveryInputOfTheProvenance(): Unit = {
    val src = newTable((1L, 1L))
    val deltaLog = DeltaLog.forTable(spark, location(src))
    // The provenance names an input called missing that the empty log map passed to ChangeSet
    // lacks, so building the change set fails with that name.
    val provenance = MVProvenance.createVersionedMaterializationProvenance(RuntimeVersion(),
      Seq(InputDeltaVersion(Some("missing"), None, None, Some(0L))),
      MVProvenance.createVersionedQueryFingerprint("q"))
    val last = MVProvenanceWithDeltaLog(provenance, deltaLog, 0L)
    val e = assertThrows(classOf[IllegalArgumentException],
      () => ChangeSet(last, Map.empty[String, DeltaLog]))
    assertTrue(e.getMessage.contains("missing"))
  }
}

/*
 * Creates three tables once, two parquet and one delta. Each test then runs SQL with the lineage
 * conf set inside TestUsageLogging.captureUsage. It decodes the base64 proto blobs of the captured
 * usage records into command lineages or join records. The last test drives the streaming query
 * cache directly with its own clock.
 */
package com.nortevik.sql

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.spark.util.{MetricDefinitions, TestUsageLogging, UsageRecord}
import com.nortevik.spark.util.TagDefinitions.TAG_STATUS
import com.nortevik.sql.DataLineage.{CommandLineage, JoinRecord}
import org.apache.spark.SparkConf
import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.util.ClockEdge.SystemClock

/**
 * The data lineage of the queries that the program's sessions run, recorded by the session's
 * lineage listener as usage records.
 */
@TestInstance(Lifecycle.PER_CLASS)
class DataLineageSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .setAppName("DataLineageSuite").set("spark.ui.enabled", "false"))
    // IF NOT EXISTS lets setup pass when a table of that name is already in the warehouse.
    spark.sql("CREATE TABLE IF NOT EXISTS lineage_t1 (a INT, b INT) USING parquet")
    spark.sql("CREATE TABLE IF NOT EXISTS lineage_t2 (a INT) USING parquet")
    spark.sql("CREATE TABLE IF NOT EXISTS lineage_t3 (a INT) USING delta")
    // The listener handles queries after they ran: let it handle these before lineage is on.
    LiveListenerBusEdge.waitUntilEmpty(spark.sparkContext)
  }

  @AfterAll
  def tearDown(): Unit = {
    spark.sql("DROP TABLE IF EXISTS lineage_t1")
    spark.sql("DROP TABLE IF EXISTS lineage_t2")
    spark.sql("DROP TABLE IF EXISTS lineage_t3")
  }

  /**
   * sql is by-name, so it runs inside the capture; the conf is unset in finally, so a failing body
   * still leaves later tests on the default.
   */
  private def records(enabled: Boolean)(sql: => Unit): Seq[UsageRecord] = {
    spark.conf.set(DatabricksSQLConf.DATA_LINEAGE_ENABLED.key, enabled)
    try {
      TestUsageLogging.captureUsage(spark.sparkContext)(sql)
    } finally {
      spark.conf.unset(DatabricksSQLConf.DATA_LINEAGE_ENABLED.key)
    }
  }

  /**
   * Keeps only lineage events; blob.get throws if such a record has no blob.
   */
  private def commandLineages(records: Seq[UsageRecord]): Seq[CommandLineage] =
    records.filter(_.metric == MetricDefinitions.EVENT_DATA_LINEAGE)
      .map(r => CommandLineage.fromProtoBase64(r.blob.get))

  @Test
  def insertRecordsTheColumnsItsTargetComesFrom(): Unit = {
    val lineages = commandLineages(records(enabled = true) {
      spark.sql("INSERT INTO lineage_t2 SELECT a FROM lineage_t1")
    })
    assertEquals(1, lineages.size)
    val lineage = lineages.head
    assertTrue(lineage.table.name.endsWith("default.lineage_t2"), lineage.table.name)
    // The root entry is the one whose target is the written table. Its sources are cut to their
    // last two name parts, so any leading prefix such as a catalog name drops out.
    val root = lineage.lineages.find(_.target == lineage.table).get
    assertEquals(Seq("default.lineage_t1"), root.sources.map(_.name.split('.').takeRight(2)
      .mkString(".")))
    // columns maps target column a to the source columns it came from.
    assertEquals(Seq("a"), root.columns("a").map(_.name))
  }

  @Test
  def anInsertIntoATableOfTheFormatNamesItsTargetByItsCatalogName(): Unit = {
    val lineages = commandLineages(records(enabled = true) {
      spark.sql("INSERT INTO lineage_t3 SELECT a FROM lineage_t1")
    })
    // The delta target is named in full, with its catalog included.
    assertEquals(Seq("spark_catalog.default.lineage_t3"), lineages.map(_.table.name))
  }

  @Test
  def nothingIsRecordedWhenLineageIsOff(): Unit = {
    val recorded = records(enabled = false) {
      spark.sql("INSERT INTO lineage_t2 SELECT a FROM lineage_t1")
    }
    assertEquals(Nil, commandLineages(recorded))
  }

  @Test
  def skippedCommandsRecordNoLineage(): Unit = {
    val recorded = records(enabled = true) {
      // Calls recordCommandLineage directly inside skipLineage; even with the conf on, nothing may
      // be recorded.
      DataLineage.skipLineage {
        val session = spark
        DataLineage(session.sessionState.catalog, session.sparkContext).recordCommandLineage(
          session.sql("SELECT a FROM lineage_t1").queryExecution.analyzed)
      }
    }
    assertEquals(Nil, commandLineages(recorded))
  }

  @Test
  def joinsRecordTheirTablesAndKeys(): Unit = {
    val joins = records(enabled = true) {
      // collect runs the query; only join events tagged as successful are kept.
      spark.sql("SELECT x.a FROM lineage_t1 x JOIN lineage_t2 y ON x.a = y.a").collect()
    }.filter(r => r.metric == MetricDefinitions.EVENT_JOIN_INFO && r.tags(TAG_STATUS) == "success")
      .map(r => JoinRecord.fromProtoBase64(r.blob.get))
    assertEquals(1, joins.size)
    val join = joins.head
    assertTrue(join.leftTable.endsWith("lineage_t1"), join.leftTable)
    assertTrue(join.rightTable.endsWith("lineage_t2"), join.rightTable)
    assertEquals("Inner", join.joinType)
    assertEquals(1, join.joinKeys.size)
  }

  @Test
  def aStreamingBatchThatReadsAnotherSourceIsNoDuplicate(): Unit = {
    val cache = new DataLineage.DataLineageStreamingQueryCache(new SystemClock(), 60000L)
    val target = DataLineage.Table("t")
    // Each lineage is an Insert into t whose single entry reads the given sources.
    def lineage(sources: String*): CommandLineage = CommandLineage(target, "Insert",
      Seq(DataLineage.Lineage(target, sources.map(DataLineage.Table(_)))))
    // The first lineage for run id run is new and the same lineage again is not; adding source b
    // makes it new again.
    assertTrue(cache.registerCommandLineage("run", lineage("a")))
    assertFalse(cache.registerCommandLineage("run", lineage("a")))
    assertTrue(cache.registerCommandLineage("run", lineage("a", "b")))
  }
}

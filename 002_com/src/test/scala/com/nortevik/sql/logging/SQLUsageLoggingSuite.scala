/*
 * Runs queries through the shared test session, captures the usage records they emit, and decodes
 * the JSON blobs with SQLUsageLogging.fromJson. One test reads a parquet directory inside a job
 * group and checks three things: the feature-usage entry, the simple plan with its metric values,
 * and the debug entry. The other test joins two analyzed tables with cost-based optimization on
 * and checks the join-statistics counts and estimates. Each test writes its data and drains the
 * listener bus before capturing, so records of the writes are not counted with the query's.
 */
package com.nortevik.sql.logging

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.scheduler.LiveListenerBusEdge

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksSQLConf.SQL_USAGE_LOGGING_SIMPLE_PLAN_ENABLED
import com.nortevik.sql.DatabricksTestSession

/**
 * The features each query run through a session of the program used are logged once it ends.
 */
class SQLUsageLoggingSuite {

  @Test
  def theFeaturesAQueryUsedAreLoggedWhenItEnds(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val sc = spark.sparkContext
    // Each run gets a fresh temporary directory, so the write needs no overwrite mode.
    val path = Files.createTempDirectory("sql-usage").resolve("t").toString
    spark.range(10).write.parquet(path)
    LiveListenerBusEdge.waitUntilEmpty(sc)
    spark.conf.set(SQL_USAGE_LOGGING_SIMPLE_PLAN_ENABLED.key, "true")
    try {
      val records = TestUsageLogging.captureUsage(sc) {
        // The group set here must come back as the job-group tag of the feature record.
        // clearJobGroup in finally keeps it from tagging later jobs on this context.
        sc.setJobGroup("group-1", "a query of the suite")
        try spark.read.parquet(path).filter("id > 3").collect() finally sc.clearJobGroup()
      }
      val features = records.filter(_.metric == MetricDefinitions.METRIC_EDGE_FEATURE_USAGE)
      // Exactly one record is expected; this holds only because the write's records were drained
      // before capture began.
      assertEquals(1, features.size)
      assertEquals(Some("group-1"), features.head.tags.get(TagDefinitions.TAG_SPARK_JOB_GROUP_ID))
      val entry = SQLUsageLogging.fromJson[EdgeFeatureUsageLogEntry](features.head.blob.get)
      // The read through spark.read.parquet is expected to be reported as a v1 data source scan.
      assertEquals(Seq("v1"), entry.dataSourceScans.get.map(_.apiVersion))

      // The simple plan holds the metric values the status store shows.
      val plan = SQLUsageLogging.fromJson[SimplePlanUsage](records
        .find(_.metric == MetricDefinitions.METRIC_SQL_PLAN_SIMPLE).get.blob.get).plan
      // Flattens the tree in pre-order, so the Filter node is found at any depth.
      def nodes(p: SimplePlanWithMetrics): Seq[SimplePlanWithMetrics] =
        p +: p.children.flatMap(nodes)
      // Metric values in the simple plan are strings. The ids 4 through 9 pass id > 3, which gives
      // 6.
      assertEquals(Some("6"),
        nodes(plan).find(_.name == "Filter").flatMap(_.metrics.get("numOutputRows")))

      val debug = SQLUsageLogging.fromJson[SQLUsageLogging.SQLUsageLoggingDebug](records
        .find(_.metric == MetricDefinitions.METRIC_SQL_USAGE_LOGGING_DEBUG).get.blob.get)
      assertEquals(None, debug.failure)
      // The total must be present and positive, since records were logged.
      assertTrue(debug.totalBytesLogged.exists(_ > 0))
    } finally {
      spark.conf.unset(SQL_USAGE_LOGGING_SIMPLE_PLAN_ENABLED.key)
    }
  }

  @Test
  def joinsOnColumnsWithStatisticsAreCounted(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val sc = spark.sparkContext
    Seq("sql_usage_a", "sql_usage_b").foreach { t =>
      spark.range(10).write.mode("overwrite").saveAsTable(t)
      // Column statistics on both tables are what let the join below count as a join with column
      // stats.
      spark.sql(s"ANALYZE TABLE $t COMPUTE STATISTICS FOR ALL COLUMNS")
    }
    LiveListenerBusEdge.waitUntilEmpty(sc)
    // Cost-based optimization is enabled only for this query; the finally unsets it and drops both
    // tables.
    spark.conf.set("spark.sql.cbo.enabled", "true")
    try {
      val records = TestUsageLogging.captureUsage(sc) {
        spark.sql("SELECT * FROM sql_usage_a a JOIN sql_usage_b b ON a.id = b.id").collect()
      }
      val entry = SQLUsageLogging.fromJson[EdgeFeatureUsageLogEntry](records
        .find(_.metric == MetricDefinitions.METRIC_EDGE_FEATURE_USAGE).get.blob.get)
      val joins = entry.joinWithStats.get
      assertEquals(Some(1), joins.numJoins)
      assertEquals(Some(1), joins.numJoinsWithColStats)
      // The join comes after its sides, with the rows it output.
      val join = joins.estimates.get.last
      assertEquals(Some("Join"), join.op)
      // Both sides hold ids 0 through 9, so the equi-join outputs 10 rows.
      assertEquals(Some(10L), join.actOut)
      assertEquals(Some(true), join.hasColStats)
    } finally {
      spark.conf.unset("spark.sql.cbo.enabled")
      Seq("sql_usage_a", "sql_usage_b").foreach(t => spark.sql(s"DROP TABLE $t"))
    }
  }
}

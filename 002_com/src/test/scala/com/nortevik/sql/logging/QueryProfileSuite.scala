/*
 * Runs small queries through the shared test session and inspects what
 * SQLUsageLogging.collectQueryProfiles captures: the profiles of queries run in its block and a
 * debug entry for each logging attempt. Setup turns query-profile usage logging on before each
 * test. Teardown unsets every setting any test here changes, so the tests stay independent on one
 * session. Tests cover a profile's outcome, metrics and stages, literal-insensitive signatures, a
 * round trip through QueryProfileSQLMarshaller, a failing query, the node-limit throttle, query
 * metadata and the logging switch. Tests whose result would mix with profiles of earlier queries
 * drain the listener bus first.
 */
package com.nortevik.sql.logging

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.SparkPlan

import com.nortevik.spark.util.{MetricDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.serialization.protobuf

/**
 * The queries run through a session of the program are profiled once they end: the listeners the
 * session's context starts with gather each execution's metrics and stages, and the query profile
 * listener logs the profile.
 */
class QueryProfileSuite {

  /**
   * Assigned in start before each test. The session is shared across tests, so whatever a test
   * sets must be undone in unsetConfs.
   */
  private var spark: SparkSession = _

  @BeforeEach
  def start(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    spark.conf.set(QUERY_PROFILE_USAGE_LOG_QPL_ENABLED.key, "true")
  }

  /**
   * This list must name each setting any test here sets; a new test that sets another one needs it
   * added, or the setting leaks into later tests.
   */
  @AfterEach
  def unsetConfs(): Unit = {
    Seq(QUERY_PROFILE_USAGE_LOG_QPL_ENABLED, QUERY_PROFILE_LOGGING_THROTTLE_MAX_NODES,
      QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED, QUERY_PROFILE_LOGGING_LOG_QUERY_SIGNATURES,
      QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH).foreach(c => spark.conf.unset(c.key))
  }

  /**
   * Returns the first node with that name in collectFirst's pre-order walk; the .get fails the
   * test if no such node exists.
   */
  private def node(plan: SparkPlan, name: String): SparkPlan =
    plan.collectFirst { case p if p.nodeName == name => p }.get

  @Test
  def aQueryRunThroughTheSessionIsProfiled(): Unit = {
    // Only queries run inside the block are collected. range(10) filtered by id > 3 keeps 4
    // through 9, which is the six rows checked below.
    val (profiles, debug) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
      spark.range(10).filter("id > 3").collect()
    }
    assertEquals(1, profiles.size)
    val qp = profiles.head
    assertEquals(protobuf.QueryProfile.Outcome.SUCCESS, qp.outcome)
    assertEquals(spark.sparkContext.applicationId, qp.appId)
    // The metrics read back hold the values the tasks updated them with.
    assertEquals(Some(6L),
      node(qp.executedPlan, "Filter").metricByName("number of output rows").map(_.aggregateValue))
    assertTrue(qp.stageData.nonEmpty)
    assertTrue(qp.queryMetrics.totalExecutorRunTimeMs.isDefined)
    // A single debug entry with no error means exactly one profile was logged, neither throttled
    // nor failed.
    assertEquals(Seq(None), debug.map(_.error))
    assertEquals(qp.id, debug.head.id)
  }

  @Test
  def queriesThatDifferInLiteralsShareTheirLiteralInsensitiveSignature(): Unit = {
    spark.conf.set(QUERY_PROFILE_LOGGING_LOG_QUERY_SIGNATURES.key, "true")
    val (profiles, _) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
      spark.range(10).filter("id = 1").collect()
      spark.range(10).filter("id = 2").collect()
    }
    // The pattern requires exactly two profiles, one per collect, and each must have signatures
    // because signature logging is on.
    val Seq(one, two) = profiles.map(_.querySignatures.get)
    // The filters id = 1 and id = 2 differ only in the literal. So the insensitive hash matches
    // and the sensitive hash differs.
    assertEquals(one.literalInsensitiveAnalyzedPlanHash, two.literalInsensitiveAnalyzedPlanHash)
    assertNotEquals(one.literalSensitiveAnalyzedPlanHash, two.literalSensitiveAnalyzedPlanHash)
  }

  @Test
  def aProfileRoundTripsThroughItsFlatForm(): Unit = {
    val (Seq(qp), _) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
      spark.range(10).filter("id > 3").collect()
    }
    // Only ids, stage ids and plan node names are compared, not the whole profile.
    val back = QueryProfileSQLMarshaller.fromSQLStruct(QueryProfileSQLMarshaller.toSQLStruct(qp))
    assertEquals(qp.id, back.id)
    assertEquals(qp.stageData.map(_.stageId), back.stageData.map(_.stageId))
    assertEquals(qp.executedPlan.collect { case p => p.nodeName },
      back.executedPlan.collect { case p => p.nodeName })
  }

  @Test
  def aFailedQueryIsProfiledWithItsFailure(): Unit = {
    val (profiles, _) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
      // assert_true fails for ids 1 and 2, so collect throws. The profile is still logged, with a
      // FAILURE outcome and the error message.
      assertThrows(classOf[Exception], () => spark.range(3).selectExpr("assert_true(id < 1)")
        .collect())
    }
    assertEquals(Seq(protobuf.QueryProfile.Outcome.FAILURE), profiles.map(_.outcome))
    assertTrue(profiles.head.failure.exists(_.contains("is not true!")))
  }

  @Test
  def aPlanOverTheNodeLimitIsOnlyRecordedInTheDebugEntry(): Unit = {
    // A limit of one node is below the size of any plan here. So no profile is returned, and only
    // the debug entry reports the limit.
    spark.conf.set(QUERY_PROFILE_LOGGING_THROTTLE_MAX_NODES.key, "1")
    // Profiles of earlier queries are logged before this one is collected.
    LiveListenerBusEdge.waitUntilEmpty(spark.sparkContext)
    val (profiles, debug) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
      spark.range(10).filter("id > 3").collect()
    }
    assertEquals(Nil, profiles)
    assertTrue(debug.head.error.exists(_.contains("The limit is 1")))
  }

  @Test
  def theQueryMetadataNamesTheTablesTheQueryRead(): Unit = {
    spark.conf.set(QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED.key, "true")
    spark.conf.set(QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH.key, "1000")
    // The write runs a query of its own, which is profiled too.
    spark.range(3).write.mode("overwrite").saveAsTable("qprof_t")
    // The profile of the write is logged before the query's.
    LiveListenerBusEdge.waitUntilEmpty(spark.sparkContext)
    try {
      val (profiles, _) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext) {
        spark.sql("SELECT id FROM qprof_t WHERE id > 0").collect()
      }
      assertTrue(profiles.head.redactedSql.isDefined)
      val metadata = profiles.head.queryMetadata.get
      assertEquals("id BIGINT", metadata.getAnalyzedOutput.getValue)
      assertEquals("`spark_catalog`.`default`.`qprof_t`",
        metadata.getReferencedObjects(0).getTable.getIdentifier.getValue)
    } finally {
      // The table is dropped in finally so it does not outlive a failed assertion; the settings
      // are unset by unsetConfs.
      spark.sql("DROP TABLE qprof_t")
    }
  }

  @Test
  def theProfileIsLoggedOnlyWhenItsLoggingIsOn(): Unit = {
    // This overrides the true set in start. The captured usage records must then hold no
    // query-profile metric.
    spark.conf.set(QUERY_PROFILE_USAGE_LOG_QPL_ENABLED.key, "false")
    val records = TestUsageLogging.captureUsage(spark.sparkContext) {
      spark.range(10).filter("id > 3").collect()
    }
    assertFalse(records.exists(_.metric == MetricDefinitions.METRIC_QUERY_PROFILE))
  }
}

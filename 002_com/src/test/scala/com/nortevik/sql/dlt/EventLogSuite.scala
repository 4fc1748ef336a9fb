/*
 * Checks the EventLog node and the EventLogAnalysis rule in a session whose Unity Catalog client
 * class is the in-memory one. Built from a pipeline id literal, the node stays unresolved, and
 * reading its pipeline id raises UC_NOT_ENABLED. While the event_log table function setting is
 * off, the rule returns plans unchanged. When it is on, the rule raises that error for EventLog.
 * It also passes through an UnresolvedEventLogWithTable that holds a plan reference and rejects
 * one without it.
 */
package com.nortevik.sql.dlt

import java.util.concurrent.atomic.AtomicReference

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, OneRowRelation}

import com.nortevik.sql.DatabricksSQLConf

/**
 * The event_log table function's node: the event log of a pipeline is only read where Unity
 * Catalog is on.
 */
class EventLogSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("EventLogSuite")
    .set("spark.ui.enabled", "false")
    .set("spark.databricks.unityCatalog.client.className",
      "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient"))

  @Test
  def eventLogOfAPipelineNeedsUnityCatalog(): Unit = {
    // Called only so that a session exists before the node is built and read.
    session()
    val eventLog = new EventLog(Literal("55067d05-626b-4b76-aa6f-5f013d237044"))
    assertFalse(eventLog.resolved)
    val e = assertThrows(classOf[AnalysisException], () => eventLog.pipelineId)
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
  }

  @Test
  def analysisResolvesEventLogsOnlyWhenTheFunctionIsOn(): Unit = {
    val spark = session()
    val eventLog = new EventLog(Literal("55067d05-626b-4b76-aa6f-5f013d237044"))
    // With the setting unset, the rule returns the very same node, not a copy.
    assertSame(eventLog, EventLogAnalysis(spark)(eventLog))
    spark.conf.set(DatabricksSQLConf.DLT_EVENT_LOG_TVF_ENABLED.key, "true")
    try {
      val e = assertThrows(classOf[AnalysisException], () => EventLogAnalysis(spark)(eventLog))
      assertEquals("UC_NOT_ENABLED", e.getErrorClass)
      // A call that keeps the table function it came from is left for that function.
      val fromFunction = UnresolvedEventLogWithTable(TableIdentifier("mv", Some("s"), Some("c")),
        new AtomicReference[LogicalPlan](OneRowRelation()))
      // Holding an AtomicReference to a plan marks the call as coming from a table function, and
      // the rule hands it back untouched.
      assertSame(fromFunction, EventLogAnalysis(spark)(fromFunction))
      val direct = UnresolvedEventLogWithTable(TableIdentifier("mv", Some("s"), Some("c")))
      assertThrows(classOf[AnalysisException], () => EventLogAnalysis(spark)(direct))
    } finally {
      // Unset in finally so that the other test starts with the setting off even after a failure.
      spark.conf.unset(DatabricksSQLConf.DLT_EVENT_LOG_TVF_ENABLED.key)
    }
  }
}

/*
 * Tests that the tracker classifies a table as short-query only after enough accesses, mostly
 * short ones, with names matched case-insensitively. It also tests that the feature generator
 * counts joins and CTE definitions in a parsed plan. CTE names, including those of an enclosing
 * WITH, must not be counted as table references.
 */
package com.nortevik.sql.history

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser

/**
 * Per-table latency history and the cost features of a parsed query.
 */
class TableToQueryLatencyTrackerSuite {

  @Test
  def tableWithShortQueriesIsAShortQueryTable(): Unit = {
    val tracker = new TableToQueryLatencyTracker
    val t = TableIdentifier("t", Some("default"))
    // A table that was never seen is not a short-query table.
    assertFalse(tracker.isShortQueryTable(t))
    // A table accessed once keeps the default category.
    tracker.incrementUsageCount(t, isShortQuery = true)
    assertFalse(tracker.isShortQueryTable(t))
    (2 to 3).foreach(_ => tracker.incrementUsageCount(t, isShortQuery = true))
    // Three short accesses move t into the short-query category, where one did not.
    assertTrue(tracker.isShortQueryTable(t))
    // Upper case names share the entry.
    assertTrue(tracker.isShortQueryTable(TableIdentifier("T", Some("DEFAULT"))))

    val u = TableIdentifier("u", Some("default"))
    (1 to 3).foreach(_ => tracker.incrementUsageCount(u, isShortQuery = true))
    (1 to 2).foreach(_ => tracker.incrementUsageCount(u, isShortQuery = false))
    // Three short and two long accesses keep u out of the category.
    assertFalse(tracker.isShortQueryTable(u))
  }

  @Test
  def parsedPlanFeaturesCountJoinsAndCtes(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("TableToQueryLatencyTrackerSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      // The plan is parsed only, so tables a and b need not exist.
      val plan = spark.sessionState.sqlParser.parsePlan(
        "WITH c AS (SELECT 1) SELECT * FROM a JOIN b ON a.x = b.x")
      val features = QueryFeatureGenerator.getParsedPlanFeatures(plan)
      assertEquals(1, features.numJoinOps)
      assertEquals(1, features.numCteDefs)
      // c is a CTE name, so only a and b come back as tables, in the order of the join.
      assertEquals(Seq("a", "b"),
        QueryFeatureGenerator.getTableIdsFromParsedPlan(spark, plan).map(_.table))
    } finally {
      spark.stop()
    }
  }

  @Test
  def cteNamesOfAnEnclosingWithAreNoTables(): Unit = {
    val plan = CatalystSqlParser.parsePlan(
      "WITH c AS (SELECT 1 AS x) SELECT * FROM (WITH d AS (SELECT * FROM c) SELECT * FROM d) s " +
        "WHERE s.x IN (SELECT x FROM c)")
    // c is defined outside the subquery that reads it and d inside it, and neither counts as a
    // table, so the list is empty.
    assertEquals(Nil, QueryFeatureGenerator.collectUnresolvedRelationIdentifiers(plan))
    assertEquals(0, QueryFeatureGenerator.getParsedPlanFeatures(plan).numTableReferences)
  }
}

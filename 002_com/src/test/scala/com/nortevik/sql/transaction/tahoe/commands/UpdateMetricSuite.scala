/*
 * These tests build usage records for UPDATE and DELETE from their SQL metrics. `metrics` turns
 * (name, value) pairs into SQLMetrics set to those values, which are fed to
 * `UpdateMetric.fromSQLMetrics` to check which names it requires. The DELETE test builds deletion
 * vector stats with `BitmapFilterStats.Builder` and checks that a `DeleteMetric` carrying them
 * survives a JSON round trip.
 */
package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.util.{BitmapFilterStats, JsonUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.functions.col

/**
 * The usage-log records of UPDATE and DELETE built from the commands' SQL metrics.
 */
class UpdateMetricSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("UpdateMetricSuite")
    .set("spark.ui.enabled", "false"))

  private def metrics(values: (String, Long)*): Map[String, SQLMetric] = {
    val sc = session().sparkContext
    values.map { case (name, value) =>
      val metric = SQLMetrics.createMetric(sc, name)
      metric.set(value)
      name -> metric
    }.toMap
  }

  /**
   * The metric names every UPDATE record reads; their values are arbitrary.
   */
  private val required = Seq("numFilesBeforeSkipping" -> 40L, "numFilesAfterSkipping" -> 5L,
    "numAddedFiles" -> 3L, "numAddedChangeFiles" -> 0L, "changeFileBytes" -> 0L,
    "scanTimeMs" -> 12L, "rewriteTimeMs" -> 30L)

  @Test
  def partitionMetricsAreReadOnlyForPartitionedTables(): Unit = {
    val condition = (col("id") < 5).expr
    // A partitioned table also needs the partition metrics, so their absence throws
    // NoSuchElementException.
    assertThrows(classOf[NoSuchElementException],
      () => UpdateMetric.fromSQLMetrics(metrics(required: _*), condition, isPartitioned = true))
    val partitioned = UpdateMetric.fromSQLMetrics(metrics(required ++ Seq(
      "numPartitionsAfterSkipping" -> 2L, "numPartitionsAddedTo" -> 1L,
      "numPartitionsRemovedFrom" -> 1L): _*), condition, isPartitioned = true)
    assertEquals(Some(2L), partitioned.numPartitionsAfterSkipping)
    assertEquals(Some(1L), partitioned.numPartitionsRemovedFrom)
    // Dropping `numFilesBeforeSkipping`, the first name in `required`, throws too, even with the
    // default `isPartitioned`.
    assertThrows(classOf[NoSuchElementException],
      () => UpdateMetric.fromSQLMetrics(metrics(required.tail: _*), condition))
  }

  @Test
  def deleteRecordCarriesTheStatsOfItsDeletionVectors(): Unit = {
    val builder = new BitmapFilterStats.Builder
    // Two inline descriptors with cardinalities 2 and 1, so the total cardinality is 3, which the
    // JSON check below expects.
    builder.update(DeletionVectorDescriptor.inlineInLog(Array[Byte](1, 2, 3), cardinality = 2))
    builder.update(DeletionVectorDescriptor.inlineInLog(Array[Byte](4, 5), cardinality = 1))
    val stats = builder.result
    assertEquals(BitmapFilterStats(2, 0, 3, 5), stats)

    val delete = DeleteMetric("id < 5", 4, 2, 1, 2, 1, 0, 4, 100, 2, 50, None, None, None,
      Some(10L), Some(3L), 40, 50, 0, 1, 2, deletionVectorStats = stats)
    val json = JsonUtils.toJson(delete)
    assertTrue(json.contains("\"totalCardinality\":3"), json)
    // Parsing the JSON back must give a record equal to the original.
    assertEquals(delete, JsonUtils.fromJson[DeleteMetric](json))
  }
}

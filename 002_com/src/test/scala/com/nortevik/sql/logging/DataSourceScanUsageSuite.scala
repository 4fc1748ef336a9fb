/*
 * Writes 10 ids as Parquet on a local session bound to the loopback address and reads them back
 * with a filter. It collects the result so the plan has run, then wraps the executed plan with no
 * extra metric values. Finally it checks that one v1, non-streaming Parquet scan is found.
 */
package com.nortevik.sql.logging

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * The sources a query read, from its executed plan with metrics.
 */
class DataSourceScanUsageSuite {

  @Test
  def parquetScanIsAV1Source(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("DataSourceScanUsageSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      val path = Files.createTempDirectory("scan-usage").resolve("t").toString
      spark.range(10).write.parquet(path)
      val df = spark.read.parquet(path).filter("id > 3")
      df.collect()
      val qe = df.queryExecution
      // The map of metric values is empty, so only the plan's shape and node names are used.
      val planWithMetrics = SparkPlanWithMetrics(qe.executedPlan, Map.empty)
      // The wrapper keeps the physical node names, and the scan's name contains "Scan parquet".
      assertTrue(planWithMetrics.map(_.nodeName).exists(_.contains("Scan parquet")))

      val scans = DataSourceScanUsage(qe, planWithMetrics).get
      assertEquals(1, scans.size)
      assertEquals("v1", scans.head.apiVersion)
      assertFalse(scans.head.isStreaming)
      assertEquals(Some("Parquet"), scans.head.scanMetadata.get("Format"))
      // A single-table query has no dynamic partition pruning to report.
      assertEquals(None, PartitionPruningUsage(qe, planWithMetrics))
    } finally {
      spark.stop()
    }
  }
}

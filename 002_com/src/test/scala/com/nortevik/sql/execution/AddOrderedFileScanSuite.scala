/*
 * Checks that tags placed on a logical plan show up as flags on the planned FileSourceScanExec.
 * The tags come from AddOrderedFileScan.tagPlanForOrderedScan and
 * OptimizeBypassDeltaCache.tagBypassDeltaCache. Each test reads JSON or Parquet data written once
 * in startSession and tags the DataFrame's logical plan before its executed plan is first read.
 * The matching DeltaSQLConf setting is turned on only inside withConf. JSON scans follow the
 * general ordering setting, while Parquet scans follow only their own.
 */
package com.nortevik.sql.execution

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.execution.{FileSourceScanExec, FileSourceScanLike}
import org.apache.spark.sql.execution.FileSourceScanExecEdge._

/**
 * The scans of relations that a write or OPTIMIZE tagged keep their input order, and skip the
 * disk cache for OPTIMIZE, once the session plans them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AddOrderedFileScanSuite {

  private var spark: SparkSession = _
  private var jsonDir: String = _
  private var parquetDir: String = _

  @BeforeAll
  def startSession(): Unit = {
    // The /t suffix gives each write a path that doesn't exist yet, which the default save mode
    // requires.
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "AddOrderedFileScanSuite")
    jsonDir = Files.createTempDirectory("ordered-json").toFile.getPath + "/t"
    parquetDir = Files.createTempDirectory("ordered-parquet").toFile.getPath + "/t"
    // Five rows in each format, so the ordered JSON scan below must still count 5.
    spark.range(5).write.json(jsonDir)
    spark.range(5).write.parquet(parquetDir)
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Unsets the key afterwards instead of restoring an earlier value, so the tests assume each key
   * starts unset.
   */
  private def withConf[T](key: String, value: String)(body: => T): T = {
    spark.conf.set(key, value)
    try body finally spark.conf.unset(key)
  }

  /** The one file scan of `df`'s executed plan. */
  private def scanOf(df: DataFrame): FileSourceScanExec = {
    // Fails unless there is exactly one scan, and the cast fails if that scan is another kind of
    // FileSourceScanLike.
    val scans = df.queryExecution.executedPlan.collect { case f: FileSourceScanLike => f }
    assertEquals(1, scans.length)
    scans.head.asInstanceOf[FileSourceScanExec]
  }

  @Test
  def theScanOfATaggedRelationKeepsItsInputOrder(): Unit = {
    withConf(DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER.key, "true") {
      val df = spark.read.json(jsonDir)
      // Tagging must come before executedPlan is first read, because that plan is built lazily
      // once and then kept.
      AddOrderedFileScan.tagPlanForOrderedScan(df.queryExecution.logical)
      val scan = scanOf(df)
      assertTrue(scan.preserveInputOrderMode)
      // The scan keeps its logical link through the copy.
      assertTrue(scan.logicalLink.isDefined)
      assertEquals(5L, df.count())

      // Relations nobody tagged are scanned as they are.
      assertFalse(scanOf(spark.read.json(jsonDir)).preserveInputOrderMode)
    }
  }

  @Test
  def parquetScansFollowTheirOwnSetting(): Unit = {
    def orderedParquetScan(): Boolean = {
      val df = spark.read.parquet(parquetDir)
      AddOrderedFileScan.tagPlanForOrderedScan(df.queryExecution.logical)
      scanOf(df).preserveInputOrderMode
    }
    withConf(DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER.key, "true") {
      // The general setting alone leaves Parquet scans unordered.
      assertFalse(orderedParquetScan())
    }
    withConf(DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER_PARQUET.key, "true") {
      assertTrue(orderedParquetScan())
    }
  }

  @Test
  def theScanOfARelationTaggedForOptimizeBypassesTheDiskCache(): Unit = {
    def bypassingScan(): Boolean = {
      val df = spark.read.json(jsonDir)
      OptimizeBypassDeltaCache.tagBypassDeltaCache(df.queryExecution.logical)
      scanOf(df).bypassDeltaCacheForOptimize
    }
    // Tagged but with the bypass setting off, the scan still uses the cache.
    assertFalse(bypassingScan())
    withConf(DeltaSQLConf.DELTA_OPTIMIZE_BYPASS_DELTA_CACHE_ON_MISS.key, "true") {
      assertTrue(bypassingScan())
    }
  }
}

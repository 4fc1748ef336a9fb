package com.nortevik.sql.transaction.tahoe.metering

import java.io.File
import java.nio.file.Files

import com.fasterxml.jackson.databind.JsonNode
import com.nortevik.spark.util.{MetricDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

/**
 * The scan reports that the sessions of the runtime record for the queries that succeed, one a
 * file scan, by the file index the scan reads through.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaMeteringSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  private def newDir(name: String): String =
    new File(Files.createTempDirectory("delta-metering").toFile, name).getPath

  /** The scan reports recorded while `f` ran. */
  private def scanReports(f: => Unit): Seq[JsonNode] =
    TestUsageLogging.captureUsage(spark.sparkContext)(f)
      .filter(_.metric == MetricDefinitions.EVENT_FILE_SCAN)
      .map(r => JsonUtils.mapper.readTree(r.blob.get))

  @Test
  def aQueryOfATableReportsItsPreparedScan(): Unit = {
    val path = newDir("t")
    spark.range(10).repartition(2).write.format("delta").save(path)
    val tableId = DeltaLog.forTable(spark, path).update().metadata.id
    val reports = scanReports {
      spark.read.format("delta").load(path).where("id > 5").collect()
    }
    assertEquals(1, reports.size, reports.toString)
    val report = reports.head
    assertEquals("delta-query", report.get("scanType").asText)
    assertEquals(tableId, report.get("tableId").asText)
    assertEquals(0L, report.get("versionScanned").asLong)
    assertEquals("noSkipping", report.get("deltaDataSkippingType").asText)
    assertEquals(2L, report.get("size").get("scanned").get("files").asLong)
  }

  @Test
  def aScanOfSomeFilesOfATableReportsTheOperationThatReadsThem(): Unit = {
    val path = newDir("t")
    spark.range(10).repartition(2).write.format("delta").save(path)
    val log = DeltaLog.forTable(spark, path)
    val snapshot = log.update()
    val oneFile = snapshot.allFiles.collect().take(1).toSeq
    val reports = scanReports {
      log.createDataFrame(snapshot, oneFile, actionTypeOpt = Some("delete")).collect()
    }
    assertEquals(Seq("delta-delete"), reports.map(_.get("scanType").asText))
    val size = reports.head.get("size")
    assertEquals(snapshot.sizeInBytes, size.get("total").get("bytesCompressed").asLong)
    assertEquals(oneFile.head.size, size.get("scanned").get("bytesCompressed").asLong)
  }

  @Test
  def aFilteredScanOfOtherFilesReportsTheRowsItsFilterLeft(): Unit = {
    val path = newDir("p")
    spark.range(10).write.parquet(path)
    val reports = scanReports {
      spark.read.parquet(path).where("id > 5").collect()
    }
    assertEquals(1, reports.size, reports.toString)
    val report = reports.head
    assertTrue(report.get("path").asText.endsWith("/p"), report.toString)
    assertEquals(4L, report.get("parentFilterOutputRows").asLong, report.toString)
  }
}

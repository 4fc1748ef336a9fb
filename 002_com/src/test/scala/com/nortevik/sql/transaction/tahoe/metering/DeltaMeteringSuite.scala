package com.nortevik.sql.transaction.tahoe.metering

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID

import com.fasterxml.jackson.databind.JsonNode
import com.nortevik.credentials.CredentialHelper
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, TestUsageLogging}
import com.nortevik.sql.{DatabricksStaticSQLConf, DatabricksTestSession}
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, EffectiveAutoMaintenanceFlag, TableId}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, MACMockClient, MACTableKey, TableScanMetric}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTableEdge,
  CatalogTableType}
import org.apache.spark.sql.types.StructType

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

  @Test
  def aScanOfAnotherSourceReportsItsKindAndRelation(): Unit = {
    val url = "jdbc:h2:mem:DeltaMeteringSuite;DB_CLOSE_DELAY=-1"
    val connection = DriverManager.getConnection(url)
    try {
      connection.createStatement().execute("CREATE TABLE T (ID INT); INSERT INTO T VALUES (1), (2)")
      val records = TestUsageLogging.captureUsage(spark.sparkContext) {
        spark.read.format("jdbc").option("url", url).option("dbtable", "T").load().collect()
      }.filter(_.metric == MetricDefinitions.EVENT_FILE_SCAN)
      assertEquals(1, records.size, records.toString)
      val report = JsonUtils.mapper.readTree(records.head.blob.get)
      assertEquals("jdbc", report.get("scanType").asText)
      assertEquals(2L, report.get("metrics").get("numOutputRows").asLong)
      assertTrue(records.head.tags(TagDefinitions.TAG_DATA_SOURCE_RELATION_NAME)
        .endsWith("JDBCRelation"), records.head.tags.toString)
    } finally {
      connection.close()
    }
  }

  @Test
  def aScanOfATableThatTracksAutoMaintenanceSendsItsScanMetrics(): Unit = {
    // The maintenance client is the cluster's: this test runs on a cluster of its own.
    SparkSession.getDefaultSession.foreach(_.stop())
    val macSession = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("DeltaMeteringSuite")
      .set("spark.ui.enabled", "false")
      .set(DatabricksStaticSQLConf.MAC_ENABLED.key, "true")
      .set(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED.key, "true")
      .set(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key, classOf[MACMockClient].getName))
    try {
      val client = macSession.sharedState.macClient.asInstanceOf[MACMockClient]
      val path = newDir("t")
      macSession.range(10).repartition(2).write.format("delta").save(path)
      val id = UUID.randomUUID()
      val table = CatalogTableEdge(
        identifier = TableIdentifier("metered", Some("default"), Some("main")),
        tableType = CatalogTableType.MANAGED,
        storage = CatalogStorageFormat.empty.copy(locationUri = Some(new File(path).toURI)),
        schema = new StructType(),
        provider = Some("delta"),
        ignoredProperties = Map(CatalogTableEdge.UNITY_CATALOG_RESOURCE_ID -> id.toString),
        enableAutoMaintenance = Some(EffectiveAutoMaintenanceFlag(AutoMaintenanceFlag("ENABLE"))))
      DeltaLog.forTable(macSession, path).withTableDefinition(table)
      // The client fetches its token on the thread of its first update.
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
      client.setApiTokenIfNeeded()
      TestUsageLogging.captureUsage(macSession.sparkContext) {
        macSession.read.format("delta").load(path).collect()
      }
      val metrics = client.getMetrics(MACTableKey(TableId(id), table.qualifiedName))
      assertEquals(Some(TableScanMetric(1)), metrics.getScanCount)
      assertEquals(Some(2L), metrics.getFileSizeHistogram.map(_.histogram.fileCounts.sum))
    } finally {
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
      macSession.stop()
      spark = DatabricksTestSession.getOrCreate()
    }
  }
}

/*
 * Tests how UpdateMACHook and the MAC client record and push metrics for tables that track auto
 * maintenance. The cases are commits that add and remove files, a catalog that turns maintenance
 * on, forced sync pushes (alone and while another push runs), a push that fails, a table with no
 * id, and a session with no client. The client belongs to the Spark context, so session reuses the
 * default session only when its client class matches, and otherwise it stops the cluster and
 * starts a new one. table builds a managed catalog entry with auto maintenance enabled and an
 * optional resource id.
 */
package com.nortevik.sql.transaction.tahoe.hooks

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.{CountDownLatch, TimeUnit}

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

import com.nortevik.credentials.CredentialHelper
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, EffectiveAutoMaintenanceFlag, TableId}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations, MACBackgroundThread,
  MACMetricRow, MACMockClient, MACTableKey, RemovedDataMetric}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession,
  UnityCatalogTestSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableEdge,
  CatalogTableType}
import org.apache.spark.sql.types.StructType

/**
 * The maintenance metrics that [[UpdateMACHook]] sends after the commits of a table that tracks
 * auto maintenance, through the shared state's maintenance client. The client is the cluster's: the
 * tests run on a cluster of their own, with the maintenance service on (of the mock client) or
 * off, which is stopped at the end; the other suites start theirs again.
 */
@TestInstance(Lifecycle.PER_CLASS)
class UpdateMACHookSuite {

  /** The session of a cluster whose maintenance client is of the class given, or is off. */
  private def session(macClientClassName: Option[String] = None): SparkSession = {
    // A live default session is reused only when its client class setting equals the one asked
    // for; None matches a cluster started with no client class.
    SparkSession.getDefaultSession.filter { s =>
      !s.sparkContext.isStopped &&
        s.sparkContext.getConf.getOption(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key) ==
          macClientClassName
    }.getOrElse {
      // The running cluster is stopped first, so the new configuration, with its different client
      // class, takes effect.
      stopCluster()
      val conf = new SparkConf()
        .setMaster("local[2]")
        .setAppName("UpdateMACHookSuite")
        .set("spark.ui.enabled", "false")
        .set("spark.databricks.scheduler.stats.enabled", "false")
      // With None, no MAC setting is added, so the cluster starts with the client off.
      macClientClassName.foreach { className =>
        conf.set(DatabricksStaticSQLConf.MAC_ENABLED.key, "true")
          .set(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED.key, "true")
          .set(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key, className)
      }
      DatabricksSparkSession.getOrCreate(conf)
    }
  }

  @AfterAll
  def stopCluster(): Unit = {
    // Also called by session and by the catalog test; clearing the active and default sessions
    // leaves no stopped session behind as a default.
    SparkContext.getActive.foreach(_.stop())
    SparkSession.clearActiveSession()
    SparkSession.clearDefaultSession()
  }

  /**
   * The nanoTime suffix gives each call a distinct name; a tableId of None leaves out the resource
   * id.
   */
  private def table(path: String, tableId: Option[UUID]): CatalogTable = CatalogTableEdge(
    identifier = TableIdentifier(s"mac_${System.nanoTime()}", Some("default"), Some("main")),
    tableType = CatalogTableType.MANAGED,
    storage = CatalogStorageFormat.empty.copy(locationUri = Some(new File(path).toURI)),
    schema = new StructType(),
    provider = Some("delta"),
    ignoredProperties = tableId.map(id => CatalogTableEdge.UNITY_CATALOG_RESOURCE_ID -> id.toString)
      .toMap,
    enableAutoMaintenance = Some(EffectiveAutoMaintenanceFlag(AutoMaintenanceFlag("ENABLE"))))

  /**
   * Only actions are committed, and no data is written, so the sizes exist only in the log.
   */
  private def addFile(path: String, size: Long): AddFile =
    AddFile(path, Map.empty, size, modificationTime = 1L, dataChange = true)

  @Test
  def commitsThatRemoveFilesReportThem(): Unit = {
    val macSession = session(Some(classOf[MACMockClient].getName))
    val client = macSession.sharedState.macClient.asInstanceOf[MACMockClient]
    val path = new File(Files.createTempDirectory("delta-mac").toFile, "t").getPath
    val id = UUID.randomUUID()
    val t = table(path, Some(id))
    val write = DeltaOperations.Write(SaveMode.Append)
    SparkSession.setActiveSession(macSession)
    // The client sends metrics with the API token that the local properties carry.
    macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
    try {
      // Attaching the catalog entry, with its id and enabled flag, is what makes the log track
      // auto maintenance.
      val log = DeltaLog.forTable(macSession, path).withTableDefinition(t)
      assertTrue(log.shouldTrackAutoMaintenance)
      // Version 0 adds files a, b and c, of 100, 200 and 300 bytes.
      log.startTransaction().commit(
        Seq(Metadata(), addFile("a", 100L), addFile("b", 200L), addFile("c", 300L)), write)
      val key = MACTableKey(TableId(id), t.qualifiedName)
      // Adding files sends the size histogram alone.
      assertEquals(None, client.getMetrics(key).getRemovedDataMetric)
      assertEquals(Some(0L), client.getMetrics(key).getFileSizeHistogram.map(_.version))

      val txn = log.startTransaction()
      // Removing a and b and keeping c gives 2 files of 100 + 200 = 300 bytes, which is the
      // RemovedDataMetric(2, 300L) expected below.
      val files = txn.snapshot.allFiles.collect().filter(f => f.path != "c")
      txn.commit(files.map(_.removeWithTimestamp()).toSeq, write)
      assertEquals(Some(RemovedDataMetric(2, 300L)), client.getMetrics(key).getRemovedDataMetric)
      val histogram = client.getMetrics(key).getFileSizeHistogram.get
      assertEquals(1L, histogram.version)
      // At version 1 only c remains, so the histogram counts one file.
      assertEquals(1L, histogram.histogram.fileCounts.sum)
    } finally {
      // Setting the property to null removes it, so the next test starts without a token.
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
    }
  }

  @Test
  def aCatalogTableTracksTheMaintenanceItsCatalogTurnsOn(): Unit = {
    // A cluster of its own with the mock client; the finally block stops it, so the next session()
    // call starts a fresh one.
    val spark = UnityCatalogTestSession.startCluster("UpdateMACHookSuite",
      DatabricksStaticSQLConf.MAC_ENABLED.key -> "true",
      DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key -> classOf[MACMockClient].getName,
      DeltaSQLConf.DELTA_COLLECT_STATS.key -> "false")
    val (ident, location) = UnityCatalogTestSession.createDeltaTable(spark)
    // Auto maintenance is enabled on the table's catalog, not on the table itself, and the metrics
    // below show the table inheriting it.
    spark.sharedState.managedCatalogClient.updateCatalog(
      ident.catalog.get, None, None, Some(AutoMaintenanceFlag("ENABLE")))
    // The read through the catalog ties the table's log to its catalog entry.
    val t = spark.sessionState.catalog.getTableMetadata(ident)
    spark.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
    try {
      // The write goes by path, yet it reaches the hook because the log is tied to the catalog
      // entry read above.
      spark.range(3).write.format("delta").save(location.toString)
      val client = spark.sharedState.macClient.asInstanceOf[MACMockClient]
      // The failure message lists the recorded keys.
      assertTrue(client.getMetrics.keySet.exists(_.qualifiedName == t.qualifiedName),
        client.getMetrics.keySet.toString)
    } finally {
      spark.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
      stopCluster()
    }
  }

  @Test
  def aSyncForcePushSendsTheMetricsToTheService(): Unit = {
    val macSession = session(Some(classOf[MACMockClient].getName))
    val client = macSession.sharedState.macClient.asInstanceOf[MACMockClient]
    val key = MACTableKey(TableId(UUID.randomUUID()), "main.default.pushed")
    SparkSession.setActiveSession(macSession)
    macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
    // The background thread is started by hand for the pushes below and killed in finally, so it
    // does not outlive the test.
    client.manuallyStartBackgroundThread()
    try {
      client.updateRemovedDataMetric(key.tableId, key.qualifiedName, 2, 100L)
      client.syncForcePush()
      assertEquals(Some(RemovedDataMetric(2, 100L)),
        client.serviceMetrics.get(key).flatMap(_.getRemovedDataMetric))
      // A pushed entry leaves the client's pending metrics and appears only in serviceMetrics.
      assertFalse(client.getMetrics.contains(key))
    } finally {
      MACBackgroundThread.kill()
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
    }
  }

  @Test
  def aSyncForcePushDuringAPushWaitsForAPushOfItsMetrics(): Unit = {
    val entered = new CountDownLatch(1)
    val release = new CountDownLatch(1)
    // The override signals entered and then blocks each push until release opens, so the test can
    // act while a push is running.
    val client = new MACMockClient {
      override def pushTableMetrics(token: String, start_time: Long, end_time: Long,
          metrics: Map[MACTableKey, MACMetricRow]): Unit = {
        entered.countDown()
        release.await()
        super.pushTableMetrics(token, start_time, end_time, metrics)
      }
    }
    val first = MACTableKey(TableId(UUID.randomUUID()), "main.default.first")
    val second = MACTableKey(TableId(UUID.randomUUID()), "main.default.second")
    val macSession = session(Some(classOf[MACMockClient].getName))
    SparkSession.setActiveSession(macSession)
    macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
    client.manuallyStartBackgroundThread()
    try {
      client.updateRemovedDataMetric(first.tableId, first.qualifiedName, 1, 10L)
      MACBackgroundThread.forcePush()
      // This returns once the first push is inside pushTableMetrics, holding the first table's
      // metrics.
      assertTrue(entered.await(1, TimeUnit.MINUTES))
      // The second table's metrics come after the running push took the first's.
      client.updateRemovedDataMetric(second.tableId, second.qualifiedName, 2, 20L)
      // The sync push runs on another thread because it must wait for the blocked push; the sleep
      // gives it time to start waiting before release.
      val sync = Future(client.syncForcePush())(ExecutionContext.global)
      Thread.sleep(200)
      release.countDown()
      Await.result(sync, 1.minute)
      // The second table reaches the service only through a push that began after its metrics were
      // added, which the sync push waited for.
      assertTrue(client.serviceMetrics.contains(second))
    } finally {
      // A second countDown on an open latch does nothing, and it frees the blocked push if an
      // assertion failed first.
      release.countDown()
      MACBackgroundThread.kill()
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
    }
  }

  @Test
  def aPushFailingWithoutAMessageIsRecordedAndReturns(): Unit = {
    val macSession = session(Some(classOf[MACMockClient].getName))
    val client = macSession.sharedState.macClient.asInstanceOf[MACMockClient]
    val key = MACTableKey(TableId(UUID.randomUUID()), "main.default.unsent")
    SparkSession.setActiveSession(macSession)
    macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, "token")
    // Every push throws a NullPointerException, whose message is null.
    client.mockedException = Some(new NullPointerException())
    try {
      client.updateRemovedDataMetric(key.tableId, key.qualifiedName, 2, 100L)
      // The push returns normally; the failed metrics are dropped from the client and never reach
      // the service.
      client.pushAllMetrics("token")
      assertFalse(client.getMetrics.contains(key))
      assertFalse(client.serviceMetrics.contains(key))
    } finally {
      client.mockedException = None
      macSession.sparkContext.setLocalProperty(CredentialHelper.API_TOKEN_PROPERTY, null)
    }
  }

  @Test
  def tablesWithoutAnIdAreSkipped(): Unit = {
    val macSession = session(Some(classOf[MACMockClient].getName))
    val client = macSession.sharedState.macClient.asInstanceOf[MACMockClient]
    val path = new File(Files.createTempDirectory("delta-mac").toFile, "t").getPath
    val log = DeltaLog.forTable(macSession, path)
    // Other tests may have left keys behind, so the check is that the run adds none.
    val tracked = client.getMetrics.keySet.toSet
    val txn = log.startTransaction()
    val version = txn.commit(Seq(Metadata(), addFile("a", 1L)), DeltaOperations.Write(SaveMode.Append))
    val removal = log.update().allFiles.collect().toSeq.map(_.removeWithTimestamp())
    // The hook runs directly with an entry that has no resource id, reporting the removal of every
    // file.
    UpdateMACHook(table(path, None)).run(macSession, txn, version, log.update(), removal)
    assertEquals(tracked, client.getMetrics.keySet.toSet)
  }

  @Test
  def theDisabledClientTracksNothing(): Unit = {
    val base = session()
    val log = DeltaLog.forTable(base, Files.createTempDirectory("delta-mac").toFile.getPath)
    // The entry carries an id and the enabled flag, yet with the client off the log still does not
    // track maintenance.
    log.withTableDefinition(table(log.dataPath.toString, Some(UUID.randomUUID())))
    assertFalse(log.shouldTrackAutoMaintenance)
  }
}

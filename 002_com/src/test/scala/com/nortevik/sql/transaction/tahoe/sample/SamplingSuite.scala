/*
 * Tests table samples written under `_samples`. They are collected and dropped through
 * CollectTableSample and DropTableSample sent over the service RPC handler, or through DeltaLog
 * directly. deleteStaleSamples must remove samples older than the retention while keeping the one
 * `_last_sample` points to, and VACUUM is expected to do the same. Each test builds its own table
 * in a temp directory, and sample paths are checked on the local file system through exists.
 */
package com.nortevik.sql.transaction.tahoe.sample

import java.io.File
import java.nio.file.Files

import com.nortevik.service.{SparkServiceImpl, SparkServiceRPCHandler, SparkServiceUserContext}
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog, DeltaTableIdentifier}
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.commands.{CollectTableSample, DropTableSample}
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.plans.logical.requests.{ExecutePlanRequest, SparkServiceRPC}
import org.apache.spark.sql.util.ProtoSerializer
import org.apache.spark.util.ClockEdge.ManualClock

/**
 * Samples of a table written by [[CollectTableSample]] under `_samples`, dropped by
 * [[DropTableSample]] (both sent by a remote client to the server) and cleaned up by
 * [[Sampling.deleteStaleSamples]].
 */
class SamplingSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("SamplingSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * Goes through the Hadoop Path's URI, so a path with a scheme still maps to a local file path.
   */
  private def exists(path: String): Boolean = new File(new Path(path).toUri.getPath).exists()

  private def newTable(rows: Long): String = {
    val spark = session()
    val path = new File(Files.createTempDirectory("delta-sample").toFile, "t").getPath
    spark.range(rows).write.format("delta").save(path)
    path
  }

  /** Runs the sampling command `plan` as a remote client's plan, in a session of the server. */
  private def executeRemotely(plan: proto.LogicalPlan): Unit = {
    // A plan request as a remote client in this JVM would send it; any error response fails the
    // test, with the response text as the message.
    val rpc = SparkServiceRPC(
      sessionUuid = Some("sampling"), remoteJvmId = Some(SparkServiceImpl.thisJvmId))
      .withExecutePlan(ExecutePlanRequest(Some(plan)))
    val resp = new SparkServiceRPCHandler(session().sparkContext.getConf)
      .executeRPC(rpc, SparkServiceUserContext(1L, "u", None, None, Map.empty))
    assertFalse(resp.response.isErrorResponse, resp.toString)
  }

  @Test
  def collectsAndDropsTheSampleOfATable(): Unit = {
    val spark = session()
    // 2000 rows, so the sample is expected to be a strict subset of the table.
    val path = newTable(2000)
    // The table is identified by its path, serialized into the proto form the request carries.
    val tableId = ProtoSerializer.newInstance()
      .serializeDeltaTableIdent(DeltaTableIdentifier(path = Some(path)))
    executeRemotely(proto.LogicalPlan().withCollectTableSample(
      proto.CollectTableSample(tableId = Some(tableId))))
    assertTrue(new File(path, "_samples/_last_sample").isFile)

    // A fresh log reads the sample back from `_last_sample`.
    DeltaLog.clearCache()
    val deltaLog = DeltaLog.forTable(spark, path)
    val sample = deltaLog.sampleMetadata.get
    // The table has one commit, so the sample is of version 0.
    assertEquals(0L, sample.version)
    assertEquals(2000L, sample.tableRows)
    // The recorded sample row count must match what the Parquet files at the sample path hold.
    assertEquals(sample.sampleRows, spark.read.parquet(sample.path).count())
    assertTrue(sample.sampleRows > 0 && sample.sampleRows < 2000, s"${sample.sampleRows}")
    // The sample keeps the table's column and adds _deltaFilePath.
    assertEquals(Seq("id", "_deltaFilePath"), sample.schema.fieldNames.toSeq)

    executeRemotely(proto.LogicalPlan().withDropTableSample(
      proto.DropTableSample(tableId = Some(tableId))))
    // Dropping clears the log's sample metadata and deletes `_last_sample`.
    assertEquals(None, deltaLog.sampleMetadata)
    assertFalse(new File(path, "_samples/_last_sample").exists())
    // The sample data stays until it is stale.
    assertTrue(new File(new Path(sample.path).toUri.getPath).isDirectory)
  }

  @Test
  def aSmallTableIsSampledWhole(): Unit = {
    val spark = session()
    val path = newTable(10)
    val deltaLog = DeltaLog.forTable(spark, path)
    // Collected directly on the log against its latest snapshot, bypassing the command.
    deltaLog.collectSample(deltaLog.update())
    val sample = deltaLog.sampleMetadata.get
    assertEquals(10L, sample.tableRows)
    assertEquals(10L, sample.sampleRows)
  }

  @Test
  def aPathWithoutATableHasNoSample(): Unit = {
    val spark = session()
    val missing = new File(Files.createTempDirectory("delta-sample").toFile, "none").getPath
    val tableId = DeltaTableIdentifier(path = Some(missing))
    // A path with no table fails both commands with DeltaAnalysisException; collection's message
    // must say it is not a Delta table.
    val e = assertThrows(classOf[DeltaAnalysisException],
      () => CollectTableSample(tableId).run(spark))
    assertTrue(e.getMessage.contains("is not a Delta table"), e.getMessage)
    assertThrows(classOf[DeltaAnalysisException], () => DropTableSample(tableId).run(spark))
  }

  /** The paths of two samples of the table, collected a second apart; the second is active. */
  private def collectTwoSamples(deltaLog: DeltaLog): (String, String) = {
    deltaLog.collectSample(deltaLog.update())
    val first = deltaLog.sampleMetadata.get.path
    // Waits over a second so the first sample is strictly older than the second.
    Thread.sleep(1100)
    deltaLog.collectSample(deltaLog.update())
    (first, deltaLog.sampleMetadata.get.path)
  }

  @Test
  def staleSamplesAreDeletedButTheActiveOneIsKept(): Unit = {
    val spark = session()
    val path = newTable(10)
    val deltaLog = DeltaLog.forTable(spark, path)
    val (first, second) = collectTwoSamples(deltaLog)
    // The retention is passed in this Metadata instead of being read from the table's own
    // settings.
    val metadata = Metadata(
      configuration = Map("delta.sampleRetentionDuration" -> "interval 1 hour"))

    // Within the retention period nothing is stale.
    deltaLog.deleteStaleSamples(metadata)
    assertTrue(exists(first) && exists(second))

    // Two hours on, both samples are past the retention; the newest backs `_last_sample`.
    val later = new ManualClock(System.currentTimeMillis() + 2 * 60 * 60 * 1000L)
    deltaLog.deleteStaleSamples(metadata, later)
    assertFalse(exists(first))
    assertTrue(exists(second))

    // Without an active sample every stale one goes.
    deltaLog.dropSample()
    // With no active sample, the stale second one goes too.
    deltaLog.deleteStaleSamples(metadata, later)
    assertFalse(exists(second))
  }

  @Test
  def vacuumDeletesTheStaleSamples(): Unit = {
    val spark = session()
    val path = newTable(10)
    // A zero-second retention makes any sample older than now stale.
    spark.sql(s"ALTER TABLE tahoe.`$path` SET TBLPROPERTIES " +
      "('delta.sampleRetentionDuration' = 'interval 0 seconds')")
    val deltaLog = DeltaLog.forTable(spark, path)
    val (first, second) = collectTwoSamples(deltaLog)
    // A short pause so both samples are strictly older than the moment VACUUM runs.
    Thread.sleep(10)
    // VACUUM is expected to delete the stale first sample and keep the active second one.
    spark.sql(s"VACUUM '$path'")
    assertFalse(exists(first))
    assertTrue(exists(second))
  }
}

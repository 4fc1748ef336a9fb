/*
 * JUnit tests that open sessions with snapshot hints on, write commits to path tables whose log is
 * forced to pass hints to the shared log store, and read back the attributes the store caches.
 * Those attributes are then placed in the runtime properties of a hand-built managed catalog entry
 * and given to SnapshotHint.getSnapshotHint, whose log segment and resulting snapshot are checked.
 * Malformed attributes must give no hint and an invalid-hint usage event. Sessions come from
 * getOrCreate, so the tests may share one active session, and no test stops it.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.transaction.tahoe.storage.{DeltaCommitAttributes, LocalLogStoreEdge}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable,
  CatalogTableEdge, CatalogTableType, DeltaRuntimeProperties}
import org.apache.spark.sql.internal.SharedStateEdge._
import org.apache.spark.sql.types.StructType

/**
 * The snapshot hint of a managed catalog table: the commit attributes that the session's log
 * store keeps for each commit, carried by the catalog entry, give the snapshot of the log.
 */
class SnapshotHintSuite {

  /**
   * getOrCreate can return an already active session, which is why the hint flag is set afterwards
   * on its conf instead of in the SparkConf.
   */
  private def session(): SparkSession = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("SnapshotHintSuite")
      .set("spark.ui.enabled", "false"))
    spark.conf.set("spark.databricks.delta.snapshotHint.enabled", "true")
    spark
  }

  /**
   * A managed catalog entry at path whose runtime properties are the given map; this is the entry
   * getSnapshotHint reads the hint from.
   */
  private def managedTable(path: String, properties: Map[String, String]): CatalogTable =
    CatalogTableEdge(
      identifier = TableIdentifier("t", Some("default")),
      tableType = CatalogTableType.MANAGED,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(new File(path).toURI)),
      schema = new StructType().add("id", "long"),
      provider = Some("unity_catalog"),
      deltaRuntimeProperties = DeltaRuntimeProperties(properties))

  /** Writes two commits to a new table whose log passes hints to the store. */
  private def tableWithTwoCommits(spark: SparkSession): String = {
    val path = new File(Files.createTempDirectory("snapshot-hint").toFile, "t").getPath
    // Set before the first write, on the log that forTable keeps for this path, so both commits
    // pass their attributes to the store.
    DeltaLog.forTable(spark, path).forcePassSnapshotHintToLogStore = true
    spark.range(2).write.format("delta").save(path)
    spark.range(2).write.format("delta").mode(SaveMode.Append).save(path)
    path
  }

  @Test
  def commitsKeepTheirAttributesInTheSessionsLogStore(): Unit = {
    val spark = session()
    val path = tableWithTwoCommits(spark)
    val store = spark.sharedState.logStore.asInstanceOf[LocalLogStoreEdge]
    val info = store.getCachedTableInfo(new Path(path)).get
    // The cached attributes belong to the last commit, version 1, the append.
    assertEquals(1L, JsonUtils.fromJson[DeltaCommitAttributes](
      info(SnapshotHint.COMMIT_ATTRIBUTES_KEY)).version)
  }

  @Test
  def aHintAfterACheckpointGivesTheCheckpointAndTheCommitsAfterIt(): Unit = {
    val spark = session()
    val path = new File(Files.createTempDirectory("snapshot-hint").toFile, "t").getPath
    // Drops a table of this name left in a reused session, so the CREATE below does not fail.
    spark.sql("DROP TABLE IF EXISTS snapshot_hint_checkpoint")
    // Version 0 is the CREATE; with an interval of 2, the commit of version 2 writes a checkpoint.
    spark.sql(s"CREATE TABLE snapshot_hint_checkpoint (id BIGINT) USING delta LOCATION '$path' " +
      "TBLPROPERTIES ('delta.checkpointInterval' = '2')")
    // Versions 1 and 2 and the checkpoint of 2 are written while the log passes no hints.
    spark.sql("INSERT INTO snapshot_hint_checkpoint VALUES (1)")
    spark.sql("INSERT INTO snapshot_hint_checkpoint VALUES (2)")
    // Only version 3, written after this, passes its attributes to the store.
    DeltaLog.forTable(spark, path).forcePassSnapshotHintToLogStore = true
    spark.sql("INSERT INTO snapshot_hint_checkpoint VALUES (3)")

    val store = spark.sharedState.logStore.asInstanceOf[LocalLogStoreEdge]
    val cached = store.getCachedTableInfo(new Path(path)).get
    // The hint needs an update time besides the attributes; the current time is added to the
    // cached map.
    val table = managedTable(path,
      cached + (SnapshotHint.SNAPSHOT_HINT_UPDATED_AT_KEY -> System.currentTimeMillis.toString))
    val hint = SnapshotHint.getSnapshotHint(spark, table).get
    // The segment starts at the checkpoint of version 2 and lists only commit 3 as a delta after
    // it.
    assertEquals(Some(2L), hint.logSegment.checkpointVersionOpt)
    assertEquals(Seq("00000000000000000003.json"), hint.logSegment.deltas.map(_.getPath.getName))

    // Removes the cached log, so that forTable builds a new one and its snapshot comes from the
    // hint.
    DeltaLog.invalidateCache(spark, new Path(path))
    val snapshot = DeltaLog.forTable(spark, table, Some(hint)).snapshot
    assertEquals(3L, snapshot.version)
    // Three files, one per INSERT; the CREATE without a query wrote none.
    assertEquals(3L, snapshot.numOfFiles)
  }

  @Test
  def malformedCommitAttributesGiveNoHint(): Unit = {
    val spark = session()
    // The path is never written; the hint fails on parsing the attributes.
    val table = managedTable("/tmp/snapshot-hint-malformed",
      Map(SnapshotHint.COMMIT_ATTRIBUTES_KEY -> "{not json"))
    // Starts as Some(null), so the None asserted below can only come from the call.
    var hint: Option[SnapshotHint] = Some(null)
    val events = TestUsageLogging.captureUsage(spark.sparkContext) {
      hint = SnapshotHint.getSnapshotHint(spark, table)
    }.flatMap(_.tags.get(TagDefinitions.TAG_OP_TYPE))
    assertEquals(None, hint)
    assertTrue(events.contains(SnapshotHint.OpType.INVALID_HINT))
  }
}

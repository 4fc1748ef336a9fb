/*
 * Tests table properties set by SQL. CREATE TABLE, CTAS and ALTER TABLE are run in a session with
 * a warehouse, and then a fresh snapshot of each table's log is read to check the stored
 * configuration, the protocol and the effect on later inserts. Every test uses its own table
 * names, because all tests share one session and catalog. Invalid values must fail without
 * committing or creating anything.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.actions.Protocol
import com.nortevik.sql.transaction.tahoe.commands.DeletionVectorUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * Table properties set by SQL in a session of the runtime: CREATE TABLE and ALTER TABLE write them
 * to the table's log, where the table's writes read them; values a property does not allow fail.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaTablePropertiesSuite {

  /**
   * Created once for the class (PER_CLASS lifecycle) and stopped after all tests.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DeltaTablePropertiesSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Finds the table's location through the catalog and replays its log, so each call sees the
   * latest commit.
   */
  private def snapshot(name: String): Snapshot = DeltaLog.forTable(spark,
    spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)).location.getPath).update()

  /** The number of data files that INSERT INTO of 100 rows in 4 partitions adds to `name`. */
  private def filesOfInsert(name: String): Long = {
    // The insert's file count is the difference between the file counts before and after it.
    val before = snapshot(name).allFiles.count()
    spark.sql(s"INSERT INTO $name SELECT id FROM range(0, 100, 1, 4)")
    snapshot(name).allFiles.count() - before
  }

  @Test
  def propertiesSetAtCreateAndByAlterReachTheLog(): Unit = {
    spark.sql("CREATE TABLE dv_t (id BIGINT) USING delta " +
      "TBLPROPERTIES ('delta.enableDeletionVectors' = 'true')")
    assertEquals(Map("delta.enableDeletionVectors" -> "true"),
      snapshot("dv_t").metadata.configuration)
    // Enabling deletion vectors at create time also sets protocol (3, 7) in the same commit.
    assertEquals(Protocol(3, 7), snapshot("dv_t").protocol)
    assertTrue(DeletionVectorUtils.deletionVectorsWritable(snapshot("dv_t")))
    // A table named at the location of a table already there is that table.
    val location = snapshot("dv_t").deltaLog.dataPath
    // No new commit is made for this table, since a table already exists at this location.
    spark.sql(s"CREATE TABLE dv_again (id BIGINT) USING delta LOCATION '$location'")
    assertEquals(0L, snapshot("dv_again").version)

    // Builds the table from 4 source partitions, with a checkpoint interval and no deletion vector
    // property.
    spark.sql("CREATE TABLE ow_t USING delta TBLPROPERTIES ('delta.checkpointInterval' = '5') " +
      "AS SELECT id FROM range(0, 100, 1, 4)")
    assertEquals(Some("5"), snapshot("ow_t").metadata.configuration.get("delta.checkpointInterval"))
    assertFalse(DeletionVectorUtils.deletionVectorsReadable(snapshot("ow_t")))
    // Without optimized write, each of the 4 partitions writes its own file.
    assertEquals(4L, filesOfInsert("ow_t"))

    spark.sql("ALTER TABLE ow_t SET TBLPROPERTIES ('delta.autoOptimize.optimizeWrite' = 'true', " +
      "'delta.enableDeletionVectors' = 'true')")
    // The ALTER enables deletion vector writes on an existing table.
    assertTrue(DeletionVectorUtils.deletionVectorsWritable(snapshot("ow_t")))
    // An optimized write shuffles the small rows into one file.
    assertEquals(1L, filesOfInsert("ow_t"))
    // The first column of each row is the property key.
    val shown = spark.sql("SHOW TBLPROPERTIES ow_t").collect().map(r => r.getString(0)).toSet
    assertTrue(shown.contains("delta.autoOptimize.optimizeWrite"), shown.toString)
  }

  @Test
  def sessionDefaultsReachNewTables(): Unit = {
    // The session default applies only while it is set, and the finally block removes it whether
    // or not the create succeeds.
    spark.conf.set(DeltaConfigs.CHECKPOINT_INTERVAL.defaultTablePropertyKey, "3")
    try {
      spark.sql("CREATE TABLE defaults_t (id BIGINT) USING delta " +
        "TBLPROPERTIES ('delta.dataSkippingNumIndexedCols' = '1')")
    } finally {
      spark.conf.unset(DeltaConfigs.CHECKPOINT_INTERVAL.defaultTablePropertyKey)
    }
    // The session default and the explicit property both end up in the configuration.
    assertEquals(Map("delta.checkpointInterval" -> "3", "delta.dataSkippingNumIndexedCols" -> "1"),
      snapshot("defaults_t").metadata.configuration)
  }

  @Test
  def unsetPropertyLeavesTheLog(): Unit = {
    spark.sql("CREATE TABLE unset_t USING delta " +
      "TBLPROPERTIES ('delta.autoOptimize.optimizeWrite' = 'true') " +
      "AS SELECT id FROM range(0, 100, 1, 4)")
    // The optimized write in the CTAS leaves a single file.
    assertEquals(1L, snapshot("unset_t").allFiles.count())
    spark.sql("ALTER TABLE unset_t UNSET TBLPROPERTIES ('delta.autoOptimize.optimizeWrite')")
    // Unsetting the only property leaves an empty configuration.
    assertEquals(Map.empty[String, String], snapshot("unset_t").metadata.configuration)
    // Without optimized write, the insert goes back to one file per partition.
    assertEquals(4L, filesOfInsert("unset_t"))
  }

  @Test
  def valueThePropertyDoesNotAllowFails(): Unit = {
    spark.sql("CREATE TABLE iso_t (id BIGINT) USING delta")
    // An isolation level the property does not accept is rejected, and the message names the key.
    val e = assertThrows(classOf[IllegalArgumentException], () => spark.sql(
      "ALTER TABLE iso_t SET TBLPROPERTIES ('delta.isolationLevel' = 'SnapshotIsolation')"))
    assertTrue(e.getMessage.contains("delta.isolationLevel"), e.getMessage)
    // The rejected ALTER committed nothing, so the table is still at version 0.
    assertEquals(0L, snapshot("iso_t").version)

    assertThrows(classOf[IllegalArgumentException], () => spark.sql("CREATE TABLE bad_t " +
      "(id BIGINT) USING delta TBLPROPERTIES ('delta.checkpointInterval' = 'often')"))
    // A non-numeric interval fails the create before any table is registered in the catalog.
    assertFalse(spark.sessionState.catalog.tableExists(TableIdentifier("bad_t")))
  }
}

/*
 * One session and one checkpoint directory are made before all tests and removed after them; the
 * per-class lifecycle is what lets these hooks be instance methods. The setup writes three keys
 * into a cloud RocksDB placed where a cloud_files checkpoint keeps its source's store, syncs once
 * and closes. Each test then builds a RocksDBUnsafeTable over the checkpoint root through `read`
 * and collects, so an error from resolving the location or version is raised within the
 * assertThrows lambda.
 */
package com.nortevik.sql.rocksdb

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.rocksdb.Options

import org.apache.spark.sql.{DataFrame, DatasetEdge => Dataset, SparkSession}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/**
 * A RocksDBUnsafe table reads the keys and values of a synced version of a cloud RocksDB straight
 * from its SST files, found under `<checkpoint>/rocksdb` or under the one cloud_files source of a
 * checkpoint.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RocksDBUnsafeScanSuite {

  private var spark: SparkSession = _
  private var checkpoint: File = _

  @BeforeAll
  def start(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "RocksDBUnsafeScanSuite")
    checkpoint = Files.createTempDirectory("rocksdb-unsafe-scan").toFile
    // A cloud_files checkpoint keeps the RocksDB of its source under sources/<id>/rocksdb.
    val db = CloudRocksDB.open(new File(checkpoint, "sources/0/rocksdb").toURI.toString,
      dbOptions = new Options().setCreateIfMissing(true))
    try {
      (1 to 3).foreach(i => db.put(s"k$i".getBytes(UTF_8), s"v$i".getBytes(UTF_8)))
      assertEquals(1L, db.sync())
    } finally {
      db.close(syncBeforeClose = false)
    }
  }

  @AfterAll
  def stop(): Unit = {
    FileUtils.deleteDirectory(checkpoint)
    spark.stop()
  }

  /**
   * Wraps the table in a DataSourceV2Relation with no catalog or identifier and makes a DataFrame
   * of it; a version of None asks for the latest synced version.
   */
  private def read(location: String, version: Option[Long]): DataFrame = {
    val table = new RocksDBUnsafeTable(spark, location, version)
    Dataset.ofRows(spark, DataSourceV2Relation.create(table, None, None))
  }

  @Test
  def theKeysAndValuesOfTheLatestVersionAreRead(): Unit = {
    // The checkpoint root is passed, not the rocksdb directory, so the table must find the store
    // through the single source under sources.
    val rows = read(checkpoint.toString, None)
      .selectExpr("cast(key as string)", "cast(value as string)", "_metadata.file_path")
      .collect()
    assertEquals(Seq("k1" -> "v1", "k2" -> "v2", "k3" -> "v3"),
      rows.map(r => r.getString(0) -> r.getString(1)).sortBy(_._1).toSeq)
    assertTrue(rows.forall(_.getString(2).endsWith(".sst")), rows.mkString(", "))
  }

  /**
   * The setup's one sync produced version 1, so version 7 was never synced.
   */
  @Test
  def aVersionThatWasNeverSyncedIsRefused(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException],
      () => read(checkpoint.toString, Some(7L)).collect())
    assertEquals("The specified version does not exist, or was removed during analysis",
      e.getMessage)
  }

  @Test
  def aDirectoryWithoutSourcesIsNotACheckpoint(): Unit = {
    // A new empty temporary directory has no sources subdirectory.
    val empty = Files.createTempDirectory("not-a-checkpoint").toFile
    try {
      val e = assertThrows(classOf[IllegalArgumentException],
        () => read(empty.toString, None).collect())
      assertTrue(e.getMessage.endsWith("No /sources directory"), e.getMessage)
    } finally {
      FileUtils.deleteDirectory(empty)
    }
  }
}

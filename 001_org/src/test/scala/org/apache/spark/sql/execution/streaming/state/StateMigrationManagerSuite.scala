/*
 * Runs a streaming count per value from a memory stream into memory tables, first with the
 * HDFS-backed state store. It then moves that checkpoint's state to RocksDB with the migration
 * manager and runs the query again from the new checkpoint. The tests check that counts carry on
 * across the move, that it works after old batches were purged, and that no RocksDB working
 * directories are left open. They also check that using one checkpoint as both source and
 * destination is refused. The provider setting is session-wide and outlives each test, so each
 * test sets it before starting its first query.
 */
package org.apache.spark.sql.execution.streaming.state

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{Encoders, SparkSession, SQLContext}
import org.apache.spark.sql.execution.streaming.MemoryStream
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.Utils

/**
 * Moves the state of a streaming aggregation from the HDFS-backed provider to RocksDB, then runs
 * the query on in the new checkpoint.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StateMigrationManagerSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Two shuffle partitions give the aggregation two state partitions per batch.
    spark = SparkSession.builder()
      .master("local[2]")
      .appName("StateMigrationManagerSuite")
      .config("spark.ui.enabled", "false")
      .config(SQLConf.SHUFFLE_PARTITIONS.key, "2")
      .getOrCreate()
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** Counts per value of `input` written to the memory table `table` from `checkpoint`. */
  private def runCounts(input: MemoryStream[Int], checkpoint: String, table: String): Unit = {
    // Complete mode writes the whole count table each batch, so the memory table holds every
    // value's running count.
    val query = input.toDS().groupBy("value").count()
      .writeStream.format("memory").queryName(table).outputMode("complete")
      .option("checkpointLocation", checkpoint).start()
    // Waits until every row added so far is processed, then stops; the next run resumes from the
    // checkpoint's last offsets and state.
    query.processAllAvailable()
    query.stop()
  }

  @Test
  def migratedStateCarriesOnWithRocksDB(): Unit = {
    implicit val sqlContext: SQLContext = spark.sqlContext
    val root = Files.createTempDirectory("migration").toString
    val source = s"$root/cp1"
    val dest = s"$root/cp2"
    val providerKey = SQLConf.STATE_STORE_PROVIDER_CLASS.key

    spark.conf.set(providerKey, classOf[HDFSBackedStateStoreProvider].getName)
    // One stream feeds both checkpoints; since the migrated checkpoint carries the offsets, the
    // run after migration reads only data added since.
    val input = MemoryStream[Int](0, sqlContext)(Encoders.scalaInt)
    input.addData(1, 2, 2)
    runCounts(input, source, "before")
    input.addData(2, 3)
    // A second run on the same checkpoint resumes from the first run's offsets and state.
    runCounts(input, source, "before")

    new StateMigrationManager(source, dest, "rocksdb").migrate()

    // Switched before the query starts from the migrated checkpoint.
    spark.conf.set(providerKey, classOf[RocksDBStateStoreProvider].getName)
    input.addData(1)
    runCounts(input, dest, "after")
    val counts = spark.table("after").collect().map(r => r.getInt(0) -> r.getLong(1)).toMap
    // 1 was seen once before and once after, 2 twice then once more, 3 once: the counts from
    // before the move are kept.
    assertEquals(Map(1 -> 2L, 2 -> 3L, 3 -> 1L), counts)
    // The new checkpoint holds state files for operator 0, partition 0.
    assertTrue(Files.list(java.nio.file.Paths.get(dest, "state", "0", "0")).count() > 0)
  }

  @Test
  def migrationTakesTheOffsetsLeftAfterOldOnesWerePurged(): Unit = {
    implicit val sqlContext: SQLContext = spark.sqlContext
    val root = Files.createTempDirectory("migration").toString
    spark.conf.set(SQLConf.STATE_STORE_PROVIDER_CLASS.key,
      classOf[HDFSBackedStateStoreProvider].getName)
    // Keeps one batch, so older batches' files can be purged while the four runs go on.
    spark.conf.set(SQLConf.MIN_BATCHES_TO_RETAIN.key, "1")
    val input = MemoryStream[Int](0, sqlContext)(Encoders.scalaInt)
    // Four runs on the same checkpoint, each adding one of the values 1 to 4.
    try {
      (1 to 4).foreach { i => input.addData(i); runCounts(input, s"$root/cp1", "purged") }
    } finally {
      // Unset in finally so later tests keep the default retention.
      spark.conf.unset(SQLConf.MIN_BATCHES_TO_RETAIN.key)
    }

    new StateMigrationManager(s"$root/cp1", s"$root/cp2", "rocksdb").migrate()

    input.addData(1)
    runCounts(input, s"$root/cp2", "purgedAfter")
    val counts = spark.table("purgedAfter").collect().map(r => r.getInt(0) -> r.getLong(1)).toMap
    // Each of 1 to 4 was counted once before the move; the 1 added after gives 1 -> 2.
    assertEquals(Map(1 -> 2L, 2 -> 1L, 3 -> 1L, 4 -> 1L), counts)
  }

  @Test
  def migrationClosesTheRocksDBStoresItOpened(): Unit = {
    implicit val sqlContext: SQLContext = spark.sqlContext
    val root = Files.createTempDirectory("migration").toString
    spark.conf.set(SQLConf.STATE_STORE_PROVIDER_CLASS.key,
      classOf[HDFSBackedStateStoreProvider].getName)
    val input = MemoryStream[Int](0, sqlContext)(Encoders.scalaInt)
    input.addData(1, 2)
    runCounts(input, s"$root/cp1", "closed")
    // Each open RocksDB store keeps a working directory under the local directory until closed.
    val localDir = new File(Utils.getLocalDir(spark.sparkContext.getConf))
    def storeDirs(): Set[String] = localDir.list().filter(_.startsWith("StateStoreId(")).toSet
    // Taken before migration, so any directory the migration leaves behind shows as a difference.
    val before = storeDirs()

    new StateMigrationManager(s"$root/cp1", s"$root/cp2", "rocksdb").migrate()

    assertEquals(before, storeDirs())
  }

  @Test
  def sameSourceAndDestinationIsRefused(): Unit = {
    // Refused in the constructor, so neither checkpoint needs to exist.
    val e = assertThrows(classOf[UnsupportedOperationException],
      () => new StateMigrationManager("/tmp/cp", "/tmp/cp", "rocksdb"))
    assertTrue(e.getMessage.contains("should be different"))
  }
}

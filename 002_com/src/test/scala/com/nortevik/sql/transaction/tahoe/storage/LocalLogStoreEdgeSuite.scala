/*
 * Tests a log store that keeps, for each table, the attributes of its latest commit and
 * checkpoint. writeCommit writes the commit file and updates those attributes. getCachedTableInfo
 * returns them as JSON under COMMIT_ATTRIBUTES_KEY and CHECKPOINT_ATTRIBUTES_KEY. The checks: a
 * table shows only once a commit is cached, only a newer checkpoint replaces the cached one, a
 * commit that fails leaves the entry as it was, and ordinary writes other than to _last_checkpoint
 * drop the entry.
 */
package com.nortevik.sql.transaction.tahoe.storage

import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.SnapshotHint.{CHECKPOINT_ATTRIBUTES_KEY,
  COMMIT_ATTRIBUTES_KEY}
import com.nortevik.sql.transaction.tahoe.util.{FileNames, JsonUtils}
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.internal.SharedStateEdge._

/**
 * The session's log store, which keeps the attributes of each table's latest commit and
 * checkpoint beside the files it writes, as the commit service does.
 */
class LocalLogStoreEdgeSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("LocalLogStoreEdgeSuite")
    .set("spark.ui.enabled", "false"))

  private def newTable(): Path =
    // A file URI from a fresh temp directory; the table directory "t" does not exist yet.
    new Path(Files.createTempDirectory("log-store").toUri.toString, "t")

  private def commit(version: Long) =
    // The timestamp is 1000 + version, so commit(11) carries 1011; cacheDataVersion 1 is read back
    // as a number after the commit.
    DeltaCommitAttributes(version, Some(1000L + version), Map("delta.cacheDataVersion" -> "1"))

  private def checkpoint(version: Long) =
    // Checkpoint attributes with the version in both the field and the JSON string.
    DeltaCheckpointAttributes(version, s"""{"version":$version,"size":3}""", Map.empty)

  @Test
  def theSessionsStoreKeepsTheLatestCommitOfATable(): Unit = {
    val spark = session()
    // The session's shared log store is expected to be this class; the cast fails otherwise.
    val store = spark.sharedState.logStore.asInstanceOf[LocalLogStoreEdge]
    val hadoopConf = spark.sessionState.newHadoopConf()
    val table = newTable()
    val logPath = new Path(table, "_delta_log")
    assertEquals(None, store.getCachedTableInfo(table))

    val status = store.writeCommit(FileNames.deltaFile(logPath, 0), hadoopConf, Iterator("{}"),
      Some(commit(0)), Some(checkpoint(0)))
    assertEquals(FileNames.deltaFile(logPath, 0).getName, status.get.getPath.getName)
    val info = store.getCachedTableInfo(table).get
    val cached = JsonUtils.fromJson[DeltaCommitAttributes](info(COMMIT_ATTRIBUTES_KEY))
    assertEquals(0L, cached.version)
    assertEquals(1L, cached.cacheDataVersion)
    // The cached status keeps only the file name, the version zero-padded to 20 digits.
    assertEquals(Some("00000000000000000000.json"), cached.commitFileStatus.map(_.path))
    assertEquals(0L,
      JsonUtils.fromJson[DeltaCheckpointAttributes](info(CHECKPOINT_ATTRIBUTES_KEY)).version)

    // A commit that loses the race leaves the cache as it was.
    assertThrows(classOf[FileAlreadyExistsException], () => store.writeCommit(
      FileNames.deltaFile(logPath, 0), hadoopConf, Iterator("{}"), Some(commit(5)), None))
    // The whole map is compared, so neither the commit nor the checkpoint attributes changed after
    // the rejected write.
    assertEquals(info, store.getCachedTableInfo(table).get)
  }

  @Test
  def onlyANewerCheckpointReplacesTheCachedOne(): Unit = {
    val spark = session()
    val hadoopConf = spark.sessionState.newHadoopConf()
    // A store of its own, built directly, rather than the session's.
    val store = new LocalLogStoreEdge(spark.sparkContext.getConf, hadoopConf)
    val table = newTable()
    val logPath = new Path(table, "_delta_log")
    store.writeLastCheckpoint(new Path(logPath, "_last_checkpoint"), checkpoint(10), hadoopConf)
    // Without a commit the checkpoint alone is not reported.
    assertEquals(None, store.getCachedTableInfo(table))
    // The _last_checkpoint file itself was written, even though nothing is cached.
    assertTrue(store.read(new Path(logPath, "_last_checkpoint"), hadoopConf).head.contains("10"))

    store.writeCommit(FileNames.deltaFile(logPath, 11), hadoopConf, Iterator("{}"),
      Some(commit(11)), Some(checkpoint(5)))
    def cachedCheckpoint: Long = JsonUtils.fromJson[DeltaCheckpointAttributes](
      store.getCachedTableInfo(table).get(CHECKPOINT_ATTRIBUTES_KEY)).version
    // Commit 11 carries checkpoint 5, older than the 10 written before, so 10 stays.
    assertEquals(10L, cachedCheckpoint)
    store.writeCommit(FileNames.deltaFile(logPath, 12), hadoopConf, Iterator("{}"),
      Some(commit(12)), Some(checkpoint(12)))
    // Checkpoint 12 is newer than 10, so it replaces it.
    assertEquals(12L, cachedCheckpoint)

    // Checkpoint attributes without commit attributes are rejected.
    assertThrows(classOf[IllegalArgumentException], () => store.writeCommit(
      FileNames.deltaFile(logPath, 13), hadoopConf, Iterator("{}"), None, Some(checkpoint(13))))
  }

  @Test
  def otherWritesDropTheCachedTable(): Unit = {
    val spark = session()
    val hadoopConf = spark.sessionState.newHadoopConf()
    val store = new LocalLogStoreEdge(spark.sparkContext.getConf, hadoopConf)
    val table = newTable()
    val logPath = new Path(table, "_delta_log")
    store.writeCommit(FileNames.deltaFile(logPath, 0), hadoopConf, Iterator("{}"),
      Some(commit(0)), None)

    // Rewriting `_last_checkpoint` keeps the table's entries; any other file drops them.
    store.write(new Path(logPath, "_last_checkpoint"), Iterator("{}"), overwrite = true, hadoopConf)
    assertTrue(store.getCachedTableInfo(table).isDefined)
    // A plain write of a commit file, not through writeCommit, removes the table's cached entry.
    store.write(FileNames.deltaFile(logPath, 1), Iterator("{}"), overwrite = false, hadoopConf)
    assertEquals(None, store.getCachedTableInfo(table))
  }
}

/*
 * Exercises CheckpointsEdge through DeltaLog on temporary tables in a local session. One
 * checkpoint comes from the eleventh write, version 10, under the default interval. Others come
 * from explicit log.checkpoint calls split into parts by the part-size conf, and from a background
 * thread when async checkpointing is on; _last_checkpoint is parsed back each time. Further tests
 * cover clustering of actions by partition column, the interval taken from table properties, the
 * error on a table with no commits, and the temporary and final checkpoint file names.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}
import org.apache.spark.sql.types.{IntegerType, LongType, StructType}

/**
 * Parquet checkpoints of a table's log written by [[CheckpointsEdge]]: on the commit that ends a
 * checkpoint interval, on demand, in parts, in the background, clustered by partition columns.
 */
class CheckpointsEdgeSuite {

  /**
   * getOrCreate returns the running session when there is one, so every test shares it and must
   * unset any conf it sets.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("CheckpointsEdgeSuite")
    .set("spark.ui.enabled", "false"))

  private def newPath(): String =
    // The table lives in subdirectory t, which exists only after the first write.
    new File(Files.createTempDirectory("delta-checkpoint").toFile, "t").getPath

  private def addFile(path: String, partitionValues: Map[String, String] = Map.empty): AddFile =
    // Size, modification time and dataChange are fixed, so only the path and partition values
    // differ between files.
    AddFile(path, partitionValues, size = 10L, modificationTime = 1L, dataChange = true)

  private def lastCheckpoint(path: String): CheckpointMetaData = CheckpointMetaData
    .deserializeFromJson(new String(Files.readAllBytes(
      new File(path, "_delta_log/_last_checkpoint").toPath), StandardCharsets.UTF_8), false)

  private def withConf[T](key: String, value: String)(f: => T): T = {
    val spark = session()
    spark.conf.set(key, value)
    // Unsets the key even when f throws, returning the shared session to its default for the next
    // test.
    try f finally spark.conf.unset(key)
  }

  @Test
  def theTenthWriteIsCheckpointedAndReadBack(): Unit = {
    val spark = session()
    val path = newPath()
    (0 until 11).foreach(i => spark.range(i * 10, i * 10 + 10).write.format("delta")
      .mode(if (i == 0) "overwrite" else "append").save(path))

    // Writes 0 to 10 give versions 0 to 10, and version 10 ends the default interval of 10, so it
    // is checkpointed as a single file.
    assertTrue(new File(path, "_delta_log/00000000000000000010.checkpoint.parquet").isFile)
    val metadata = lastCheckpoint(path)
    assertEquals(10L, metadata.version)
    // A single-file checkpoint records no part count.
    assertEquals(None, metadata.parts)
    assertTrue(metadata.checksum.isDefined)
    assertTrue(metadata.checkpointSchema.exists(_.fieldNames.contains("add")))

    // A fresh log starts from the checkpoint and reads no commit before it.
    DeltaLog.clearCache()
    // The snapshot starts at checkpoint 10, and since version 10 is also the last commit, no
    // deltas follow it.
    val snapshot = DeltaLog.forTable(spark, path).update()
    assertEquals(Some(10L), snapshot.logSegment.checkpointVersionOpt)
    assertEquals(Nil, snapshot.logSegment.deltas)
    assertEquals(Some(snapshot.numOfFiles), metadata.numOfAddFiles)
    // The files, the metadata, the protocol and the row-id high-water mark.
    assertEquals(snapshot.numOfFiles + 3, metadata.size)
    // Eleven writes of ten rows each give 110.
    assertEquals(110L, spark.read.format("delta").load(path).count())
  }

  @Test
  def aCheckpointInPartsHoldsEveryAction(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    val write = DeltaOperations.Write(SaveMode.Append)
    // Version 0 holds one Metadata and the five AddFiles f1 to f5.
    log.startTransaction().commit(Metadata() +: (1 to 5).map(i => addFile(s"f$i")), write)
    withConf(DeltaSQLConf.DELTA_CHECKPOINT_PART_SIZE.key, "2") {
      // With part size 2, the checkpoint of version 0 comes out as three parts, each named with
      // its part number and the total of 3.
      log.checkpoint(log.update())
    }
    val parts = new File(path, "_delta_log").list()
      .filter(n => n.contains(".checkpoint.") && !n.startsWith(".")).sorted
    assertEquals(Seq(
      "00000000000000000000.checkpoint.0000000001.0000000003.parquet",
      "00000000000000000000.checkpoint.0000000002.0000000003.parquet",
      "00000000000000000000.checkpoint.0000000003.0000000003.parquet"), parts.toSeq)
    assertEquals(Some(3), lastCheckpoint(path).parts)
    assertEquals(3, lastCheckpoint(path).checkpointFiles.get.size)

    DeltaLog.clearCache()
    val snapshot = DeltaLog.forTable(spark, path).update()
    // The fresh snapshot reads all three parts, and together they must hold every file from f1 to
    // f5.
    assertEquals(3, snapshot.logSegment.checkpoint.size)
    assertEquals((1 to 5).map(i => s"f$i").toSet, snapshot.allFiles.collect().map(_.path).toSet)
  }

  @Test
  def anAsyncCheckpointIsWrittenByItsOwnThread(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    log.startTransaction().commit(Seq(Metadata(), addFile("a")), DeltaOperations.Write(SaveMode.Append))
    // Stays null if the thread is already gone when the lookup runs, and then the name check is
    // skipped.
    var threadName: String = null
    val thread = withConf(DeltaSQLConf.DELTA_ASYNC_CHECKPOINT_ENABLED.key, "true") {
      log.checkpoint(log.update())
      // Looks for the background thread by its name prefix right after the checkpoint call.
      Thread.getAllStackTraces.keySet().toArray(Array.empty[Thread])
        .find(_.getName.startsWith(CheckpointsEdge.ASYNC_CHECKPOINT_THREAD_NAME))
    }
    thread.foreach { t =>
      threadName = t.getName
      t.join(60000)
    }
    val deadline = System.currentTimeMillis() + 60000
    // Polls every 50 ms, for up to 60 s, until _last_checkpoint appears.
    while (!new File(path, "_delta_log/_last_checkpoint").isFile &&
      System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
    }
    assertEquals(0L, lastCheckpoint(path).version)
    if (threadName != null) {
      // The thread name is the prefix followed by the table id in brackets.
      assertEquals(s"${CheckpointsEdge.ASYNC_CHECKPOINT_THREAD_NAME} [id=${log.tableId}]", threadName)
    }
  }

  @Test
  def partitionedTablesAreClusteredWhenStatsAreStructs(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    val schema = new StructType().add("id", LongType).add("p", IntegerType)
    // The table is partitioned by p with stats written as structs, which the assertion below
    // expects to turn clustering by partition columns on.
    val metadata = Metadata(
      schemaString = schema.json,
      partitionColumns = Seq("p"),
      configuration = Map(DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_STRUCT.key -> "true"))
    log.startTransaction().commit(
      metadata +: (1 to 6).map(i => addFile(s"p=${i % 3}/f$i", Map("p" -> (i % 3).toString))),
      DeltaOperations.Write(SaveMode.Append))
    val snapshot = log.update()
    assertTrue(CheckpointsEdge.getCheckpointClusteringByPartitionColumnsConf(
      spark.sessionState.conf, snapshot))
    // Captures the usage records logged during the checkpoint, to see which operations ran.
    val records = TestUsageLogging.captureUsage(spark.sparkContext) {
      withConf(DeltaSQLConf.DELTA_CHECKPOINT_PART_SIZE.key, "3") {
        log.checkpoint(snapshot)
      }
    }
    val ops = records.flatMap(_.tags.get(TagDefinitions.TAG_OP_TYPE))
    assertTrue(ops.contains("delta.multiDimClustering"), ops.toString)
    val write = records.find(_.tags.get(TagDefinitions.TAG_OP_TYPE).contains("delta.checkpoint.write"))
    // The delta.checkpoint.write record's blob must report clusteringByPartitionColumns as true.
    assertTrue(write.get.blob.get.contains("\"clusteringByPartitionColumns\":true"), write.toString)

    // The parts hold the partition values as a typed struct.
    val parts = lastCheckpoint(path).checkpointFiles.get.map(_.path)
    val checkpoint = spark.read.parquet(parts.map(p => new Path(log.logPath, p).toString): _*)
    val parsed = checkpoint.where("add is not null")
      .selectExpr("add.partitionValues_parsed.p").collect().map(_.getInt(0)).sorted
    // After sorting, partitionValues_parsed.p holds the ints 0, 0, 1, 1, 2, 2, one for each of the
    // six files.
    assertEquals(Seq(0, 0, 1, 1, 2, 2), parsed.toSeq)

    // With the property off, the rows are spread by path instead.
    val off = Metadata(schemaString = schema.json, partitionColumns = Seq("p"), configuration = Map(
      DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_STRUCT.key -> "true",
      DeltaConfigs.CHECKPOINT_CLUSTERING_BY_PARTITION_COLUMNS.key -> "false"))
    // The new Metadata keeps stats as structs but sets the clustering property to false, and that
    // alone turns clustering off.
    log.startTransaction().commit(Seq(off), DeltaOperations.Write(SaveMode.Append))
    assertFalse(CheckpointsEdge.getCheckpointClusteringByPartitionColumnsConf(
      spark.sessionState.conf, log.update()))
  }

  @Test
  def aTableWithoutCommitsCannotBeCheckpointed(): Unit = {
    val spark = session()
    val log = DeltaLog.forTable(spark, newPath())
    // A new path has no commits, so checkpointing its snapshot throws IllegalStateException.
    assertThrows(classOf[IllegalStateException], () => log.checkpoint(log.update()))
  }

  @Test
  def theTablePropertyDecidesTheInterval(): Unit = {
    val spark = session()
    val log = DeltaLog.forTable(spark, newPath())
    // The table property sets the interval to 3.
    assertEquals(3, log.checkpointInterval(
      Metadata(configuration = Map(DeltaConfigs.CHECKPOINT_INTERVAL.key -> "3"))))
    // On the local file system the session override for S3 does not apply.
    withConf(DeltaSQLConf.DELTA_CHECKPOINT_INTERVAL_OVERRIDE.key, "7") {
      // Without the property, the default interval of 10 holds.
      assertEquals(10, log.checkpointInterval(Metadata()))
    }
  }

  @Test
  def partsAreWrittenToHiddenTemporaryFilesWhenRenamed(): Unit = {
    val conf = new Configuration()
    // Arguments are version 5, one part, zero-based part index 0, and true to write to a temporary
    // path that is later renamed to fin.
    val (write, fin) = CheckpointsEdge.getCheckpointWritePath(conf, "/t/_delta_log", 5L, 1, 0, true)
    assertEquals(new Path("/t/_delta_log/00000000000000000005.checkpoint.parquet"), fin)
    assertEquals(fin.getParent, write.getParent)
    // The temporary name is the final name with a leading dot and a trailing .tmp, kept in the
    // same directory as the final file.
    assertTrue(write.getName.startsWith(".00000000000000000005.checkpoint.parquet."))
    assertTrue(write.getName.endsWith(".tmp"))

    // With false the write path and the final path are the same, and zero-based index 1 of 2 parts
    // is named as part 0000000002 of 0000000002.
    val (inPlace, part) = CheckpointsEdge.getCheckpointWritePath(conf, "/t/_delta_log", 5L, 2, 1, false)
    assertEquals(inPlace, part)
    assertEquals("00000000000000000005.checkpoint.0000000002.0000000002.parquet", part.getName)
    // Index 2 is out of range for two parts, so an assertion fails.
    assertThrows(classOf[AssertionError],
      () => CheckpointsEdge.getCheckpointWritePath(conf, "/t/_delta_log", 5L, 2, 2, false))
  }
}

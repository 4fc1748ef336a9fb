/*
 * Runs streaming reads of delta tables into memory, delta, noop and foreachBatch sinks. It checks
 * that a stream reads the snapshot and then later commits, and that a replayed batch is not
 * written twice. It also covers per-trigger file limits and their metrics, file exclusion,
 * failures after a schema change or a replaced table, the change feed, and event-time ordering of
 * the snapshot. A single instance shares one session set in startSession, and stopStreams stops
 * any query a test leaves running. Each test uses fresh temp directories and its own memory-sink
 * query name, because that name is also the table its assertions read.
 */
package com.nortevik.sql.transaction.tahoe.sources

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import com.nortevik.sql.DatabricksTestSession
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.streaming.{StreamingQuery, StreamingQueryException, Trigger}

/**
 * Streaming reads of tables of the format through the sessions of the runtime: the table's
 * snapshot first, then each later commit, into a memory sink; and streaming writes into them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaSourceSuite {

  /**
   * Assigned once in startSession; the per-class lifecycle keeps this instance, and so this
   * session, for every test.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  @AfterAll
  def stopStreams(): Unit = spark.streams.active.foreach(_.stop())

  private def newDir(name: String): String =
    // Each call makes a new temp directory, and the returned child path does not exist until
    // something is written there.
    new File(Files.createTempDirectory("delta-source").toFile, name).getPath

  /** Appends ids `from` until `until` to the table at `path` as one file. */
  private def append(path: String, from: Long, until: Long): Unit =
    // repartition(1) makes each append exactly one data file, which the file-count and event-order
    // tests rely on.
    spark.range(from, until).repartition(1).write.format("delta").mode("append").save(path)

  private def ids(queryName: String): Set[Long] =
    // Reads the memory sink's table by query name, as a set, so duplicate rows would not show
    // here; tests that care check the count too.
    spark.table(queryName).collect().map(_.getLong(0)).toSet

  /**
   * The default checkpoint is evaluated on each call, so every start gets a new checkpoint unless
   * one is passed in. ProcessingTime(0) runs batches back to back.
   */
  private def start(
      path: String,
      queryName: String,
      checkpoint: String = newDir("checkpoint"),
      trigger: Trigger = Trigger.ProcessingTime(0L),
      options: Map[String, String] = Map.empty): StreamingQuery = {
    spark.readStream.format("delta").options(options).load(path)
      .writeStream.format("memory").queryName(queryName)
      .option("checkpointLocation", checkpoint)
      .trigger(trigger)
      .start()
  }

  @Test
  def aStreamReadsTheSnapshotThenTheNextCommit(): Unit = {
    val path = newDir("t")
    append(path, 0, 3)
    val query = start(path, "delta_source_commits")
    try {
      query.processAllAvailable()
      assertEquals(Set(0L, 1L, 2L), ids("delta_source_commits"))
      append(path, 3, 5)
      query.processAllAvailable()
      // All five ids are present, and the count below equals five, so no row of the snapshot was
      // read again with the new commit.
      assertEquals((0L until 5L).toSet, ids("delta_source_commits"))
      // The stream reads each file once.
      assertEquals(5L, spark.table("delta_source_commits").count())
    } finally {
      query.stop()
    }
  }

  @Test
  def aStreamWritesEachBatchToATableByPathAndByName(): Unit = {
    val path = newDir("t")
    val sinkPath = newDir("sink")
    // The nanoTime suffix keeps the catalog name distinct from tables that earlier runs left in
    // the same session.
    val table = s"delta_sink_${System.nanoTime()}"
    append(path, 0, 3)
    spark.sql(s"CREATE TABLE $table (n LONG) USING delta LOCATION '${newDir(table)}'")
    val byPath = spark.readStream.format("delta").load(path)
      .writeStream.format("delta").option("checkpointLocation", newDir("checkpoint"))
      .start(sinkPath)
    // In complete mode each batch replaces the table's rows.
    val byName = spark.readStream.format("delta").load(path).groupBy().count().toDF("n")
      .writeStream.format("delta").outputMode("complete")
      .option("checkpointLocation", newDir("checkpoint")).toTable(table)
    try {
      Seq(byPath, byName).foreach(_.processAllAvailable())
      append(path, 3, 5)
      // Both queries must finish the new commit before either sink is checked.
      Seq(byPath, byName).foreach(_.processAllAvailable())
      assertEquals((0L until 5L).toSeq,
        spark.read.format("delta").load(sinkPath).collect().map(_.getLong(0)).sorted.toSeq)
      // One row with 5: the count over all five source rows replaced the earlier row of 3.
      assertEquals(Seq(5L), spark.table(table).collect().map(_.getLong(0)).toSeq)
    } finally {
      byPath.stop()
      byName.stop()
    }
  }

  @Test
  def aBatchRunAgainAfterARestartIsNotWrittenTwice(): Unit = {
    val (path, sinkPath, checkpoint) = (newDir("t"), newDir("sink"), newDir("checkpoint"))
    append(path, 0, 3)
    def run(): Unit = spark.readStream.format("delta").load(path)
      .writeStream.format("delta").option("checkpointLocation", checkpoint)
      .trigger(Trigger.AvailableNow()).start(sinkPath).awaitTermination()
    // The first run commits batch 0 to the sink and records it in the checkpoint.
    run()
    // As after a failure between the commit to the table and the query's: batch 0 runs again.
    Seq("commits/0", "commits/.0.crc").foreach(f => assertTrue(new File(checkpoint, f).delete()))
    // The second run replays batch 0; exactly three rows afterwards shows the sink did not add
    // them a second time.
    run()
    assertEquals(Seq(0L, 1L, 2L),
      spark.read.format("delta").load(sinkPath).collect().map(_.getLong(0)).sorted.toSeq)
  }

  @Test
  def maxFilesPerTriggerSplitsTheBacklogAndTheMetricsCountWhatIsLeft(): Unit = {
    val path = newDir("t")
    (0 until 3).foreach(i => append(path, i * 10, i * 10 + 2))
    // Enables the numFilesOutstanding metric read below; it is unset in the finally block so that
    // later tests see the default.
    spark.conf.set(DeltaSQLConf.DELTA_STREAMING_SOURCE_METRICS_ENABLED.key, "true")
    val query = start(path, "delta_source_limits", trigger = Trigger.AvailableNow(),
      options = Map("maxFilesPerTrigger" -> "1"))
    try {
      query.awaitTermination()
      // Progress of batches that read nothing is dropped, leaving one entry per file.
      val progress = query.recentProgress.filter(_.numInputRows > 0)
      // One file a batch; after each, the files not yet read are left.
      assertEquals(Seq(2L, 2L, 2L), progress.map(_.numInputRows).toSeq)
      // Three files, one a batch: after the first batch two files are left, then one, then none.
      assertEquals(Seq("2", "1", "0"),
        progress.map(_.sources.head.metrics.get("numFilesOutstanding")).toSeq)
      assertEquals(Set(0L, 1L, 10L, 11L, 20L, 21L), ids("delta_source_limits"))
    } finally {
      query.stop()
      spark.conf.unset(DeltaSQLConf.DELTA_STREAMING_SOURCE_METRICS_ENABLED.key)
    }
  }

  @Test
  def excludedFilesAreNotRead(): Unit = {
    val path = newDir("t")
    append(path, 0, 2)
    val query = start(path, "delta_source_exclude", trigger = Trigger.AvailableNow(),
      options = Map("excludeRegex" -> "\\.parquet$"))
    try {
      query.awaitTermination()
      assertEquals(Set.empty[Long], ids("delta_source_exclude"))
    } finally {
      query.stop()
    }
  }

  @Test
  def aChangeOfTheSchemaFailsTheStream(): Unit = {
    val path = newDir("t")
    append(path, 0, 2)
    val query = start(path, "delta_source_schema")
    try {
      query.processAllAvailable()
      // The overwrite adds a column, so the next batch of the running stream meets a schema that
      // differs from the one it started with.
      spark.range(2).selectExpr("id", "id AS other").write.format("delta")
        .mode("overwrite").save(path)
      val e = assertThrows(classOf[StreamingQueryException], () => query.processAllAvailable())
      assertTrue(e.getMessage.contains("schema"), e.getMessage)
    } finally {
      query.stop()
    }
  }

  @Test
  def aRestartOnAReplacedTableFails(): Unit = {
    val path = newDir("t")
    val checkpoint = newDir("checkpoint")
    append(path, 0, 2)
    // The memory sink keeps no checkpoint to restart from; the no-op sink does.
    def run(): StreamingQuery = spark.readStream.format("delta").load(path)
      .writeStream.format("noop").option("checkpointLocation", checkpoint)
      .trigger(Trigger.AvailableNow()).start()
    // This run records the first table's files in the checkpoint.
    run().awaitTermination()
    // Another table at the same path, with a new id.
    FileUtils.deleteDirectory(new File(path))
    // With the directory and its log deleted, this append creates a new table at the same path.
    append(path, 5, 7)
    val second = run()
    try {
      val e = assertThrows(classOf[StreamingQueryException], () => second.awaitTermination())
      assertTrue(e.getMessage.contains("the table was replaced"), e.getMessage)
    } finally {
      second.stop()
    }
  }

  @Test
  def theChangeFeedReadsInsertsAndDeletes(): Unit = {
    val path = newDir("t")
    append(path, 0, 2)
    // With readChangeFeed, rows carry a _change_type column, and the snapshot's rows arrive as
    // inserts.
    val query = start(path, "delta_source_cdf", options = Map("readChangeFeed" -> "true"))
    def changes(): Set[(Long, String)] = spark.table("delta_source_cdf")
      .select("id", "_change_type").collect().map(r => (r.getLong(0), r.getString(1))).toSet
    try {
      query.processAllAvailable()
      assertEquals(Set((0L, "insert"), (1L, "insert")), changes())
      spark.sql(s"DELETE FROM delta.`$path` WHERE id = 1")
      query.processAllAvailable()
      // The check is contains, not equality, since the set also keeps the earlier inserts.
      assertTrue(changes().contains((1L, "delete")), changes().toString)
    } finally {
      query.stop()
    }
  }

  /** A table of three files; the later a commit, the earlier its events (ids 30, 20, 10). */
  private def tableWithEventsInReverse(): String = {
    val path = newDir("t")
    // Day 3 is committed first and day 1 last. Each row's ts is day * 86400 + id seconds, so day
    // 1, id 1 becomes id 11 at 86401 seconds: the latest commit holds the earliest events.
    Seq(3, 2, 1).foreach { day =>
      spark.range(2)
        .selectExpr(s"id + ${day * 10} AS id", s"CAST($day * 86400 + id AS TIMESTAMP) AS ts")
        .repartition(1).write.format("delta").mode("append").save(path)
    }
    path
  }

  /** The ids of each non-empty batch of `df` over the table read in event time order. */
  private def batchesInEventTimeOrder(df: DataFrame => DataFrame, path: String): Seq[Seq[Long]] = {
    // Batches are added from the query's thread and read here after it ends, hence a concurrent
    // queue.
    val batches = new ConcurrentLinkedQueue[Seq[Long]]()
    val query = df(spark.readStream.format("delta")
      .option("withEventTimeOrder", "true")
      .option("maxFilesPerTrigger", "1")
      .load(path))
      .writeStream
      .option("checkpointLocation", newDir("checkpoint"))
      .trigger(Trigger.AvailableNow())
      .foreachBatch { (batch: DataFrame, _: Long) =>
        // Empty batches are recorded as well and filtered out after the query ends.
        batches.add(batch.collect().map(_.getLong(0)).toSeq)
        ()
      }
      .start()
    try {
      query.awaitTermination()
      batches.asScala.toSeq.filter(_.nonEmpty)
    } finally {
      query.stop()
    }
  }

  @Test
  def withEventTimeOrderTheSnapshotIsReadEarliestEventsFirst(): Unit = {
    // The watermark on ts names the column whose order the snapshot is read in.
    val read = batchesInEventTimeOrder(_.withWatermark("ts", "1 hour"), tableWithEventsInReverse())
    // One file a trigger gives more than one batch.
    assertTrue(read.size > 1, read.toString)
    // The first batch holds ids 10 and 11, from the last commit, because their events are the
    // earliest.
    assertTrue(read.head.forall(Set(10L, 11L)), read.toString)
    assertEquals(Seq(10L, 11L, 20L, 21L, 30L, 31L), read.flatten.sorted)
  }

  @Test
  def anEventTimeDerivedFromTheSourceColumnsOrdersTheSnapshotToo(): Unit = {
    // eventTime is ts shifted by one day, so it keeps ts's order and the snapshot is still read
    // day 1 first.
    val read = batchesInEventTimeOrder(
      _.selectExpr("id", "ts + INTERVAL 1 DAY AS eventTime").withWatermark("eventTime", "1 hour"),
      tableWithEventsInReverse())
    assertTrue(read.head.forall(Set(10L, 11L)), read.toString)
    assertEquals(Seq(10L, 11L, 20L, 21L, 30L, 31L), read.flatten.sorted)
  }

  @Test
  def turningEventTimeOrderOnWithinTheSnapshotFailsTheRestart(): Unit = {
    val path = tableWithEventsInReverse()
    val checkpoint = newDir("checkpoint")
    // With one file a batch and a one-hour trigger, the first run reads a single file of the three
    // and no second batch starts during the test.
    def run(options: Map[String, String]): StreamingQuery = spark.readStream.format("delta")
      .options(options + ("maxFilesPerTrigger" -> "1"))
      .load(path)
      .withWatermark("ts", "1 hour")
      .writeStream.format("noop").option("checkpointLocation", checkpoint)
      .trigger(Trigger.ProcessingTime("1 hour"))
      .start()
    // The first run stops after its first batch, within the snapshot.
    val first = run(Map.empty)
    // Waits for the first batch's progress, so the checkpoint is left part-way through the
    // snapshot.
    while (first.lastProgress == null) Thread.sleep(50)
    first.stop()
    // Same checkpoint, now with event-time order turned on, while the snapshot is only partly
    // read.
    val second = run(Map("withEventTimeOrder" -> "true"))
    try {
      val e = assertThrows(classOf[StreamingQueryException], () => second.awaitTermination())
      assertTrue(e.getMessage.contains("cannot be enabled"), e.getMessage)
    } finally {
      second.stop()
    }
  }
}

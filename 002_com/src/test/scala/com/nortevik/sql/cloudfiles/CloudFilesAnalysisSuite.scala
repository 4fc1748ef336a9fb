/*
 * Three tests of cloud-files sources. The first calls CloudFilesAnalysis.rewrite directly on a
 * cloud_files_snapshot function call and checks the relation, its inferred schema and its rows.
 * The second streams a partitioned JSON directory into a memory sink through the cloud_files SQL
 * function, one file per batch, then adds a file and reads the table. The third writes file events
 * into the RocksDB under a checkpoint and checks that cloud_files_state lists the created and
 * completed files with their times.
 */
package com.nortevik.sql.cloudfiles

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.Timestamp

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.rocksdb.CloudRocksDB
import com.nortevik.sql.rocksdb.serde.{CompleteEvent, CreateEvent, DeleteEvent, FileEvent}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.rocksdb.Options

import org.apache.spark.sql.{DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * cloud_files_snapshot: the rule replaces the function with a relation over the sampled files.
 * cloud_files: a stream that reads each file arriving under the directory once.
 * cloud_files_state: the files that a cloud_files checkpoint's RocksDB state records.
 */
class CloudFilesAnalysisSuite {

  @Test
  def snapshotReadsTheJsonFilesWithTheRescuedColumn(): Unit = {
    // A plain local session with one thread and no UI.
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("CloudFilesAnalysisSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    val dir = Files.createTempDirectory("cf")
    // One JSON file with one row, x = 1.
    Files.write(dir.resolve("a.json"), """{"x":1}""".getBytes(StandardCharsets.UTF_8))

    // The function is built by hand and rewritten without going through the SQL parser.
    val plan = CloudFilesAnalysis(spark).rewrite(UnresolvedTableValuedFunction(
      "cloud_files_snapshot", Seq(Literal(dir.toUri.toString))))

    val relation = plan.asInstanceOf[LogicalRelation]
    // The rewrite yields a file relation whose index is CloudFilesBatchTVFFileIndex.
    assertTrue(relation.relation.asInstanceOf[HadoopFsRelation].location
      .isInstanceOf[CloudFilesBatchTVFFileIndex])
    // x is inferred as a long, and a string _rescued_data column is added; it stays null because
    // the file has no data for it.
    assertEquals(LongType, relation.schema("x").dataType)
    assertEquals(StringType, relation.schema("_rescued_data").dataType)
    assertEquals(Seq(Row(1L, null)), DatasetEdge.ofRows(spark, plan).collect().toSeq)
  }

  @Test
  def cloudFilesStreamsEachNewFileOnce(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("cf-stream")
    val in = Files.createDirectory(dir.resolve("in"))
    Files.createDirectories(in.resolve("p=1"))
    Files.write(in.resolve("p=1/a.json"), "{\"x\":1}\n{\"x\":2}\n".getBytes(UTF_8))
    Files.write(in.resolve("p=1/b.json"), "{\"x\":3}\n".getBytes(UTF_8))
    // Turns on the SQL form of cloud_files; the finally block unsets it so other tests see the
    // default.
    spark.conf.set(DatabricksSQLConf.CLOUD_FILES_SQL_API.key, "true")
    // maxFilesPerTrigger of 1 limits each batch to one file, and the schema location and
    // checkpoint sit in the temp directory.
    val query = spark.sql(s"""SELECT x, p FROM cloud_files('${in.toUri}', 'json',
        map('cloudFiles.schemaLocation', '${dir.resolve("schema").toUri}',
          'cloudFiles.maxFilesPerTrigger', '1'))""")
      .writeStream.format("memory").queryName("cloud_files_stream")
      .option("checkpointLocation", dir.resolve("checkpoint").toUri.toString).start()
    try {
      query.processAllAvailable()
      // One file a batch, the oldest first.
      assertEquals(Seq(2L, 1L), query.recentProgress.map(_.numInputRows).filter(_ > 0).toSeq)
      Files.createDirectories(in.resolve("p=2"))
      Files.write(in.resolve("p=2/c.json"), "{\"x\":4}\n".getBytes(UTF_8))
      query.processAllAvailable()
      // The partition column comes from the directory, in its place in the schema.
      assertEquals(Seq("1 1", "2 1", "3 1", "4 2"), spark.table("cloud_files_stream").collect()
        .map(r => s"${r.getString(0)} ${r.getString(1)}").sorted.toSeq)
    } finally {
      query.stop()
      spark.conf.unset(DatabricksSQLConf.CLOUD_FILES_SQL_API.key)
    }
  }

  @Test
  def stateListsTheRecordedFilesOfACheckpoint(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val checkpoint = Files.createTempDirectory("cf-state").toFile
    // The database sits at sources/0/rocksdb under the checkpoint, which is where
    // cloud_files_state reads it.
    val db = CloudRocksDB.open(new File(checkpoint, "sources/0/rocksdb").toURI.toString,
      dbOptions = new Options().setCreateIfMissing(true))
    try {
      def put(path: String, event: FileEvent): Unit =
        // Keys and values use FileEvent's own serialization, with the event stored as JSON.
        db.put(FileEvent.serializeKey(path), FileEvent.serializeEventToJson(event))
      put("file:/in/a.json", CreateEvent("b", "in/a.json", 10L, 1000L, None, Some(1500L)))
      put("file:/in/b.json",
        CompleteEvent("b", "in/b.json", 20L, 2000L, None, Some(2100L), Some(2200L), Some(2300L)))
      // Deletions are no files of the source: they are left out.
      put("file:/in/c.json", DeleteEvent("b", "in/c.json", 3000L, None))
      // Synced before closing, and the close skips a second sync.
      db.sync()
    } finally {
      db.close(syncBeforeClose = false)
    }

    val result = spark.sql(s"SELECT * FROM cloud_files_state('${checkpoint.toURI}')")
    assertEquals(
      Seq("path", "size", "create_time", "discovery_time", "commit_time", "archive_time"),
      result.columns.toSeq)
    // Millisecond times become timestamps; a.json has no commit or archive time, so those columns
    // are null.
    def at(millis: Long): Timestamp = new Timestamp(millis)
    assertEquals(Seq(
      Row("file:/in/a.json", 10L, at(1000L), at(1500L), null, null),
      Row("file:/in/b.json", 20L, at(2000L), at(2100L), at(2200L), at(2300L))),
      result.orderBy("path").collect().toSeq)
  }
}

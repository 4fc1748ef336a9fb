package com.nortevik.sql.cloudfiles

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.Timestamp

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.rocksdb.CloudRocksDB
import com.nortevik.sql.rocksdb.serde.{CreateEvent, EventRecord, FileEvent}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.rocksdb.Options

/**
 * `cloud_files_state` in the program's SQL reads the file events that a cloud_files source keeps
 * in the RocksDB of its checkpoint: from the SST files of the synced version, whether each event
 * was stored as JSON or in the custom Kryo form; a value of an unknown form is left out. A
 * cloudFiles stream records there, under "bucket/key", each file it read, and a restarted stream
 * reads only the files it has not recorded.
 */
class CloudFilesStateSuite {

  @Test
  def theStateOfACheckpointIsReadThroughSql(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "CloudFilesStateSuite")
    val checkpoint = Files.createTempDirectory("cloud-files-state").toFile
    try {
      val db = CloudRocksDB.open(new File(checkpoint, "sources/0/rocksdb").toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true))
      try {
        def put(path: String, value: Array[Byte]): Unit = db.put(path.getBytes(UTF_8), value)
        EventRecord.optimizedSerializationImpl = Some(false)
        put("/in/a.json", FileEvent.serializeEvent(CreateEvent("in", "a.json", 10, 1000, None)))
        EventRecord.optimizedSerializationImpl = Some(true)
        put("/in/b.json", FileEvent.serializeEvent(CreateEvent("in", "b.json", 20, 2000, None)))
        put("/in/c.json", Array[Byte](7))
        assertEquals(1L, db.sync())
      } finally {
        EventRecord.optimizedSerializationImpl = None
        db.close(syncBeforeClose = false)
      }

      val rows = spark.sql(
        s"SELECT path, size, create_time FROM cloud_files_state('${checkpoint.getPath}')")
        .collect().map(r => (r.getString(0), r.getLong(1), r.getTimestamp(2))).sortBy(_._1)
      assertEquals(Seq(("/in/a.json", 10L, new Timestamp(1000)),
        ("/in/b.json", 20L, new Timestamp(2000))), rows.toSeq)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(checkpoint)
    }
  }

  @Test
  def aStreamRecordsTheFilesItReadAcrossRestarts(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "CloudFilesStateSuite")
    val dir = Files.createTempDirectory("cloud-files-stream").toFile
    val in = new File(dir, "in")
    val checkpoint = new File(dir, "checkpoint").getPath
    val out = new File(dir, "out").getPath
    def write(name: String, json: String): Unit =
      FileUtils.writeStringToFile(new File(in, name), json, UTF_8)
    def run(): Unit = {
      val query = spark.readStream.format("cloudFiles").option("cloudFiles.format", "json")
        .schema("x LONG").load(in.getPath)
        .writeStream.format("parquet").option("checkpointLocation", checkpoint).start(out)
      try query.processAllAvailable() finally query.stop()
    }
    try {
      write("a.json", "{\"x\":1}\n")
      run()
      write("b.json", "{\"x\":2}\n")
      run()
      assertEquals(Seq(1L, 2L), spark.read.parquet(out).collect().map(_.getLong(0)).sorted.toSeq)

      val rows = spark.sql(s"SELECT path, size FROM cloud_files_state('$checkpoint')")
        .collect().map(r => (r.getString(0), r.getLong(1))).sortBy(_._1)
      assertEquals(Seq((s"local-files$in/a.json", 8L), (s"local-files$in/b.json", 8L)), rows.toSeq)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}

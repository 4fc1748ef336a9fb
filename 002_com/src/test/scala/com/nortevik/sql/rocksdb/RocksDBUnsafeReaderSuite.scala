/*
 * Writes three keys into a fresh cloud RocksDB, syncs it once, then lists the .sst files the sync
 * left under the SSTs subdirectory and hands them to a partition reader made by the factory. The
 * reader is driven with the usual next/get loop and closed in a finally block. Its rows are
 * checked by key and value, and by the file path held in their metadata struct.
 */
package com.nortevik.sql.rocksdb

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer

import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.rocksdb.Options

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.util.SerializableConfiguration

/**
 * The partition reader of a RocksDBUnsafe scan copies the SST files of its partition from the
 * cloud directory and returns each key and value with the metadata of the file it came from.
 */
class RocksDBUnsafeReaderSuite {

  @Test
  def aPartitionReturnsTheKeysAndValuesOfItsSstFiles(): Unit = {
    val spark: SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("RocksDBUnsafeReaderSuite")
      .set("spark.ui.enabled", "false"))
    val cloudDir = Files.createTempDirectory("rocksdb-unsafe-reader").toFile
    try {
      // The explicit sync below writes the SST files that the reader is given; the close then
      // skips a further sync.
      val db = CloudRocksDB.open(cloudDir.toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true))
      try {
        (1 to 3).foreach(i => db.put(s"k$i".getBytes(UTF_8), s"v$i".getBytes(UTF_8)))
        assertEquals(1L, db.sync())
      } finally {
        db.close(syncBeforeClose = false)
      }
      // The files are taken from the SSTs subdirectory of the cloud directory; an empty list would
      // leave the reader nothing to check, hence the assertion.
      val sstFiles = new File(cloudDir, "SSTs").listFiles()
        .filter(_.getName.endsWith(".sst")).map(_.toURI.toString).toSeq
      assertFalse(sstFiles.isEmpty)

      val factory = new RocksDBUnsafePartitionReaderFactory(
        spark.sparkContext.broadcast(new SerializableConfiguration(new Configuration())))
      // A single partition, index 0, holds every SST file; each row's metadata is column 2, a
      // four-field struct whose field 0 is compared with the SST paths.
      val reader = factory.createReader(RocksDBPartition(sstFiles, 0))
      val rows = ArrayBuffer[(String, String, String)]()
      try {
        while (reader.next()) {
          val row = reader.get()
          rows += ((new String(row.getBinary(0), UTF_8), new String(row.getBinary(1), UTF_8),
            row.getStruct(2, 4).getUTF8String(0).toString))
        }
      } finally {
        reader.close()
      }
      // Rows are sorted by key because the order across files is not asserted.
      assertEquals(Seq("k1" -> "v1", "k2" -> "v2", "k3" -> "v3"),
        rows.map(r => r._1 -> r._2).sortBy(_._1))
      assertTrue(rows.forall(r => sstFiles.contains(r._3)), rows.mkString(", "))
    } finally {
      FileUtils.deleteDirectory(cloudDir)
      spark.stop()
    }
  }
}

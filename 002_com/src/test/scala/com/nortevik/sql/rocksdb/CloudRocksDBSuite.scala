package com.nortevik.sql.rocksdb

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.rocksdb.Options

/**
 * CloudRocksDB checkpoints its local DB to a cloud directory on each sync, exposes the synced
 * writes as log entries, and a new instance opened on that directory loads the latest version.
 */
class CloudRocksDBSuite {

  @Test
  def syncedWritesSurviveAReopen(): Unit = {
    val cloudDir = Files.createTempDirectory("cloud-rocksdb").toFile
    val key = "k".getBytes(UTF_8)
    try {
      // The write log is read from the WAL files, which RocksDB keeps after a flush only for a TTL.
      val db = CloudRocksDB.open(cloudDir.toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true).setWalTtlSeconds(3600))
      db.put(key, "v".getBytes(UTF_8))
      assertEquals(1L, db.sync())
      val updates = db.getDurableUpdates(
        CloudRocksDB.FIRST_SEQUENCE_NUMBER, db.latestDurableSequenceNumber)
      assertTrue(updates.exists {
        case PutLogEntry(_, k, v) => k.sameElements(key) && new String(v, UTF_8) == "v"
        case _ => false
      }, s"no put of the key in $updates")
      db.close(syncBeforeClose = false)

      val reopened = CloudRocksDB.open(cloudDir.toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true))
      try {
        assertEquals("v", new String(reopened.get(key), UTF_8))
        assertEquals(2L, reopened.sync())
      } finally {
        reopened.close(syncBeforeClose = false)
      }
    } finally {
      FileUtils.deleteDirectory(cloudDir)
    }
  }
}

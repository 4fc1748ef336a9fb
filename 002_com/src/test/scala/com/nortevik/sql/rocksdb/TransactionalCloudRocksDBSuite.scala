/*
 * Opens a transactional store and puts a key inside a transaction, checking that get does not see
 * it until commitTransaction and does afterwards, and that one sync yields version 1. The store is
 * then closed without another sync and reopened transactionally on the same directory, which shows
 * the committed value was loaded from the cloud checkpoint.
 */
package com.nortevik.sql.rocksdb

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.rocksdb.Options

/**
 * A transactional CloudRocksDB takes writes through transactions; committed keys are synced to the
 * cloud directory like direct writes, and a reopened store sees them.
 */
class TransactionalCloudRocksDBSuite {

  @Test
  def committedTransactionsAreSynced(): Unit = {
    val cloudDir = Files.createTempDirectory("cloud-rocksdb-txn").toFile
    val key = "k".getBytes(UTF_8)
    try {
      val db = CloudRocksDB.open(cloudDir.toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true), useTransactional = true)
        .asInstanceOf[TransactionalCloudRocksDB]
      val txn = db.startTransaction()
      txn.put(key, "v".getBytes(UTF_8))
      // Until commit, the put exists only within the transaction, so a plain get on the store
      // returns null.
      assertNull(db.get(key))
      db.commitTransaction(txn)
      assertEquals("v", new String(db.get(key), UTF_8))
      assertEquals(1L, db.sync())
      db.close(syncBeforeClose = false)

      val reopened = CloudRocksDB.open(cloudDir.toURI.toString,
        dbOptions = new Options().setCreateIfMissing(true), useTransactional = true)
      try {
        assertEquals("v", new String(reopened.get(key), UTF_8))
      } finally {
        reopened.close(syncBeforeClose = false)
      }
    } finally {
      FileUtils.deleteDirectory(cloudDir)
    }
  }
}

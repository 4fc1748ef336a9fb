/*
 * Puts a thousand string pairs into a RocksDB-backed map in a temporary directory, reads some
 * back, then removes them all, closing the map even if an assertion fails.
 */
package com.nortevik.sql.util

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The RocksDB-backed map keeps what is put in it, in batches, until it is removed.
 */
class RocksDBExternalMapSuite {

  @Test
  def putAllThenRemoveAll(): Unit = {
    val dir = Files.createTempDirectory("rocksdb-external-map").toFile
    val map = new RocksDBExternalMap[String, String](
      dir.getAbsolutePath, _.getBytes("UTF-8"), _.getBytes("UTF-8"), new String(_, "UTF-8"))
    try {
      val keys = (0 until 1000).map(i => s"k$i")
      // Each key kN maps to vN, so k5 reads back as v5.
      map.putAll(keys.iterator.map(k => (k, "v" + k.drop(1))))
      assertEquals("v5", map.get("k5"))
      assertTrue(map.containsKey("k999"))
      assertNull(map.get("missing"))

      map.removeAll(keys.iterator)
      assertFalse(map.containsKey("k5"))
      assertFalse(map.containsKey("k999"))
    } finally {
      map.close()
    }
  }
}

package com.nortevik.sql.rocksdb

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.connector.read.streaming.{ReadLimit, ReadMaxFiles}

import com.nortevik.sql.transaction.tahoe.sources.{CompositeLimit, ReadMaxBytes}

/**
 * Admission limits let in the file that crosses a cap and refuse the next one, and report the
 * configured caps as a read limit.
 */
class CloudRocksDBAdmissionLimitsSuite {

  @Test
  def theFileCrossingTheByteCapIsStillAdmitted(): Unit = {
    val limits = new CloudRocksDBAdmissionLimits(1000, maxBytes = Some(100L))
    assertTrue(limits.admit(150))
    assertTrue(limits.hasReachedLimit)
    assertFalse(limits.admit(1))
    assertEquals(ReadMaxBytes(100L), limits.toReadLimit)
  }

  @Test
  def withoutCapsTheDefaultFileCountApplies(): Unit = {
    val limits = new CloudRocksDBAdmissionLimits(2)
    assertTrue(limits.admit(1))
    assertTrue(limits.admit(1))
    assertFalse(limits.admit(1))
    assertEquals(ReadLimit.maxFiles(2), limits.toReadLimit)
  }

  @Test
  def bothCapsMakeACompositeLimit(): Unit = {
    val limits = new CloudRocksDBAdmissionLimits(1000, Some(5), Some(100L))
    assertEquals(
      CompositeLimit(ReadMaxBytes(100L), ReadLimit.maxFiles(5).asInstanceOf[ReadMaxFiles]),
      limits.toReadLimit)
  }
}

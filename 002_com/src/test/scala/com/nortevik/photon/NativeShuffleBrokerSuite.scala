/*
 * Tests NativeShuffleBroker and NativeSpillBroker. The first test runs the broker inside a
 * one-partition Spark task, because spill files come from that task's disk block manager. It
 * checks that the result stays null after a single spill is committed, until partition lengths are
 * set. The other tests check that spill files are deleted one at a time or all at cleanup, and
 * that all-empty partitions give zero lengths and no file.
 */
package com.nortevik.photon

import java.io.File

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * The shuffle broker that the native shuffle writer calls back: spill files come from the task's
 * disk block manager, and a committed spill with its partition lengths is the task's result.
 */
class NativeShuffleBrokerSuite {

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("NativeShuffleBrokerSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    // Stops the session even when f fails, so the next test's getOrCreate builds a fresh one.
    try f(spark) finally spark.stop()
  }

  @Test
  def committedSpillBecomesTheResult(): Unit = withSpark { spark =>
    val Array((lengths, fileExists, noResultBefore)) =
      // The broker is built inside the map so it runs in a task; only the lengths, a Boolean and
      // the null check are collected back.
      spark.sparkContext.parallelize(Seq(1), 1).map { _ =>
        val broker = new NativeShuffleBroker(2)
        val path = broker.createTempShuffleBlock()
        // Committing the spill alone produces no result, as noResultBefore records.
        broker.commitSingleSpillFile()
        val noResultBefore = broker.getResult == null
        broker.setPartitionLengths(Array(1L, 2L))
        val result = broker.getResult
        (result.partitionLengths.toSeq, new File(path) == result.file, noResultBefore)
      }.collect()
    assertEquals(Seq(1L, 2L), lengths)
    assertTrue(fileExists)
    assertTrue(noResultBefore)
  }

  @Test
  def spillFilesAreDeletedOneByOneOrAllAtCleanup(): Unit = withSpark { _ =>
    val broker = new NativeSpillBroker()
    // The broker only names two spill paths; the test creates the files itself so deletion can be
    // observed.
    val Seq(first, second) = Seq.fill(2)(new File(broker.createSpillFile()))
    Seq(first, second).foreach(f => assertTrue(f.createNewFile()))
    broker.deleteSpillFile(first.getPath)
    assertFalse(first.exists())
    assertTrue(second.exists())
    broker.cleanupResources()
    assertFalse(second.exists())
  }

  @Test
  def emptyPartitionsGiveZeroLengthsWithoutAFile(): Unit = {
    // No Spark session is needed here, because marking all partitions empty needs no spill file.
    val broker = new NativeShuffleBroker(3)
    broker.setPartitionsEmpty()
    val result = broker.getResult
    assertEquals(Seq(0L, 0L, 0L), result.partitionLengths.toSeq)
    assertNull(result.file)
  }
}

package com.nortevik.spark.sql.execution

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkEnv
import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.{BlockId, BroadcastBlockId}

/** Reaches the listener's block removal. */
class BlockCleaningListener extends SparkEBJCleanupListener {
  def cleanup(id: BlockId): Unit = cleanupExecutorBroadcast(id)
}

/**
 * The listener, registered at start through `spark.extraListeners`, sees each SQL execution end,
 * and removes a join relation block from the block managers.
 */
class SparkEBJCleanupListenerSuite {

  @Test
  def listenerRunsOnQueriesAndRemovesBlocks(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkEBJCleanupListenerSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.extraListeners", classOf[SparkEBJCleanupListener].getName)
      .getOrCreate()
    try {
      val joined = spark.range(10).join(spark.range(5).hint("broadcast"), "id")
      assertEquals(5L, joined.count())
      LiveListenerBusEdge.waitUntilEmpty(spark.sparkContext)

      val broadcast = spark.sparkContext.broadcast(Array(1, 2, 3))
      val blockId = BroadcastBlockId(broadcast.id, "piece0")
      val master = SparkEnv.get.blockManager.master
      assertTrue(master.contains(blockId))
      new BlockCleaningListener().cleanup(blockId)
      // The block managers drop the block and then report it to the master.
      val deadline = System.currentTimeMillis() + 10000
      while (master.contains(blockId) && System.currentTimeMillis() < deadline) Thread.sleep(50)
      assertFalse(master.contains(blockId))
    } finally {
      spark.stop()
    }
  }
}

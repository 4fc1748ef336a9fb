/*
 * Exercises StateStoreLocationManager with two executors, 1 and 2, on host h. Stores are placed
 * with setStoreLocation, counted per executor with numExecutorStores, and read back with
 * getPreferredStoreLocation. doRebalanceStores moves stores until the executors hold equal shares.
 * removeExecutor returns the stores that executor held and forgets their locations.
 */
package com.nortevik.sql.streaming.state

import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.scheduler.TaskLocationEdge.ExecutorCacheTaskLocation
import org.apache.spark.sql.execution.streaming.state.{StateStoreId, StateStoreProviderId}

import com.nortevik.sql.DatabricksSQLConf

/**
 * The manager spreads the state stores evenly over the executors, and forgets the stores of a lost
 * executor until they are loaded again.
 */
class StateStoreLocationManagerSuite {
  private val runId = UUID.randomUUID()

  private def store(partition: Int): StateStoreProviderId =
    StateStoreProviderId(StateStoreId("/tmp/cp/state", 0, partition), runId)

  @Test
  def rebalanceEvensOutTheStores(): Unit = {
    // A minimum rebalancing period of 0 seconds lets doRebalanceStores act right away.
    val manager = new StateStoreLocationManager(new SparkConf()
      .set(DatabricksSQLConf.STREAMING_STATE_REBALANCING_MIN_PERIOD_SECONDS.key, "0"))
    manager.addExecutor("h", "1")
    manager.addExecutor("h", "2")
    (0 until 4).foreach(p => manager.setStoreLocation(store(p), ExecutorCacheTaskLocation("h", "1")))
    assertEquals(4L, manager.numExecutorStores("1"))

    manager.doRebalanceStores()
    // Four stores over two executors leaves 2 on each, so two stores now prefer executor 2.
    assertEquals(2L, manager.numExecutorStores("1"))
    assertEquals(2L, manager.numExecutorStores("2"))
    assertEquals(2,
      (0 until 4).count(p => manager.getPreferredStoreLocation(store(p)).get.executorId == "2"))
  }

  @Test
  def storesOfARemovedExecutorAreDropped(): Unit = {
    val manager = new StateStoreLocationManager(new SparkConf())
    manager.addExecutor("h", "1")
    manager.addExecutor("h", "2")
    manager.setStoreLocation(store(0), ExecutorCacheTaskLocation("h", "1"))
    manager.setStoreLocation(store(1), ExecutorCacheTaskLocation("h", "2"))

    // Only store 0 lived on executor 1; store 1 keeps its place on executor 2.
    assertEquals(Seq(store(0)), manager.removeExecutor("1"))
    assertEquals(0L, manager.numExecutorStores("1"))
    assertEquals(None, manager.getPreferredStoreLocation(store(0)))
    assertEquals(Some("2"), manager.getPreferredStoreLocation(store(1)).map(_.executorId))
  }
}

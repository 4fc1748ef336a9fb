package com.nortevik.sql.streaming.state

import scala.concurrent.Future
import scala.concurrent.duration.Duration

import org.apache.spark.sql.execution.streaming.state.{StateStore, StateStoreProvider}
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * A state store provider whose stores can commit asynchronously, and which closes
 * asynchronously.
 */
trait SupportsAsyncCommitStateStores extends StateStoreProvider {

  /**
   * Returns a store at the given version; with `createEmptyIfNotExists` a missing version gives an
   * empty store.
   */
  def getStore(version: Long, createEmptyIfNotExists: Boolean): SupportsAsyncCommits

  override def getStore(version: Long): StateStore =
    getStore(version, createEmptyIfNotExists = false)

  /** Closes the provider; the future completes once it is closed. */
  def closeAsync(): Future[Unit]

  override def close(): Unit = ThreadUtils.awaitResult(closeAsync(), Duration.Inf)
}

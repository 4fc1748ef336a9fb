package com.nortevik.sql.streaming.state

import scala.concurrent.Future

import org.apache.spark.sql.execution.streaming.state.StateStore

/**
 * A state store that can commit asynchronously: the future completes with the outcome of the
 * commit.
 */
trait SupportsAsyncCommits extends StateStore {
  def commitAsync(): Future[StateStoreAsyncCommitResult]
}

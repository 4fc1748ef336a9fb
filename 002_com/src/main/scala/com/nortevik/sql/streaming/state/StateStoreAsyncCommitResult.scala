package com.nortevik.sql.streaming.state

/**
 * The outcome of one state store's async commit, reported to the coordinator.
 *
 * @param successful whether the commit succeeded
 * @param version the state store version that was committed
 * @param metrics the store's custom metrics by name
 * @param exception why the commit failed, when it did
 */
case class StateStoreAsyncCommitResult(
    successful: Boolean,
    version: Long,
    metrics: Map[String, Long],
    exception: Option[Throwable])

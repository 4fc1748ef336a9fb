/*
 * Immutable record of one batch's async state commit outcome: a success flag, the batch id,
 * per-operator commit info (empty by default) and an optional error (None by default).
 */
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.StreamingAsyncCommitException
import org.apache.spark.sql.streaming.{StreamingQueryListenerEdge => StreamingQueryListener}

case class AsyncStateCommitCompleteEvent(
    successful: Boolean,
    batchId: Long,
    operatorCommitInfo: Array[StreamingQueryListener.StatefulOperatorCommitInfo] = Array(),
    error: Option[StreamingAsyncCommitException] = None)

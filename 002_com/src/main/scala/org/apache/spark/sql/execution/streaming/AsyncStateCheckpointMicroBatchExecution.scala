/*
 * Holds the bookkeeping for one micro-batch whose commit is pending: its offset range, whether it
 * is stateful, whether execution finished, its async state commit status and its commit metrics.
 */
package org.apache.spark.sql.execution.streaming

import com.nortevik.sql.streaming.state.{IN_PROGRESS, MicroBatchStateCommitStatus}

import org.apache.spark.sql.streaming.StreamingQueryListenerEdge.StatefulOperatorCommitInfo

/**
 * Only the identity fields are immutable; the other fields are vars that start as not stateful,
 * not complete, IN_PROGRESS and with no metrics, and can be changed on the same instance.
 */
case class CommitPendingMicroBatchInfo(
    batchId: Long,
    startOffsetSeq: OffsetSeq,
    endOffsetSeq: OffsetSeq,
    var isStateful: Boolean = false,
    var executionComplete: Boolean = false,
    var asyncStateCommitStatus: MicroBatchStateCommitStatus = IN_PROGRESS,
    var commitMetrics: Array[StatefulOperatorCommitInfo] = Array.empty[StatefulOperatorCommitInfo])

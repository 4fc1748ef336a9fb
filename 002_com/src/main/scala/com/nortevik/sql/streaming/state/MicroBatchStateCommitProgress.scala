package com.nortevik.sql.streaming.state

import org.apache.spark.sql.streaming.StreamingQueryListenerEdge.StatefulOperatorCommitInfo

/**
 * Where the async state commit of a micro-batch stands, as the commit tracker reports it: the
 * status, the commit information of each stateful operator (empty while in progress) and the
 * failure, if any.
 */
case class MicroBatchStateCommitProgress(
    microBatchStateCommitStatus: MicroBatchStateCommitStatus,
    operatorsCommitInfo: Array[StatefulOperatorCommitInfo],
    exception: Option[StreamingAsyncCommitException])
